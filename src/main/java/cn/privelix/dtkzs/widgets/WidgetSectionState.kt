package cn.privelix.dtkzs.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

/**
 * Whether the combined widget's "courses" or "todos" section is collapsed, kept per widget in the
 * widget preferences; sections start expanded.
 */
object WidgetSectionState {
    const val EXTRA_KEY = "sectionKey"

    private fun key(id: Int, key: String) = "section_collapsed_${id}_$key"

    fun collapsed(context: Context, id: Int, key: String): Boolean =
        context.getSharedPreferences(DesktopWidgetBridge.PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(key(id, key), false)

    fun toggle(context: Context, id: Int, key: String) {
        context.getSharedPreferences(DesktopWidgetBridge.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(key(id, key), !collapsed(context, id, key)).apply()
    }

    /**
     * The collapse button's tap; the key in the action keeps the two buttons' PendingIntents
     * apart under the widget's request code.
     */
    fun intent(context: Context, id: Int, key: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            id,
            Intent(context, WidgetSectionReceiver::class.java)
                .setAction("cn.privelix.dtkzs.WIDGET_SECTION_$key")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(EXTRA_KEY, key),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
