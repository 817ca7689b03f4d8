package cn.privelix.dtkzs.widgets

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import cn.privelix.dtkzs.R
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max
import java.util.Calendar

/**
 * Returns no rows when the timetable is unconfigured, stale or in error, and build then shows its
 * empty-state message. Otherwise section indexes 0 to 2 map to the three daypart labels in order,
 * the same range PlannerPaging.apply accepts.
 */
fun plannerRows(data: DesktopWidgetData): List<TimetableGridRow> {
  if (!data.configured || data.stale || data.error) return emptyList()
  return listOf("上午", "下午", "晚上").mapIndexed { index, label ->
    TimetableGridRow(horizontal = data.section(index), daypart = label)
  }
}
/**
 * Minutes since local midnight, the same scale as lesson start and end; for example, 14:05 gives
 * 845.
 */
fun localMinute(): Int {
  val calendar = Calendar.getInstance()
  return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
}
/**
 * A lesson is active for start <= minute < end. A missing start or end (-1), or an end not after
 * start, never matches. For example, start 480 and end 525 are active from minute 480 through 524.
 */
fun lessonIsActive(lesson: JSONObject, minute: Int): Boolean {
  val start = lesson.optInt("start", -1)
  val end = lesson.optInt("end", -1)
  return start >= 0 && end > start && minute >= start && minute < end
}
/**
 * Picks a four-lesson window that ends on the active lesson once that lesson is fourth or later.
 * Active index 5 gives start 2 (lessons 2 to 5), and index 1 gives start 0. With no active lesson,
 * indexOfFirst returns -1 and the window starts at 0.
 */
fun visiblePlannerLessons(lessons: List<JSONObject>, minute: Int): List<JSONObject> {
  val active = lessons.indexOfFirst { lessonIsActive(it, minute) }
  val start = (active - 3).coerceAtLeast(0)
  return lessons.drop(start).take(4)
}

/** Rendering helpers for the teaching-planner widgets. */
object PlannerRowsRenderer {
    /**
     * Per-slot view ids. Index i in cells, times, titles and details addresses the same slot, and
     * their length of four matches the four lessons a window takes.
     */
    private val cells = intArrayOf(
        R.id.planner_cell_0,
        R.id.planner_cell_1,
        R.id.planner_cell_2,
        R.id.planner_cell_3
    )
    private val times = intArrayOf(
        R.id.planner_time_0,
        R.id.planner_time_1,
        R.id.planner_time_2,
        R.id.planner_time_3
    )
    private val titles = intArrayOf(
        R.id.planner_title_0,
        R.id.planner_title_1,
        R.id.planner_title_2,
        R.id.planner_title_3
    )
    private val details = intArrayOf(
        R.id.planner_detail_0,
        R.id.planner_detail_1,
        R.id.planner_detail_2,
        R.id.planner_detail_3
    )

