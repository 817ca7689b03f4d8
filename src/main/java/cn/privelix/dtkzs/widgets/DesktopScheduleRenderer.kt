/*
 * Turns one day's timetable lessons into list rows and draws each row as RemoteViews for the
 * widget lists. timetableGridRows groups lessons by section. When sections 0 and 1 both have
 * lessons, they are paired side by side in split rows under a two-column heading. Otherwise the
 * day's lessons stack in one column, and section 2 and later follow under their own heading.
 * DesktopScheduleRenderer.row then renders each TimetableGridRow as a planner row, a heading row
 * or up to two lesson cells, which cell fills with palette colours.
 */
package cn.privelix.dtkzs.widgets

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import cn.privelix.dtkzs.R
import org.json.JSONObject

/**
 * Returns no rows for unconfigured, stale or failed data. For example, 3 section-0, 2 section-1
 * and 1 section-2 lessons give a split heading, 3 paired rows (the third with no right lesson), an
 * evening heading and 1 lesson row, so 6 rows in all.
 */
fun timetableGridRows(data: DesktopWidgetData): List<TimetableGridRow> {
    if (!data.configured || data.stale || data.error) return emptyList()
    val morning = data.section(0)
    val afternoon = data.section(1)
    val evening = data.section(2)
    // Side-by-side columns need lessons in both dayparts; with only one, everything stacks in the
    // left column.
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
                    heading = "上午 · ${morning.size} 节",
                    rightHeading = "下午 · ${afternoon.size} 节",
                ),
            )
        } else if (evening.isNotEmpty()) {
            // A single-column heading is added only when evening lessons follow; a day with one
            // daypart and nothing else gets no heading at all.
            rows.add(
                TimetableGridRow(
                    left = null,
                    right = null,
                    heading = if (morning.isNotEmpty()) {
                        "上午 · ${morning.size} 节"
                    } else {
                        "下午 · ${afternoon.size} 节"
                    },
                ),
            )
        }
        if (split) {
            // Pairs lessons by index; the shorter column yields null, which the renderer keeps as
            // empty space.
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
            // Here at most one of the two lists is non-empty, so this emits that daypart's lessons
            // in start order.
            morning.forEach { rows.add(TimetableGridRow(left = it)) }
            afternoon.forEach { rows.add(TimetableGridRow(left = it)) }
        }
    }
    if (evening.isNotEmpty()) {
        // The evening heading only separates evening lessons from daytime ones; when evening
        // lessons are all there is, they show without a heading.
        if (hasDailyLessons) {
            // Sections from 3 upward are lessons without a set time.
            val hasUnscheduled = evening.any { it.optInt("section", 3) >= 3 }
            // section(2) also holds lessons with a missing section, which default to 3 and so
            // count as unscheduled. For example, one section-2 and one section-4 lesson give the
            // combined title with a count of 2.
            val hasEvening = evening.any { it.optInt("section", 3) == 2 }
            val title = when {
                hasUnscheduled && hasEvening -> "晚上 / 时间待设"
                hasUnscheduled -> "时间待设"
                else -> "晚上"
            } + " · ${evening.size} 节"
            rows.add(TimetableGridRow(left = null, right = null, heading = title))
        }
        evening.forEach { rows.add(TimetableGridRow(left = it)) }
    }
    return rows
}

/**
 * Prefers the planner's own palette and falls back to the timetable's; WidgetPalette.read gets
 * null when neither is present.
 */
fun plannerPalette(snapshot: JSONObject): WidgetPalette {
    val planner = snapshot.optJSONObject("planner")
    val palette = planner?.optJSONObject("palette")
        ?: snapshot.optJSONObject("timetable")?.optJSONObject("palette")
    return WidgetPalette.read(palette)
}

/** Draws the rows of the widgets' grid lists. */
object DesktopScheduleRenderer {
    /**
     * cell addresses these by position: background, daypart heading, time, title, detail. Both
     * arrays must keep the same order.
     */
    private val leftCell = intArrayOf(
        R.id.widget_grid_left,
        R.id.widget_grid_left_heading,
        R.id.widget_grid_left_time,
        R.id.widget_grid_left_title,
        R.id.widget_grid_left_detail
    )
    private val rightCell = intArrayOf(
        R.id.widget_grid_right,
        R.id.widget_grid_right_heading,
        R.id.widget_grid_right_time,
        R.id.widget_grid_right_title,
        R.id.widget_grid_right_detail
    )

