package cn.privelix.dtkzs.widgets

import org.json.JSONObject

/**
 * Returns no rows when the timetable is unconfigured, has no entry for the day, or is in error.
 */
fun timetableGridRows(data: DesktopWidgetData): List<TimetableGridRow> {
    if (!data.configured || data.stale || data.error) return emptyList()
    val morning = data.section(0)
    val afternoon = data.section(1)
    val evening = data.section(2)
    // Two columns only when both morning and afternoon have lessons; otherwise every day lesson
    // sits in the left column.
    val split = morning.isNotEmpty() && afternoon.isNotEmpty()
    val hasDailyLessons = morning.isNotEmpty() || afternoon.isNotEmpty()
    val rows = mutableListOf<TimetableGridRow>()
    if (hasDailyLessons) {
        if (split) {
            rows.add(
                TimetableGridRow(
                    left = null,
                    right = null,
                    split = true,
                    title = "上午 · ${morning.size} 节",
                    rightTitle = "下午 · ${afternoon.size} 节",
                ),
            )
        } else if (evening.isNotEmpty()) {
            // A single-column day gets a header only when evening rows follow, so the two groups
            // can be told apart.
            rows.add(
                TimetableGridRow(
                    left = null,
                    right = null,
                    title = if (morning.isNotEmpty()) {
                        "上午 · ${morning.size} 节"
                    } else {
                        "下午 · ${afternoon.size} 节"
                    },
                ),
            )
        }
        if (split) {
            // The shorter column is padded with nulls: 4 morning and 2 afternoon lessons give 4
            // rows, the last two with right = null.
            val count = maxOf(morning.size, afternoon.size)
            for (index in 0 until count) {
                rows.add(
                    TimetableGridRow(
                        left = morning.getOrNull(index),
                        right = afternoon.getOrNull(index),
                        split = true,
                    ),
                )
            }
        } else {
            morning.forEach { rows.add(TimetableGridRow(left = it)) }
            afternoon.forEach { rows.add(TimetableGridRow(left = it)) }
        }
    }
    if (evening.isNotEmpty()) {
        // Without day lessons the evening rows stand alone with no header.
        if (hasDailyLessons) {
            // Sections from 3 upward are lessons without a set time.
            val hasUnscheduled = evening.any { it.optInt("section", 3) >= 3 }
            val hasEvening = evening.any { it.optInt("section", 3) == 2 }
            val title = when {
                hasUnscheduled && hasEvening -> "晚上 / 时间待设"
                hasUnscheduled -> "时间待设"
                else -> "晚上"
            } + " · ${evening.size} 节"
            rows.add(TimetableGridRow(left = null, right = null, title = title))
        }
        evening.forEach { rows.add(TimetableGridRow(left = it)) }
    }
    return rows
}

/**
 * Falls back to the timetable palette when the planner has none.
 */
fun plannerPalette(snapshot: JSONObject): WidgetPalette {
    val planner = snapshot.optJSONObject("planner")
    val palette = planner?.optJSONObject("palette")
        ?: snapshot.optJSONObject("timetable")?.optJSONObject("palette")
    return WidgetPalette.read(palette)
}
