package cn.privelix.dtkzs.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.util.SizeF
import android.view.LayoutInflater
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import cn.privelix.dtkzs.MainActivity
import cn.privelix.dtkzs.R

internal object DesktopWidgetRenderer {
    fun updateAll(context: Context) {
        // Runs first so the minute receiver and boundary alarms match the widgets that exist
        // before they are redrawn.
        PlannerClock.refresh(context)
        val manager = AppWidgetManager.getInstance(context)
        listOf("timetable", "todo", "planner").forEach { kind ->
            manager.getAppWidgetIds(DesktopWidgetBridge.component(context, kind)).forEach { id ->
                update(context, manager, id, kind)
            }
        }
    }

    fun update(context: Context, manager: AppWidgetManager, appWidgetId: Int, kind: String) {
        // Replacing the view tree does not reload the remote-adapter rows, so the matching list
        // must also be told its data changed.
        manager.updateAppWidget(appWidgetId, build(context, manager, appWidgetId, kind))
        if (kind == "timetable") {
            manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_lessons_list)
        }
        if (kind != "timetable") {
            manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_todo_list)
        }
    }

    internal fun build(context: Context, manager: AppWidgetManager, appWidgetId: Int, kind: String): RemoteViews {
        val root = DesktopWidgetBridge.read(context)
        val plannerKind = if (kind == "planner" ||
            (kind == "todo" && TodoSize.combined(context, appWidgetId))
        ) "combined" else kind
        val options = manager.getAppWidgetOptions(appWidgetId)
        // The size-keyed RemoteViews constructor exists only from API 31, so older releases fall
        // through to a single layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // One layout per reported size, so the launcher can pick the matching one.
            val sizes = options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
                ?.filter { it.width.isFinite() && it.height.isFinite() && it.width > 0f && it.height > 0f }
                ?.distinct()
                ?.take(16)
            // Sizes that are missing, zero, negative, infinite or NaN are dropped, duplicates are
            // removed and at most 16 are kept; if none survive, the single-layout path below is
            // used.
            if (!sizes.isNullOrEmpty()) {
                return RemoteViews(sizes.associateWith { size ->
                    PlannerRowsRenderer.build(context, appWidgetId, root, size.height, size.width, plannerKind)
                })
            }
        }
        // Without the minimum-size options, the fallback is 206 by 250 for a planner and 95 by 250
        // otherwise; height is passed before width.
        return PlannerRowsRenderer.build(
            context,
            appWidgetId,
            root,
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, if (kind == "planner") 206 else 95).toFloat(),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250).toFloat(),
            plannerKind
        )
    }

    private fun decorate(
        context: Context,
        appWidgetId: Int,
        data: DesktopWidgetData,
        layoutId: Int
    ): RemoteViews {
        return RemoteViews(context.packageName, layoutId).apply {
            setInt(R.id.widget_surface, "setColorFilter", data.palette.surface)
            setTextColor(R.id.widget_title, data.palette.ink)
            setTextColor(R.id.widget_summary, data.palette.muted)
            setOnClickPendingIntent(
                R.id.widget_header,
                open(context, data.kind, appWidgetId, collection = false)
            )
        }
    }

    private fun buildTodo(context: Context, appWidgetId: Int, data: DesktopWidgetData): RemoteViews {
        return decorate(context, appWidgetId, data, R.layout.desktop_todo_widget).apply {
            setTextViewText(
                R.id.widget_summary,
                if (data.error) "读取失败" else "${data.todos.size} 项"
            )
            setTextViewText(
                R.id.widget_todo_empty,
                if (data.error) "打开智阅，重新读取待办" else "今天没有待办\n点此添加教学任务"
            )
            setTextColor(R.id.widget_todo_empty, data.palette.muted)
            setTextColor(R.id.widget_hint, data.palette.muted)
            setOnClickPendingIntent(
                R.id.widget_todo_empty,
                open(context, "todo", appWidgetId, collection = false)
            )
            setOnClickPendingIntent(
                R.id.widget_hint,
                open(context, "todo", appWidgetId, collection = false)
            )
            adapter(context, this, appWidgetId, "todo", 0, R.id.widget_todo_list, R.id.widget_todo_empty)
        }
    }

    private fun textHeight(context: Context, sp: Float): Float {
        val textView = TextView(context).apply {
            textSize = sp
            includeFontPadding = false
            if (sp == 16f) typeface = Typeface.DEFAULT_BOLD
            text = "今日课程108"
        }
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val density = context.resources.displayMetrics.density
        return kotlin.math.ceil(textView.measuredHeight / density)
    }

    /**
     * Returns one lesson row's height in dp, measured with sample two-line time text at an exact
     * 250 dp width and unbounded height.
     */
    internal fun lessonRowHeight(context: Context): Float {
        val view = LayoutInflater.from(context).inflate(R.layout.desktop_lesson_row, null)
        view.findViewById<TextView>(R.id.widget_row_time).text = "07:30\n08:10"
        view.findViewById<TextView>(R.id.widget_row_title).text = "高一 108 班"
        view.findViewById<TextView>(R.id.widget_row_detail).text = "上午 · 第1节 · 王老师"
        val density = context.resources.displayMetrics.density
        view.measure(
            View.MeasureSpec.makeMeasureSpec((250 * density).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.UNSPECIFIED
        )
        // Pixels are converted back to dp and rounded up, so a 151 px row at density 2.0 reports
        // 76.
        return kotlin.math.ceil(view.measuredHeight / density)
    }

    /**
     * DesktopWidgetListService builds the rows from these extras, emptyId shows when there are
     * none, and taps go through a shared template; packedLayout defaults to standalonePalette.
     */
    internal fun adapter(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        kind: String,
        section: Int,
        listId: Int,
        emptyId: Int,
        grid: Boolean = false,
        planner: Boolean = false,
        compactGroups: Boolean = false,
        standalonePalette: Boolean = false,
        contentWidth: Float = 326f,
        large: Boolean = true,
        packedLayout: Boolean = standalonePalette
    ) {
        val intent = Intent(context, DesktopWidgetListService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra(DesktopWidgetBridge.EXTRA_KIND, kind)
            putExtra("section", section)
            putExtra("grid", grid)
            putExtra("plannerPalette", planner)
            putExtra("standalonePalette", standalonePalette)
            putExtra("contentWidth", contentWidth)
            putExtra("large", large)
            putExtra("packedLayout", packedLayout)
            putExtra("compactGroups", compactGroups)
            // A distinct data URI keeps the system from reusing another list's factory.
            data = Uri.parse(
                "dtkzs-widget://list/$kind/$appWidgetId/$section" +
                    "?grid=$grid&planner=$planner&compactGroups=$compactGroups" +
                    "&standalone=$standalonePalette&width=$contentWidth&large=$large&packed=$packedLayout"
            )
        }
        views.setRemoteAdapter(listId, intent)
        views.setEmptyView(listId, emptyId)
        views.setPendingIntentTemplate(
            listId,
            if (planner && kind == "todo") {
                WidgetTodoActions.template(context, appWidgetId)
            } else {
                open(context, kind, appWidgetId, collection = true)
            }
        )
    }

    internal fun open(
        context: Context,
        kind: String,
        appWidgetId: Int,
        collection: Boolean
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // The action includes the kind, so intents for different kinds never compare equal and
            // cannot overwrite each other's extras.
            action = "cn.privelix.dtkzs.OPEN_DESKTOP_WIDGET.$kind"
            putExtra(DesktopWidgetBridge.EXTRA_KIND, kind)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Collection templates must stay mutable so list items can fill in their extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (collection) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        } else {
            PendingIntent.FLAG_IMMUTABLE
        }
        // Request codes are 2 × id for headers and 2 × id + 1 for templates, so widget 7 uses 14
        // and 15, and FLAG_UPDATE_CURRENT refreshes only that slot.
        return PendingIntent.getActivity(
            context,
            appWidgetId * 2 + if (collection) 1 else 0,
            intent,
            flags
        )
    }
}
