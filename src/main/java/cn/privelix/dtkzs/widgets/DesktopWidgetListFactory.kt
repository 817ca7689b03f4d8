/*
 * Supplies the rows of a home-screen collection widget that lists either to-dos or timetable
 * lessons, with the mode fixed once from the launching intent's extras. Each onCreate or
 * onDataSetChanged call rereads the shared JSON through DesktopWidgetBridge, then rebuilds the
 * palette and one of three row sources: flat items, packed to-do pairs, or timetable grid rows.
 * getCount and getViewAt read that same source, so reload must run before any row is requested.
 * Flat and packed rows are built by itemView, which formats titles, due times and tap fill-in
 * intents; grid rows go to DesktopScheduleRenderer.
 */
package cn.privelix.dtkzs.widgets

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import cn.privelix.dtkzs.R
import org.json.JSONObject

class DesktopWidgetListFactory(
    private val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {
    private val kind = if (intent.getStringExtra(DesktopWidgetBridge.EXTRA_KIND) == "todo") {
        "todo"
    } else {
        "timetable"
    }
    /**
     * Defaults to ALL_LESSONS and is clamped into 0..ALL_LESSONS, so a negative or oversized extra
     * never reaches data.items.
     */
    private val section = intent.getIntExtra("section", DesktopWidgetData.ALL_LESSONS).coerceIn(0, DesktopWidgetData.ALL_LESSONS)
    private val grid = intent.getBooleanExtra("grid", false) && kind == "timetable"
    private val planner = intent.getBooleanExtra("plannerPalette", false)
    private val standalonePalette = intent.getBooleanExtra("standalonePalette", false)
    private val large = intent.getBooleanExtra("large", true)
    /**
     * When the extra is absent, packing follows the standalonePalette flag; it only ever applies
     * to to-dos.
     */
    private val packed = intent.getBooleanExtra("packedLayout", standalonePalette) && kind == "todo"
    /**
     * Width used by the packing and half-fit checks; it defaults to 326 and never drops below 1.
     */
    private val contentWidth = intent.getFloatExtra("contentWidth", 326f).coerceAtLeast(1f)
    private val compactSchedule = intent.getBooleanExtra("compactGroups", false)
    /**
     * Built from an empty object so the fields are non-null before the first reload.
     */
    private var data = DesktopWidgetData(JSONObject(), kind)
    private var items: List<JSONObject> = emptyList()
    private var todoRows: List<List<JSONObject>> = emptyList()
    private var gridRows: List<TimetableGridRow> = emptyList()
    private var palette: WidgetPalette = data.palette
    private var account = ""

    override fun onCreate() = reload()
    override fun onDataSetChanged() = reload()

    private fun reload() {
        val source = DesktopWidgetBridge.read(context)
        data = DesktopWidgetData(source, kind)
        // Packed layouts always use the to-do planner palette; the source's planner palette
        // applies only when no standalone palette was requested.
        palette = when {
            packed -> PlannerAppearance.todos
            planner && !standalonePalette -> plannerPalette(source)
            else -> data.palette
        }
        account = source.optString("accountKey")
        // Planner to-do widgets ignore section and take data.plannerTodos.
        items = if (planner && kind == "todo") data.plannerTodos else data.items(section)
        todoRows = if (packed) {
            packTodos(context, items, contentWidth, large)
        } else {
            emptyList()
        }
        gridRows = if (!grid) {
            emptyList()
        } else if (planner) {
            plannerRows(data)
        } else {
            val rows = timetableGridRows(data)
            if (compactSchedule) {
                // Compact mode drops group headings and shows every remaining row as a card
                rows.filter { it.heading == null }.map {
                    it.copy(showDaypart = true)
                }
            } else {
                rows
            }
        }
    }

    override fun onDestroy() {
        items = emptyList()
        gridRows = emptyList()
    }

    /**
     * Must count the same source that getViewAt reads; because packed and grid never hold
     * together, the order of these checks doesn't change the result.
     */
    override fun getCount(): Int = when {
        packed -> todoRows.size
        grid -> gridRows.size
        else -> items.size
    }

    override fun getViewAt(position: Int): RemoteViews? =
        if (grid) {
            // An out-of-range position yields null instead of throwing.
            gridRows.getOrNull(position)?.let { DesktopScheduleRenderer.row(context, it, palette) }
        } else if (packed) {
            todoRows.getOrNull(position)?.let { pair ->
                val fitsTwo = todoFitsHalf(context, pair[0], contentWidth)
                RemoteViews(context.packageName, R.layout.desktop_packed_todo_row).apply {
                    // The separator is a 2x80 bitmap; stepping by 10 draws dashes at 0-4, 10-14 up
                    // to 70-74, eight in all.
                    val line = Bitmap.createBitmap(2, 80, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(line)
                    val linePaint = Paint().apply { color = palette.line }
                    // Dashed vertical separator: a 4px dash every 10px
                    for (y in 0 until 80 step 10) {
                        canvas.drawRect(0f, y.toFloat(), 2f, (y + 4).toFloat(), linePaint)
                    }
                    setImageViewBitmap(R.id.todo_center_line, line)
                    setInt(R.id.todo_full_divider, "setBackgroundColor", palette.line)
                    setViewVisibility(R.id.todo_center_line, if (fitsTwo) View.VISIBLE else View.GONE)
                    setViewVisibility(R.id.todo_right, if (fitsTwo) View.VISIBLE else View.GONE)
                    // Both halves are emptied before adding, so each half ends up holding just its
                    // own item.
                    removeAllViews(R.id.todo_left)
                    removeAllViews(R.id.todo_right)
                    addView(R.id.todo_left, itemView(pair[0], packedItem = true))
                    pair.getOrNull(1)?.let { addView(R.id.todo_right, itemView(it, packedItem = true)) }
                }
            }
        } else {
            items.getOrNull(position)?.let { itemView(it, packedItem = false) }
        }

    private fun itemView(item: JSONObject, packedItem: Boolean): RemoteViews {
        val views = RemoteViews(
            context.packageName,
            when {
                kind == "todo" && packedItem -> R.layout.desktop_packed_todo_item
                kind == "todo" && planner -> R.layout.desktop_planner_todo_row
                kind == "todo" -> R.layout.desktop_todo_row
                else -> R.layout.desktop_lesson_row
            },
        )
        val title: String
        val detail: String
        val time: String
        if (kind == "todo") {
            title = item.optString("title").ifBlank { "教学任务" }
            detail = item.optString("detail")
            // A literal null string in the JSON counts as no due value.
            val due = item.optString("due", "").takeUnless { it == "null" }.orEmpty()
            // Due is read as year-month-day then time: characters 0-10 are the date, 5-10
            // month-day, and 11-16 hour:minute, with dates compared lexically against data.date.
            // Past dates get the overdue label plus month/day, future dates show a short date with
            // the time on a second line, and today shows just the time or the today label.
            time = when {
                due.isBlank() -> "待安排"
                due.take(10) < data.date -> "逾期\n${due.substring(5, 10).replace('-', '/')}"
                due.length >= 10 && due.take(10) > data.date -> {
                    "${due.substring(if (due.take(4) == data.date.take(4)) 5 else 2, 10).replace('-', '/')}\n${if (due.length >= 16) due.substring(11, 16) else ""}"
                }
                due.length >= 16 -> due.substring(11, 16)
                else -> "今天"
            }
            views.setTextColor(R.id.widget_row_arrow, palette.muted)
        } else {
            val group = item.optString("group")
            val subject = item.optString("subject")
            // When a group name exists it becomes the title and the subject moves into the detail
            // instead.
            val main = group.ifBlank { subject }
            title = main.ifBlank { "课程" }
            val lessonSection = item.optInt("section", 3)
            // Sections 0, 1 and 2 map to the morning, afternoon and evening labels; the default 3
            // and any other value give the unset-time label.
            val sectionLabel = when(lessonSection){ 0->"上午"; 1->"下午"; 2->"晚上"; else->"时间待设" }
            // Blank parts are filtered out before joining, so no empty segments or stray
            // separators appear.
            detail = listOf(sectionLabel,item.optString("period"),if(group.isBlank()) "" else subject).filter{it.isNotBlank()}.joinToString(" · ")
            val s=item.optInt("start",-1); val e=item.optInt("end",-1)
            // Start and end must both be present, with -1 marking a missing value; each is
            // formatted by clock and placed on its own line.
            time=if(s>=0&&e>=0)"${clock(s)}\n${clock(e)}" else "时间待设"
        }
        // Planner to-dos fold the detail into the title, hide the detail view and show only the
        // first line of the time.
        views.setTextViewText(R.id.widget_row_title, if (planner && kind == "todo" && detail.isNotBlank()) {
            "$title · $detail"
        } else {
            title
        })
        views.setTextViewText(R.id.widget_row_detail, detail)
        views.setViewVisibility(R.id.widget_row_detail, if (detail.isBlank() || planner && kind == "todo") View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.widget_row_time, if (planner && kind == "todo") time.substringBefore('\n') else time)
        views.setTextColor(R.id.widget_row_title, palette.ink)
        views.setTextColor(R.id.widget_row_time, palette.accent)
        views.setTextColor(R.id.widget_row_detail, palette.muted)
        views.setInt(R.id.widget_row_divider, "setBackgroundColor", palette.line)
        views.setContentDescription(R.id.widget_row, "$time，$title，$detail，${if (planner && kind == "todo") "点击方框切换完成状态，点击叉号删除" else "点按打开"}")
        // Completed planner to-dos are struck through and recoloured, and the arrow slot, which
        // carries the delete action, is visible only once the item is completed.
        if (planner && kind == "todo") {
            val completed = item.optBoolean("completed", false)
            views.setViewVisibility(R.id.widget_row_arrow, if (completed) View.VISIBLE else View.GONE)
            views.setInt(R.id.widget_row_title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG or if (completed) Paint.STRIKE_THRU_TEXT_FLAG else 0)
            views.setInt(R.id.widget_row_time, "setPaintFlags", Paint.ANTI_ALIAS_FLAG or if (completed) Paint.STRIKE_THRU_TEXT_FLAG else 0)
            views.setTextColor(R.id.widget_row_title, if (completed) PlannerAppearance.completed else palette.ink)
            views.setTextViewText(R.id.widget_row_check, if (completed) "✓" else "")
            views.setTextColor(R.id.widget_row_check, if (completed) PlannerAppearance.completed else palette.accent)
            views.setTextColor(R.id.widget_row_time, if (completed) palette.muted else palette.accent)
            views.setContentDescription(R.id.widget_row_check, "${if (completed) "恢复待办" else "标记完成"}：$title")
            views.setContentDescription(R.id.widget_row_arrow, "删除：$title")
            // Fill-in extras merge into the collection's pending intent template, so the check and
            // delete taps each carry the item id and their operation.
            views.setOnClickFillInIntent(R.id.widget_row_check, todoActionExtras(item, completed, "complete"))
            views.setOnClickFillInIntent(R.id.widget_row_arrow, todoActionExtras(item, completed, "delete"))
        } else {
            views.setOnClickFillInIntent(
                R.id.widget_row,
                Intent().putExtra(DesktopWidgetBridge.EXTRA_KIND, kind),
            )
        }
        // RemoteViews applies actions in order, so these calls replace the divider, check, time
        // and title values set above, and the time is flattened onto one line.
        if (packedItem) {
            views.setViewVisibility(R.id.widget_row_divider, View.GONE)
            views.setTextViewText(R.id.widget_row_check, if (item.optBoolean("completed", false)) "☑" else "☐")
            views.setTextViewText(R.id.widget_row_time, time.replace('\n', ' '))
            views.setTextViewText(R.id.widget_row_title, todoDisplayTitle(item))
            views.setOnClickFillInIntent(R.id.widget_row_title, Intent().putExtra("account", account).putExtra("itemId", item.optString("id")).putExtra("operation", "open"))
        }
        return views
    }

    /**
     * completed is sent negated, so the extra carries the state that the tap asks for.
     */
    private fun todoActionExtras(item: JSONObject, completed: Boolean, operation: String): Intent =
        Intent()
            .putExtra("account", account)
            .putExtra("itemId", item.optString("id"))
            .putExtra("operation", operation)
            .putExtra("completed", !completed)

    override fun getLoadingView(): RemoteViews? = null
    /**
     * Grid rows are rendered by DesktopScheduleRenderer and declared as two view types; every
     * other mode uses one.
     */
    override fun getViewTypeCount(): Int = if (grid) 2 else 1
    /**
     * Ids are just positions and are not reported as stable, so the host keeps no row identity
     * across reloads.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false
}