    /**
     * One list row: a daypart's planner course row when the row carries one, a group heading row
     * when it names a heading, otherwise a row of lesson cells. The right column shows only in
     * split rows; a split row without a right lesson keeps the column's space empty.
     */
    fun row(context: Context, row: TimetableGridRow, palette: WidgetPalette): RemoteViews {
        // Planner course rows are delegated before any heading or split handling, so those fields
        // are ignored for them.
        if (row.horizontal != null) return PlannerRowsRenderer.row(context, row, palette)
        // A single visibility value drives every right-hand and gap view, so they show only in
        // split rows.
        val split = if (row.split) View.VISIBLE else View.GONE
        if (row.heading != null) {
            return RemoteViews(context.packageName, R.layout.desktop_timetable_group_row).apply {
                setTextViewText(R.id.widget_grid_left_heading, row.heading)
                setTextViewText(R.id.widget_grid_right_heading, row.rightHeading.orEmpty())
                setTextColor(R.id.widget_grid_left_heading, palette.muted)
                setTextColor(R.id.widget_grid_right_heading, palette.muted)
                setViewVisibility(R.id.widget_grid_right_heading, split)
                setViewVisibility(R.id.widget_grid_heading_gap, split)
            }
        }
        return RemoteViews(context.packageName, R.layout.desktop_timetable_grid_row).apply {
            cell(this, leftCell, row.left, row.showDaypart, palette)
            cell(this, rightCell, row.right, row.showDaypart, palette)
            // A null left lesson leaves the left cell at its layout defaults, because cell returns
            // early.
            if (row.right == null) {
                // INVISIBLE keeps the right column's width so split rows stay aligned; GONE
                // removes it in single-column rows.
                setViewVisibility(R.id.widget_grid_right, if (row.split) View.INVISIBLE else View.GONE)
            }
            setViewVisibility(R.id.widget_grid_gap, split)
            // The fill-in extra is what DesktopWidgetBridge reads back through consumeAction to
            // know a timetable row was tapped.
            setOnClickFillInIntent(
                R.id.widget_grid_row,
                Intent().putExtra(DesktopWidgetBridge.EXTRA_KIND, "timetable")
            )
        }
    }

    /**
     * Fills one lesson cell as the planner rows do: group or subject as the title, the period or
     * subject as the detail, the running lesson on the active surface. The daypart heading shows
     * only when the row asks for it, as compact lists have no group headings.
     */
    private fun cell(views: RemoteViews, ids: IntArray, lesson: JSONObject?, showDaypart: Boolean, palette: WidgetPalette) {
        if (lesson == null) return
        // Activity is judged against the current minute at render time, so the highlight changes
        // only when the widget is redrawn.
        val active = lessonIsActive(lesson, localMinute())
        val group = lesson.optString("group")
        val subject = lesson.optString("subject")
        // -1 marks a missing time; clock renders any negative value as the unset-time text.
        val start = lesson.optInt("start", -1)
        val end = lesson.optInt("end", -1)
        views.setInt(
            ids[0],
            "setBackgroundResource",
            if (active) R.drawable.planner_course_active else R.drawable.planner_course_surface
        )
        views.setViewVisibility(ids[1], if (showDaypart) View.VISIBLE else View.GONE)
        views.setTextViewText(
            ids[1],
            when (lesson.optInt("section", 3)) { 0 -> "上午"; 1 -> "下午"; 2 -> "晚上"; else -> "时间待设" }
        )
        // For example, start 480 and end 525 give "08:00-08:45". If either is missing, only
        // clock(start) shows, which is the unset text when start is missing.
        views.setTextViewText(ids[2], if (start >= 0 && end >= 0) "${clock(start)}-${clock(end)}" else clock(start))
        // Title falls back from group to subject to a fixed label, so the cell is never blank.
        views.setTextViewText(ids[3], group.ifBlank { subject }.ifBlank { "课程" })
        // The detail avoids repeating the title: period when the title is the subject, subject
        // when the title is the group.
        views.setTextViewText(ids[4], if (group.isBlank()) lesson.optString("period") else subject)
        // An active cell draws all text white over the active background and ignores the palette.
        views.setTextColor(ids[1], if (active) Color.WHITE else palette.muted)
        views.setTextColor(ids[2], if (active) Color.WHITE else palette.accent)
        views.setTextColor(ids[3], if (active) Color.WHITE else palette.ink)
        views.setTextColor(ids[4], if (active) Color.WHITE else palette.muted)
    }
}
