package cn.privelix.dtkzs.widgets

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class DesktopWidgetData(
    snapshot: JSONObject,
    val kind: String,
    val date: String = localDateKey(),
) {
    val source = snapshot.optJSONObject(kind) ?: JSONObject()
    val palette = WidgetPalette.read(source.optJSONObject("palette"))
    val error = source.optBoolean("error", false)
    val configured = source.optBoolean("configured", false)
    private val day = source.optJSONArray("days").objects().firstOrNull {
        it.optString("date") == date
    }
    /**
     * Marks a configured timetable whose snapshot has no entry for the date; timetableGridRows
     * then shows nothing.
     */
    val stale = kind == "timetable" && configured && day == null
    /**
     * Negative or missing starts sort as Int.MAX_VALUE, so untimed lessons come last.
     */
    val lessons = (if (error) emptyList() else day?.optJSONArray("lessons").objects())
        .sortedBy { it.optInt("start", Int.MAX_VALUE).let { start -> if (start < 0) Int.MAX_VALUE else start } }
    /**
     * Scope is read from the planner object for every kind. A missing value, whether "all" or "",
     * turns both date filters off.
     */
    val scope = snapshot.optJSONObject("planner")?.optString("todoScope") ?: "all"
    val todayOnly = scope == "throughToday"
    val exactToday = scope == "today"
    val plannerTodos = source.optJSONArray("items").objects()
        .filter {
            // A literal "null" counts as no due date. The first ten characters hold the yyyy-MM-dd
            // part, which orders correctly as text.
            val due = it.optString("due", "").takeIf { value -> value != "null" }.orEmpty()
            !error &&
                (!todayOnly || due.isBlank() || due.take(10) <= date) &&
                (!exactToday || due.take(10) == date)
        }
        .sortedWith(
            compareBy(
                {
                    // Undated items sort after dated ones through the "9999" key, and ties are
                    // broken by id.
                    it.optString("due", "").let { due -> if (due.isBlank() || due == "null") "9999" else due }
                },
                { it.optString("id") },
            ),
        )
    /**
     * Keeps only incomplete items that are undated or due on or before the date.
     */
    val todos = plannerTodos.filter {
        val due = it.optString("due", "").takeIf { value -> value != "null" }.orEmpty()
        !it.optBoolean("completed", false) && (due.isBlank() || due.take(10) <= date)
    }

    fun section(section: Int): List<JSONObject> {
        return lessons.filter {
            val value = it.optInt("section", 3)
            // Section 2 also collects unscheduled lessons (3 and up, or missing).
            if (section == 2) value >= 2 else value == section
        }
    }

    fun items(section: Int): List<JSONObject> = when {
        kind == "todo" -> todos
        section == ALL_LESSONS -> lessons
        else -> section(section)
    }

    // Names the dayparts without lessons, only when every lesson has a known daypart.
    val emptyDayparts: String
        get() {
            // For example, lessons only in sections 0 and 2 give "下午无课"; any unscheduled lesson
            // gives "".
            if (lessons.isEmpty() || lessons.any { it.optInt("section", 3) !in 0..2 }) return ""
            val filled = lessons.map { it.optInt("section", 3) }.toSet()
            return listOf("上午", "下午", "晚上").filterIndexed { index, _ ->
                index !in filled
            }.joinToString("、").takeIf { it.isNotEmpty() }?.plus("无课") ?: ""
        }

    companion object {
        const val ALL_LESSONS = 3
    }
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) {
        emptyList()
    } else {
        (0 until length()).mapNotNull { optJSONObject(it) }
    }

/**
 * Uses the device's default time zone, so the key follows local midnight.
 */
fun localDateKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

fun clock(minutes: Int): String =
    if (minutes < 0) {
        "时间待设"
    } else {
        // Takes minutes since midnight, so 545 gives "09:05".
        String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60)
    }
