/*
 * Keeps a lesson offset for each widget and section in shared preferences, tagged with the account
 * and date it was set for. Renderers read it through page. The previous and next buttons carry a
 * target offset through intent. The receiver then calls apply to store that offset, clamped to the
 * section's current size.
 */
package cn.privelix.dtkzs.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import org.json.JSONObject

object PlannerPaging {
  /**
   * Offsets move one lesson at a time while four are shown, so 6 lessons give 3 offsets (0 to 2)
   * and 4 or fewer give 1.
   */
  fun pageCount(count: Int): Int = (count - 3).coerceAtLeast(1)
  private fun key(id: Int, section: Int) = "course_offset_${id}_$section"
  fun page(context: Context, id: Int, section: Int, account: String, date: String, count: Int): Int {
    val prefs = context.getSharedPreferences(DesktopWidgetBridge.PREFERENCES, Context.MODE_PRIVATE)
    val stored = prefs.getString(key(id, section), "") ?: ""
    // An offset saved for another account or another day falls back to 0.
    val value = if (stored.startsWith("$account|$date|")) stored.removePrefix("$account|$date|").toIntOrNull() ?: 0 else 0
    return value.coerceIn(0, pageCount(count) - 1)
  }
  fun lessons(lessons: List<JSONObject>, page: Int) = lessons.drop(page.coerceIn(0, pageCount(lessons.size) - 1)).take(4)
  /**
   * Putting section and page in the action keeps each button's PendingIntent separate, even though
   * all of them share the request code id.
   */
  fun intent(context: Context, id: Int, section: Int, account: String, date: String, page: Int): PendingIntent =
    PendingIntent.getBroadcast(context, id, Intent(context, WidgetSectionReceiver::class.java)
      .setAction("cn.privelix.dtkzs.COURSE_OFFSET_${section}_$page").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
      .putExtra("courseSection", section).putExtra("account", account).putExtra("date", date).putExtra("page", page),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  fun apply(context: Context, id: Int, intent: Intent) {
    val section = intent.getIntExtra("courseSection", -1)
    val snapshot = DesktopWidgetBridge.read(context)
    val account = snapshot.optString("accountKey")
    val date = localDateKey()
    if (section !in 0..2 || intent.getStringExtra("account") != account || intent.getStringExtra("date") != date) return
    val data = DesktopWidgetData(snapshot, "timetable")
    val page = intent.getIntExtra("page", 0).coerceIn(0, pageCount(data.section(section).size) - 1)
    context.getSharedPreferences(DesktopWidgetBridge.PREFERENCES, Context.MODE_PRIVATE).edit()
      .putString(key(id, section), "$account|$date|$page").apply()
  }
}
