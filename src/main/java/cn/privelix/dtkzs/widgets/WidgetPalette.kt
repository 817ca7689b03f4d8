package cn.privelix.dtkzs.widgets

import android.graphics.Color
import org.json.JSONObject

/**
 * The five colours a widget draws with: its surface, main and secondary text, accent and
 * dividers.
 */
data class WidgetPalette(
    val surface: Int,
    val ink: Int,
    val muted: Int,
    val accent: Int,
    val line: Int,
) {
    companion object {
        /**
         * Reads a snapshot's `palette` object. A colour is an ARGB number (as the app's colour
         * values are sent) or a "#RRGGBB" / "#AARRGGBB" text; a missing palette or colour, or one
         * that does not parse, falls back to the plain course palette.
         */
        fun read(palette: JSONObject?): WidgetPalette {
            val plain = PlannerAppearance.courses
            fun color(key: String, fallback: Int): Int = when (val value = palette?.opt(key)) {
                // An ARGB value above Int.MAX_VALUE arrives as a Long; toInt keeps its 32 bits.
                is Number -> value.toLong().toInt()
                is String -> runCatching { Color.parseColor(value) }.getOrDefault(fallback)
                else -> fallback
            }
            return WidgetPalette(
                surface = color("surface", plain.surface),
                ink = color("ink", plain.ink),
                muted = color("muted", plain.muted),
                accent = color("accent", plain.accent),
                line = color("line", plain.line),
            )
        }
    }
}