    /**
     * Renders one daypart row. A non-null page shows the PlannerPaging window at that offset,
     * while null falls back to the window around the lesson active at minute. In both cases minute
     * also decides which cell is highlighted.
     */
    fun row(
        context: Context,
        row: TimetableGridRow,
        palette: WidgetPalette,
        minute: Int = localMinute(),
        page: Int? = null
    ): RemoteViews {
        val lessons = row.horizontal.orEmpty()
        val visible = page?.let { PlannerPaging.lessons(lessons, it) }
            ?: visiblePlannerLessons(lessons, minute)
        val remote = RemoteViews(context.packageName, R.layout.desktop_planner_course_row)
        val hidden = (lessons.size - 4).coerceAtLeast(0)

        remote.setTextViewText(R.id.planner_daypart, row.daypart)
        remote.setTextColor(R.id.planner_daypart, palette.muted)
        remote.setContentDescription(
            R.id.planner_daypart,
            "${row.daypart}，共${lessons.size}节，点击查看完整课表"
        )
        // Fill-in intents only act when the row sits in a collection view that has a pending
        // intent template. build also sets direct PendingIntents on these views.
        remote.setOnClickFillInIntent(
            R.id.planner_daypart,
            Intent().putExtra(DesktopWidgetBridge.EXTRA_KIND, "timetable")
        )

        // The free-time label shows only for a row with no lessons at all.
        remote.setViewVisibility(R.id.planner_free, if (lessons.isEmpty()) View.VISIBLE else View.GONE)
        remote.setTextColor(R.id.planner_free, palette.muted)
        remote.setOnClickFillInIntent(
            R.id.planner_free,
            Intent().putExtra(DesktopWidgetBridge.EXTRA_KIND, "timetable")
        )

        cells.forEachIndexed { index, id ->
            val lesson = visible.getOrNull(index)
            // Unused slots are INVISIBLE and keep their layout space. In an empty row they are
            // GONE instead, and the free label takes over.
            val visibility = when {
                lesson != null -> View.VISIBLE
                lessons.isEmpty() -> View.GONE
                else -> View.INVISIBLE
            }
            remote.setViewVisibility(id, visibility)
            if (lesson != null) {
                val active = lessonIsActive(lesson, minute)
                // An active lesson gets the highlight background and white text on all three
                // lines; other lessons use the palette colours.
                remote.setInt(
                    id,
                    "setBackgroundResource",
                    if (active) R.drawable.planner_course_active else R.drawable.planner_course_surface
                )
                val start = lesson.optInt("start", -1)
                val group = lesson.optString("group")
                val subject = lesson.optString("subject")
                // A missing start (-1) shows a placeholder instead of a formatted time.
                remote.setTextViewText(
                    times[index],
                    if (start < 0) "时间待设" else clock(start)
                )
                // The title falls back from group to subject to a fixed placeholder. Under a group
                // title the detail shows the subject; when the title is already the subject, it
                // shows the period.
                remote.setTextViewText(titles[index], group.ifBlank { subject }.ifBlank { "课程" })
                remote.setTextViewText(
                    details[index],
                    if (group.isBlank()) lesson.optString("period") else subject
                )
                remote.setTextColor(times[index], if (active) Color.WHITE else palette.accent)
                remote.setTextColor(titles[index], if (active) Color.WHITE else palette.ink)
                remote.setTextColor(details[index], if (active) Color.WHITE else palette.muted)
                // The in-class marker goes first in the description, so it is announced before the
                // lesson details.
                val state = if (active) "正在上课，" else ""
                remote.setContentDescription(
                    id,
                    "$state${row.daypart}，${lesson.optString("period")}，$group，$subject，" +
                        "${if (start < 0) "时间待设" else clock(start)}，点按打开课表"
                )
                remote.setOnClickFillInIntent(
                    id,
                    Intent().putExtra(DesktopWidgetBridge.EXTRA_KIND, "timetable")
                )
            }
        }
        return remote
    }

