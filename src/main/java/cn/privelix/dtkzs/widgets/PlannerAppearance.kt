package cn.privelix.dtkzs.widgets

import android.graphics.Color

internal object PlannerAppearance {
    val blue = Color.rgb(37, 94, 182)
    val gold = Color.rgb(141, 90, 22)
    val completed = Color.rgb(49, 119, 92)
    val blueSurface = Color.rgb(234, 242, 255)
    val goldSurface = Color.rgb(255, 243, 223)

    val courses = WidgetPalette(
        surface = Color.WHITE,
        ink = Color.rgb(28, 45, 67),
        muted = Color.rgb(93, 109, 128),
        accent = blue,
        line = Color.rgb(219, 227, 237)
    )
    val todos = courses.copy(accent = gold, line = Color.rgb(231, 219, 198))
}
