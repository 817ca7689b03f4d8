package cn.privelix.dtkzs.widgets

import java.util.Calendar
import org.json.JSONObject

fun plannerRows(data: DesktopWidgetData): List<TimetableGridRow> {
  // Unconfigured, stale or failed snapshots render no rows.
  if (!data.configured || data.stale || data.error) return emptyList()
  return listOf("上午", "下午", "晚上").mapIndexed { index, label ->
    TimetableGridRow(horizontal = data.section(index), daypart = label)
  }
}
fun localMinute(): Int {
  val calendar = Calendar.getInstance()
  return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
}
fun lessonIsActive(lesson: JSONObject, minute: Int): Boolean {
  val start = lesson.optInt("start", -1)
  val end = lesson.optInt("end", -1)
  return start >= 0 && end > start && minute >= start && minute < end
}
fun visiblePlannerLessons(lessons: List<JSONObject>, minute: Int): List<JSONObject> {
  val active = lessons.indexOfFirst { lessonIsActive(it, minute) }
  // Keeps up to three lessons before the active one. Active index 5 shows lessons 2–5; with none
  // active, start is 0.
  val start = (active - 3).coerceAtLeast(0)
  return lessons.drop(start).take(4)
}