    /**
     * Measures a detached view at an exact pixel width and unbounded height, then returns its
     * height in dp. For example, 326 dp at density 3 measures at 978 px, and a 120 px result gives
     * 40 dp.
     */
    private fun heightDp(context: Context, view: View, width: Float): Float {
        val density = context.resources.displayMetrics.density
        view.measure(
            View.MeasureSpec.makeMeasureSpec((width * density).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.UNSPECIFIED
        )
        return view.measuredHeight / density
    }

    /**
     * Builds the whole widget for kind, with width and height in dp. Row views are rendered first
     * because their measured heights feed the size split. The kind-specific block runs after the
     * shared setup so that its calls replace it.
     */
    fun build(
        context: Context,
        appWidgetId: Int,
        snapshot: JSONObject,
        height: Float,
        width: Float = 350f,
        kind: String = "planner"
    ): RemoteViews {
        val large = TodoSize.large(context, appWidgetId)
        // Collapse state is only read for the combined widget; every other kind treats both
        // sections as expanded.
        val coursesCollapsed = kind == "combined" &&
            WidgetSectionState.collapsed(context, appWidgetId, "courses")
        val todosCollapsed = kind == "combined" &&
            WidgetSectionState.collapsed(context, appWidgetId, "todos")
        val timetable = DesktopWidgetData(snapshot, "timetable")
        val todo = DesktopWidgetData(snapshot, "todo")
        val palette = if (kind == "planner" || kind == "combined") {
            PlannerAppearance.courses
        } else {
            DesktopWidgetData(snapshot, kind).palette
        }
        // Content width in dp after subtracting 24, floored at 1; the default 350 gives 326.
        val content = (width - 24f).coerceAtLeast(1f)
        // This list is empty when plannerRows rejects the timetable, and the course area then
        // switches to its empty message below.
        val rowModels = plannerRows(timetable).mapIndexed { rowIndex, row ->
            val pageCount = PlannerPaging.pageCount(row.horizontal.orEmpty().size)
            // The stored offset is already clamped to this row's current size, so a row that
            // shrank after the offset was saved still shows a valid window.
            val storedPage = PlannerPaging.page(
                context,
                appWidgetId,
                rowIndex,
                snapshot.optString("accountKey"),
                timetable.date,
                row.horizontal.orEmpty().size
            )
            val views = this.row(context, row, palette, page = storedPage)
            // Previous targets one lesson earlier and next one lesson later. Both buttons show
            // only for rows of more than four lessons. A button whose target falls outside 0 until
            // pageCount is disabled and grey, while its intent is clamped to a valid page. For
            // example, with 6 lessons at offset 0, previous targets -1 (disabled, sent as 0) and
            // next targets 1.
            listOf(
                R.id.planner_previous to storedPage - 1,
                R.id.planner_next to storedPage + 1
            ).forEach { (buttonId, targetPage) ->
                views.setViewVisibility(
                    buttonId,
                    if (row.horizontal.orEmpty().size > 4) View.VISIBLE else View.GONE
                )
                views.setContentDescription(
                    buttonId,
                    row.daypart + if (buttonId == R.id.planner_previous) "查看前一节" else "查看后一节"
                )
                val enabled = targetPage in 0 until pageCount
                views.setBoolean(buttonId, "setEnabled", enabled)
                views.setTextColor(
                    buttonId,
                    if (enabled) palette.accent else Color.rgb(160, 174, 192)
                )
                views.setOnClickPendingIntent(
                    buttonId,
                    PlannerPaging.intent(
                        context,
                        appWidgetId,
                        rowIndex,
                        snapshot.optString("accountKey"),
                        timetable.date,
                        targetPage.coerceIn(0, pageCount - 1)
                    )
                )
            }
            // Direct PendingIntents on the cells, the row, the daypart and the free label open the
            // timetable, alongside the fill-in intents set by row.
            val open = DesktopWidgetRenderer.open(context, "timetable", appWidgetId, false)
            (cells.toList() + listOf(R.id.planner_row, R.id.planner_daypart, R.id.planner_free))
                .forEach { views.setOnClickPendingIntent(it, open) }
            views
        }
        val headerBudget = if (kind == "combined") 32f else 24f
        // A header-styled TextView is measured offscreen, so headerH grows past the budget (24 dp,
        // or 32 dp for combined) when the sp text size renders taller under a larger font scale.
        val courseHeader = TextView(context).apply {
            text = "教学日程"
            textSize = 16f
            includeFontPadding = false
            typeface = Typeface.DEFAULT_BOLD
        }
        val headerH = max(headerBudget, heightDp(context, courseHeader, content))
        val minCourseLane = max(24f, headerH)
        // Measure a sample todo row to estimate the height of each todo entry.
        val todoRowEstimate = heightDp(
            context,
            LayoutInflater.from(context).inflate(R.layout.desktop_planner_todo_row, null).apply {
                findViewById<TextView>(R.id.widget_row_title).text = "批改作业 · 高一108班"
                findViewById<TextView>(R.id.widget_row_time).text = "11/09"
                // Hiding the detail line makes the estimate a single-line row's height.
                findViewById<View>(R.id.widget_row_detail).visibility = View.GONE
            },
            content
        )
        // Each row is inflated into a throwaway FrameLayout and measured, and the course lane's
        // height is the sum. With no rows the lane gets minCourseLane for the empty message.
        val courseNaturalH = if (rowModels.isEmpty()) minCourseLane else rowModels.sumOf {
            heightDp(context, it.apply(context, FrameLayout(context)), content).toDouble()
        }.toFloat()
        val shell = height - 5f
        // Space left for the todo section after the headers and the course rows.
        val todoSpaceH =
            (shell - headerH - (if (kind == "todo") 0f else headerH + (if (coursesCollapsed) 0f else courseNaturalH)))
                .coerceAtLeast(1f)
        val todoAllocH = if (kind == "combined" || kind == "todo") {
            minOf(todoSpaceH, (if (large) 10 else 5) * 40f)
        } else {
            val todoNaturalH = if (todo.plannerTodos.isEmpty()) {
                minCourseLane
            } else {
                minOf(todo.plannerTodos.size, 5) * todoRowEstimate
            }
            minOf(todoSpaceH, todoNaturalH)
        }
        // The todo slot fits only complete rows.
        val todoH =
            if (kind != "todo" && kind != "combined" && todo.plannerTodos.isNotEmpty() && todoAllocH >= todoRowEstimate) {
                (todoAllocH / todoRowEstimate + 0.0001f).toInt() * todoRowEstimate
            } else {
                todoAllocH
            }
        val layout = when (kind) {
            "planner" -> R.layout.desktop_schedule_widget
            "todo" -> if (large) R.layout.desktop_large_todo_widget else R.layout.desktop_standalone_todo_widget
            "combined" -> R.layout.desktop_combined_widget
            else -> R.layout.desktop_schedule_widget
        }
        val remote = RemoteViews(context.packageName, layout)
        remote.setInt(R.id.widget_surface, "setColorFilter", palette.surface)

        remote.setTextViewText(R.id.widget_title, "教学日程")
        remote.setTextColor(R.id.widget_title, palette.ink)
        remote.setTextColor(R.id.widget_schedule_todo_title, palette.ink)
        // timetable.date must be yyyy-MM-dd. An unparseable date makes parse throw, and a null
        // result fails requireNotNull. substring(5) turns the MM-dd part into MM/dd, and the count
        // covers all of the day's lessons.
        val parsedDate = requireNotNull(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(timetable.date))
        val weekday =
            SimpleDateFormat("EEEE", Locale.SIMPLIFIED_CHINESE).format(parsedDate)
        remote.setTextViewText(
            R.id.widget_summary,
            "${timetable.date.substring(5).replace('-', '/')} · $weekday · ${timetable.lessons.size} 节"
        )
        remote.setTextColor(R.id.widget_summary, palette.muted)
        remote.setViewVisibility(R.id.widget_schedule_course_header, View.GONE)
        remote.setViewVisibility(R.id.widget_schedule_todos, View.VISIBLE)
        remote.setOnClickPendingIntent(
            R.id.widget_header,
            DesktopWidgetRenderer.open(context, "timetable", appWidgetId, false)
        )

        remote.setTextColor(R.id.widget_lessons_empty, palette.muted)
        // Error takes priority over stale, and anything else falls through to the setup prompt.
        // The message shows only when rowModels is empty.
        remote.setTextViewText(
            R.id.widget_lessons_empty,
            when {
                timetable.error -> "课表读取失败，点击重试"
                timetable.stale -> "点击更新今日课表"
                else -> "点击设置课表"
            }
        )
        remote.setOnClickPendingIntent(
            R.id.widget_lessons_empty,
            DesktopWidgetRenderer.open(context, "timetable", appWidgetId, false)
        )
        remote.setViewVisibility(R.id.widget_lessons_list, View.GONE)
        remote.setViewVisibility(
            R.id.widget_lessons_empty,
            if (rowModels.isEmpty()) View.VISIBLE else View.GONE
        )
        // Clearing first makes the container hold exactly this update's rows, in section order.
        remote.removeAllViews(R.id.widget_planner_courses)
        rowModels.forEach { remote.addView(R.id.widget_planner_courses, it) }

        remote.setInt(R.id.widget_schedule_divider, "setBackgroundColor", palette.line)
        remote.setTextViewText(
            R.id.widget_schedule_todo_count,
            if (todo.error) {
                "读取失败"
            } else {
                val canScrollCount = todo.plannerTodos.size * todoRowEstimate > todoH
                "${todo.plannerTodos.size} 项" + if (canScrollCount) " · 可滑动" else ""
            }
        )
        remote.setTextColor(R.id.widget_schedule_todo_count, palette.muted)
        remote.setTextColor(R.id.widget_schedule_todo_scope, palette.accent)
        remote.setTextViewText(
            R.id.widget_schedule_todo_scope,
            if (todo.todayOnly) "今天及以前 ⇄" else "全部 ⇄"
        )
        remote.setContentDescription(
            R.id.widget_schedule_todo_scope,
            if (todo.todayOnly) "待办范围：今天及以前，点击切换为全部" else "待办范围：全部，点击切换为今天及以前"
        )
        // The scope button's intent asks for the opposite of the scope now shown.
        remote.setOnClickPendingIntent(
            R.id.widget_schedule_todo_scope,
            WidgetTodoActions.scopeIntent(
                context,
                appWidgetId,
                snapshot.optString("accountKey"),
                if (todo.todayOnly) "all" else "throughToday"
            )
        )
        remote.setTextColor(R.id.widget_todo_empty, palette.muted)
        remote.setTextViewText(
            R.id.widget_todo_empty,
            when {
                todo.error -> "待办读取失败，点击重试"
                todo.exactToday -> "今天暂无待办"
                todo.todayOnly -> "今天及以前暂无待办"
                else -> "暂无教学待办"
            }
        )
        remote.setOnClickPendingIntent(
            R.id.widget_schedule_todo_header,
            DesktopWidgetRenderer.open(context, "todo", appWidgetId, false)
        )
        remote.setOnClickPendingIntent(
            R.id.widget_todo_empty,
            DesktopWidgetRenderer.open(context, "todo", appWidgetId, false)
        )
        // Bind the todo list adapter.
        DesktopWidgetRenderer.adapter(
            context, remote, appWidgetId, "todo",
            0,
            R.id.widget_todo_list,
            R.id.widget_todo_empty,
            planner = true,
            standalonePalette = kind == "todo",
            contentWidth = content,
            large = large,
            packedLayout = kind == "todo" || kind == "combined"
        )

        // RemoteViews applies its actions in the order they were added, so this block's calls
        // replace the shared text, visibility and click targets set above. planner has no branch
        // and keeps the shared setup.
        when (kind) {
            "timetable" -> {
                remote.setTextViewText(R.id.widget_title, "今日课表")
                remote.setViewVisibility(R.id.widget_schedule_todos, View.GONE)
            }
            "todo" -> {
                remote.setViewVisibility(R.id.widget_schedule_todo_count, View.GONE)
                remote.setTextViewText(
                    R.id.widget_schedule_todo_scope,
                    if (large) "大窗口 ▾" else "小窗口 ▾"
                )
                remote.setContentDescription(
                    R.id.widget_schedule_todo_scope,
                    "选择小窗口或大窗口"
                )
                remote.setOnClickPendingIntent(
                    R.id.widget_schedule_todo_scope,
                    TodoSize.intent(context, appWidgetId)
                )
                remote.setViewVisibility(R.id.widget_header, View.GONE)
                remote.setViewVisibility(R.id.widget_lessons_frame, View.GONE)
                remote.setViewVisibility(R.id.widget_schedule_divider, View.GONE)
            }

            "combined" -> {
                remote.setInt(R.id.widget_header, "setBackgroundColor", PlannerAppearance.blueSurface)
                remote.setInt(R.id.widget_schedule_todo_header, "setBackgroundColor", PlannerAppearance.goldSurface)
                remote.setTextColor(R.id.widget_title, PlannerAppearance.blue)
                remote.setTextColor(R.id.widget_schedule_todo_title, PlannerAppearance.gold)
                remote.setTextColor(R.id.widget_schedule_todo_scope, PlannerAppearance.gold)
                remote.setTextColor(R.id.widget_todo_filter, PlannerAppearance.gold)
                remote.setTextViewText(R.id.widget_todo_filter, if (todo.exactToday) "今天" else "全部")
                remote.setContentDescription(R.id.widget_todo_filter, "待办筛选，点击选择今天或全部")
                remote.setOnClickPendingIntent(R.id.widget_todo_filter, TodoFilter.intent(context, appWidgetId))
                remote.setInt(R.id.widget_courses_collapse, "setBackgroundColor", Color.TRANSPARENT)
                remote.setInt(R.id.widget_todos_collapse, "setBackgroundColor", Color.TRANSPARENT)
                remote.setTextViewText(R.id.widget_title, "今日课表")
                remote.setViewVisibility(R.id.widget_lessons_frame, if (coursesCollapsed) View.GONE else View.VISIBLE)
                remote.setViewVisibility(R.id.widget_schedule_todo_frame, if (todosCollapsed) View.GONE else View.VISIBLE)
                remote.setViewVisibility(R.id.widget_schedule_todo_scope, if (todosCollapsed) View.GONE else View.VISIBLE)
                // Each toggle's label and description flip with its state. Its intent targets its
                // own section key, the same keys read through WidgetSectionState.collapsed above.
                listOf(
                    Triple(R.id.widget_courses_collapse, "courses", coursesCollapsed),
                    Triple(R.id.widget_todos_collapse, "todos", todosCollapsed)
                ).forEach { (id, key, collapsed) ->
                    remote.setTextViewText(id, if (collapsed) "展开" else "收起")
                    remote.setTextColor(id, if (key == "courses") PlannerAppearance.blue else PlannerAppearance.gold)
                    remote.setContentDescription(id, (if (collapsed) "展开" else "收起") + if (key == "courses") "今日课表" else "教学待办")
                    remote.setOnClickPendingIntent(id, WidgetSectionState.intent(context, appWidgetId, key))
                }
                remote.setViewVisibility(R.id.widget_schedule_todo_count, View.GONE)
                remote.setTextViewText(
                    R.id.widget_schedule_todo_scope,
                    if (large) "大窗口 ▾" else "小窗口 ▾"
                )
                remote.setContentDescription(
                    R.id.widget_schedule_todo_scope,
                    "调整下方待办大小，保留上方课表"
                )
                remote.setOnClickPendingIntent(
                    R.id.widget_schedule_todo_scope,
                    TodoSize.intent(context, appWidgetId)
                )
            }
        }

        // setViewLayoutHeight exists only from API 31, so older versions keep the heights from the
        // layout files and never receive the computed split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remote.setViewLayoutHeight(R.id.widget_header, headerH, TypedValue.COMPLEX_UNIT_DIP)
            remote.setViewLayoutHeight(
                R.id.widget_schedule_todo_header,
                headerH,
                TypedValue.COMPLEX_UNIT_DIP
            )
            remote.setViewLayoutHeight(
                R.id.widget_lessons_frame,
                courseNaturalH,
                TypedValue.COMPLEX_UNIT_DIP
            )
            remote.setViewLayoutHeight(
                R.id.widget_schedule_todo_frame,
                todoH,
                TypedValue.COMPLEX_UNIT_DIP
            )
        }
        return remote
    }
}
