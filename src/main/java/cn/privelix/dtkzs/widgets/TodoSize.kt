package cn.privelix.dtkzs.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import cn.privelix.dtkzs.R
import org.json.JSONObject

/**
 * Each widget's todo size choice, kept per widget in the widget preferences: the small or large
 * window (small until chosen), and for a todo widget whether the timetable shows above its todos
 * (combined).
 */
object TodoSize {
    const val ACTION = "cn.privelix.dtkzs.TODO_SIZE"

    private fun prefs(context: Context) =
        context.getSharedPreferences(DesktopWidgetBridge.PREFERENCES, Context.MODE_PRIVATE)

    fun large(context: Context, id: Int): Boolean = prefs(context).getBoolean("todo_large_$id", false)

    fun combined(context: Context, id: Int): Boolean = prefs(context).getBoolean("todo_combined_$id", false)

    fun set(context: Context, id: Int, large: Boolean, combined: Boolean) {
        prefs(context).edit()
            .putBoolean("todo_large_$id", large)
            .putBoolean("todo_combined_$id", combined)
            .apply()
    }

    /**
     * Opens the choice in TodoFilterActivity. The action keeps this PendingIntent apart from
     * TodoFilter's, which shares the widget id as request code.
     */
    fun intent(context: Context, id: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            id,
            Intent(context, TodoFilterActivity::class.java)
                .setAction(ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}

/**
 * Packed todo rows: two items share a row only when both fit half the content width, otherwise
 * an item takes a row alone. The small window keeps 5 rows and the large one 10, the rows its
 * todo frame holds.
 */
fun packTodos(context: Context, items: List<JSONObject>, contentWidth: Float, large: Boolean): List<List<JSONObject>> {
    val rows = mutableListOf<List<JSONObject>>()
    var index = 0
    while (index < items.size) {
        val pair = items.subList(index, minOf(index + 2, items.size))
        val two = pair.size == 2 && pair.all { todoFitsHalf(context, it, contentWidth) }
        rows.add(if (two) pair.toList() else listOf(pair[0]))
        index += if (two) 2 else 1
    }
    return rows.take(if (large) 10 else 5)
}

/**
 * Measures a packed item with the item's title and the widest usual time text ("11/09 08:00")
 * at its natural width, in dp, against half the content width.
 */
fun todoFitsHalf(context: Context, item: JSONObject, contentWidth: Float): Boolean {
    val view = LayoutInflater.from(context).inflate(R.layout.desktop_packed_todo_item, null)
    view.findViewById<TextView>(R.id.widget_row_title).text = todoDisplayTitle(item)
    view.findViewById<TextView>(R.id.widget_row_time).text = "11/09 08:00"
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    return view.measuredWidth / context.resources.displayMetrics.density <= contentWidth / 2f
}

/**
 * A packed cell shows the title alone, without the detail, and a placeholder for a blank one.
 */
fun todoDisplayTitle(item: JSONObject): String = item.optString("title").trim().ifBlank { "教学任务" }
