package cn.privelix.dtkzs.widgets

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViewsAdapter
import android.widget.RemoteViewsService
import android.widget.TextView
import cn.privelix.dtkzs.R
import cn.privelix.dtkzs.await
import cn.privelix.dtkzs.launchMain
import com.android.internal.widget.IRemoteViewsFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

/**
 * The three widgets as Android runs them: Robolectric's AppWidgetManager is the launcher, taps go
 * through the PendingIntents the widgets carry, lists are served by DesktopWidgetListService, and
 * the app side plays Dart over cn.privelix.dtkzs/desktop_widgets.
 */
@RunWith(RobolectricTestRunner::class)
class DesktopWidgetsTest {
    private val channel = "cn.privelix.dtkzs/desktop_widgets"
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    // A fresh view per update, so lists get their remote adapter (the launcher's host view).
    private val launcher = shadowOf(manager).apply { setAlwaysRecreateViewsDuringUpdate(true) }
    /**
     * A getter, so each use reads localDateKey afresh; the snapshot dates and due dates below are
     * built from it.
     */
    private val today get() = localDateKey()

    /**
     * yyyy-MM-dd in the default time zone, shifted by whole days: day(-1) is yesterday and day(1)
     * tomorrow; Locale.US keeps the digits ASCII.
     */
    private fun day(offset: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time)

    /**
     * start and end count minutes from local midnight, and a lesson lasts 45 minutes unless end is
     * given: lesson("1", 0, 480) runs from 480 to 525, that is 08:00 to 08:45. section picks the
     * daypart row.
     */
    private fun lesson(id: String, section: Int, start: Int, end: Int = start + 45) =
        """{"id":"$id","group":"G$id","subject":"S$id","section":$section,"period":"$id","start":$start,"end":$end}"""

    /**
     * A null due date is written as JSON null, because the string template prints null for it.
     */
    private fun todo(id: String, due: String?, title: String = "T$id") =
        """{"id":"$id","title":"$title","due":${due?.let { "\"$it\"" }}}"""

    /**
     * extra is spliced in raw after vipExpiresAt, so it must end with a comma. expires defaults to
     * one hour ahead, in epoch milliseconds. The timetable holds a single day, today, with ink
     * 0xFF123456 written as a plain long.
     */
    private fun snapshot(
        lessons: List<String>,
        todos: List<String>,
        account: String = "a",
        expires: Long = System.currentTimeMillis() + 3_600_000,
        extra: String = "",
    ) = """{"version":1,"accountKey":"$account","vipExpiresAt":$expires,$extra
        "timetable":{"configured":true,"palette":{"ink":${0xFF123456}},
          "days":[{"date":"$today","lessons":[${lessons.joinToString()}]}]},
        "todo":{"items":[${todos.joinToString()}]}}"""

    /**
     * Returns the new widget id, which the other helpers take.
     */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int) = launcher.createWidget(provider, layout)

    private fun view(id: Int): View = launcher.getViewFor(id)

    /**
     * Idling runs the broadcasts and activity starts posted by the click, so the redraw is done
     * before the next read.
     */
    private fun tap(view: View?) {
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Visible texts of the views with [id] under this one. */
    private fun View.texts(id: Int): List<String> = when {
        // Hidden subtrees, whether GONE or INVISIBLE, add nothing; children are walked
        // depth-first, so texts come out in layout order.
        visibility != View.VISIBLE -> emptyList()
        this.id == id && this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts(id) }
        else -> emptyList()
    }

    /**
     * Finds the first descendant TextView whose text matches exactly. A leaf that does not match
     * throws on the ViewGroup cast, runCatching turns that into null for its parent, and
     * firstNotNullOf throws when no child matches.
     */
    private fun View.withText(text: String): TextView = (this as? TextView)?.takeIf { it.text.toString() == text }
        ?: (this as ViewGroup).let { group -> (0 until group.childCount).firstNotNullOf { runCatching { group.getChildAt(it).withText(text) }.getOrNull() } }

    /** The list item (widget_row) whose title reads [title]. */
    private fun View.item(title: String): View {
        var item: View = withText(title)
        // Climbs from the title to its enclosing widget_row, so the check, arrow and title found
        // afterwards belong to that row.
        while (item.id != R.id.widget_row) item = item.parent as View
        return item
    }

    /**
     * Serves a widget's list as the launcher does: binds DesktopWidgetListService with the list's
     * adapter intent and applies each row into the ListView, so fill-in taps reach its template.
     */
    private fun rows(widget: Int): List<View> {
        val list = view(widget).findViewById<ListView>(R.id.widget_todo_list)
        // The list has a RemoteViewsAdapter only because views are recreated on each update; its
        // intent is the one the widget set for the list.
        val intent = ReflectionHelpers.getField<RemoteViewsAdapter>(list, "mRemoteAdapter").remoteViewsServiceIntent
        // Android keeps a factory per intent in a static map, which the shared sandbox carries over
        // from earlier tests' applications; a fresh one reads this test's.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(RemoteViewsService::class.java, "sRemoteViewFactories").clear()
        // The service is built and created with that intent, and the binder from onBind is wrapped
        // locally as the factory interface.
        val service = Robolectric.buildService(DesktopWidgetListService::class.java, intent).create().get()
        val factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent))
        // onDataSetChanged must run before count, so the factory reads the snapshot stored at this
        // moment.
        factory.onDataSetChanged()
        // Each row's RemoteViews is inflated with the ListView as parent.
        val rows = (0 until factory.count).map { factory.getViewAt(it).apply(app, list) }
        // The adapter serves the rows already inflated, so clicks land on the very views returned,
        // and their fill-in intents join the list's template.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = rows[position]
        }
        // Laying the list out 600 x 4000 px makes it create and attach every row; these tests draw
        // at most 10.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 4000)
        return rows
    }

    /**
     * Each call binds a fresh factory, so the titles reflect the latest snapshot and taps.
     */
    private fun titles(widget: Int) = rows(widget).flatMap { it.texts(R.id.widget_row_title) }

    /** Opens the choice dialog of TodoFilterActivity from the started intent and picks [choice]. */
    private fun choose(choice: String): List<String> {
        // nextStartedActivity takes the intent the tap started; setup runs the activity through
        // create, start and resume, which opens the dialog.
        Robolectric.buildActivity(TodoFilterActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val items = dialog.items.map { it.toString() }
        // indexOf gives -1 for a choice that is not offered; the items are returned so tests can
        // check the offered list.
        dialog.clickOnItem(items.indexOf(choice))
        return items
    }

    /**
     * One widget of each kind is placed before the app starts, and a single sync redraws all
     * three.
     */
    @Test
    fun syncDrawsPlacedWidgets() {
        val timetable = place(TodayTimetableWidgetProvider::class.java, R.layout.desktop_schedule_widget)
        val todo = place(TeachingTodoWidgetProvider::class.java, R.layout.desktop_standalone_todo_widget)
        val planner = place(TeachingPlannerWidgetProvider::class.java, R.layout.desktop_combined_widget)
        val (_, dart) = launchMain()
        // This incomplete snapshot is refused with widget_sync_failed and draws nothing.
        assertEquals("widget_sync_failed", dart.call(channel, "sync", """{"version":1,"timetable":{}}""").await().errorCode)
        // The lessons are given in sections 2, 0 and 1; the drawing puts G1, G2 and G3 under the
        // three daypart labels in section order.
        val lessons = listOf(lesson("3", 2, 1140), lesson("1", 0, 480), lesson("2", 1, 840))
        val reply = dart.call(channel, "sync", snapshot(lessons, listOf(todo("1", today), todo("2", null)))).await()
        assertTrue(reply.done && reply.errorCode == null)
        assertEquals(listOf("上午", "下午", "晚上"), view(timetable).texts(R.id.planner_daypart))
        assertEquals(listOf("G1", "G2", "G3"), view(timetable).texts(R.id.planner_title_0))
        // The title takes the palette's ink colour as an ARGB int.
        assertEquals(0xFF123456.toInt(), view(timetable).findViewById<TextView>(R.id.widget_title).currentTextColor)
        assertEquals(listOf("T1", "T2"), titles(todo))
        assertEquals(listOf("G1", "G2", "G3"), view(planner).texts(R.id.planner_title_0))
        assertEquals(listOf("T1", "T2"), titles(planner))
        // An expired licence reads as no snapshot at all.
        dart.call(channel, "sync", snapshot(lessons, listOf(todo("1", today)), expires = System.currentTimeMillis())).await()
        // The timetable drops its lessons and shows the widget_lessons_empty text instead.
        assertEquals(emptyList<String>(), view(timetable).texts(R.id.planner_title_0))
        assertEquals(listOf("点击设置课表"), view(timetable).texts(R.id.widget_lessons_empty))
        assertEquals(emptyList<String>(), titles(todo))
    }

    /**
     * Counts are kept per provider, and the shadow host starts without pin support.
     */
    @Test
    fun statusCountsWidgetsAndPinAsksTheLauncher() {
        place(TodayTimetableWidgetProvider::class.java, R.layout.desktop_schedule_widget)
        place(TeachingTodoWidgetProvider::class.java, R.layout.desktop_standalone_todo_widget)
        place(TeachingTodoWidgetProvider::class.java, R.layout.desktop_standalone_todo_widget)
        val (_, dart) = launchMain()
        assertEquals(
            mapOf("pinSupported" to false, "timetableCount" to 1, "todoCount" to 2, "plannerCount" to 0),
            dart.call(channel, "status").await().value,
        )
        launcher.setRequestPinAppWidgetSupported(true)
        // Once support is on, pinning a timetable returns true and, as the later status shows,
        // adds a second timetable widget.
        assertEquals(true, dart.call(channel, "pin", mapOf("kind" to "timetable")).await().value)
        // Pinning the planner kind is refused with invalid_kind.
        assertEquals("invalid_kind", dart.call(channel, "pin", mapOf("kind" to "planner")).await().errorCode)
        assertEquals(2, (dart.call(channel, "status").await().value as Map<*, *>)["timetableCount"])
    }

    @Test
    fun todoActionsRedrawAtOnceAndQueueUntilAcknowledged() {
        val planner = place(TeachingPlannerWidgetProvider::class.java, R.layout.desktop_combined_widget)
        val (_, dart) = launchMain()
        val todos = listOf(todo("1", today), todo("2", null))
        dart.call(channel, "sync", snapshot(emptyList(), todos)).await()
        tap(rows(planner).first().item("T1").findViewById(R.id.widget_row_check))
        // The ticked mark is drawn at once, before Dart has synced anything.
        assertEquals(listOf("☑"), rows(planner).first().item("T1").texts(R.id.widget_row_check))
        // The arrow removes T1; this is queued as a delete after the complete.
        tap(rows(planner).first().item("T1").findViewById(R.id.widget_row_arrow))
        assertEquals(listOf("T2"), titles(planner))
        // The queue comes back per account as a JSON array string; each entry has an operation and
        // a commandId.
        val queued = JSONArray(dart.call(channel, "pendingTodoActions", mapOf("account" to "a")).await().value as String)
        assertEquals(listOf("complete", "delete"), (0 until 2).map { queued.getJSONObject(it).getString("operation") })
        assertEquals("[]", dart.call(channel, "pendingTodoActions", mapOf("account" to "b")).await().value)
        // A receipt for the completion only: the delete stays queued and stays applied.
        val first = queued.getJSONObject(0).getString("commandId")
        dart.call(channel, "sync", snapshot(emptyList(), todos, extra = """"todoActionReceipts":["$first"],""")).await()
        assertEquals(listOf("T2"), titles(planner))
        val second = queued.getJSONObject(1).getString("commandId")
        // This sync both drops T1 and acknowledges the delete, after which account a has nothing
        // pending.
        dart.call(channel, "sync", snapshot(emptyList(), todos.drop(1), extra = """"todoActionReceipts":["$second"],""")).await()
        assertEquals("[]", dart.call(channel, "pendingTodoActions", mapOf("account" to "a")).await().value)
    }

    @Test
    fun scopeButtonAndFilterChoiceSetTheDrawnTodos() {
        val timetable = place(TodayTimetableWidgetProvider::class.java, R.layout.desktop_schedule_widget)
        val planner = place(TeachingPlannerWidgetProvider::class.java, R.layout.desktop_combined_widget)
        val (_, dart) = launchMain()
        // T1 is overdue, T2 due today, T3 due tomorrow and T4 undated.
        val todos = listOf(todo("1", day(-1)), todo("2", today), todo("3", day(1)), todo("4", null))
        dart.call(channel, "sync", snapshot(emptyList(), todos)).await()
        assertEquals(listOf("T1", "T2", "T3", "T4"), titles(planner))
        // The schedule layout carries the all / through-today toggle.
        tap(view(timetable).findViewById(R.id.widget_schedule_todo_scope))
        // The toggle on the timetable widget changed the planner's list: the scope is shared, and
        // through-today drops only the future T3.
        assertEquals(listOf("T1", "T2", "T4"), titles(planner))
        tap(view(timetable).findViewById(R.id.widget_schedule_todo_scope))
        assertEquals(listOf("T1", "T2", "T3", "T4"), titles(planner))
        tap(view(planner).findViewById(R.id.widget_todo_filter))
        assertEquals(listOf("今天", "全部"), choose("今天"))
        // The today choice keeps only T2, and the filter button then shows that choice's label.
        assertEquals(listOf("T2"), titles(planner))
        assertEquals(listOf("今天"), view(planner).texts(R.id.widget_todo_filter))
        // The chosen scope outlives the next sync.
        dart.call(channel, "sync", snapshot(emptyList(), todos)).await()
        assertEquals(listOf("T2"), titles(planner))
    }

    @Test
    fun pagingMovesOneDaypartPerWidget() {
        val first = place(TodayTimetableWidgetProvider::class.java, R.layout.desktop_schedule_widget)
        val second = place(TodayTimetableWidgetProvider::class.java, R.layout.desktop_schedule_widget)
        val (_, dart) = launchMain()
        // Six section-0 lessons start at 480, 530, … 730, with one section-1 lesson, G9.
        val lessons = (0 until 6).map { lesson("$it", 0, 480 + it * 50) } + lesson("9", 1, 840)
        dart.call(channel, "sync", snapshot(lessons, emptyList())).await()
        // Rows of widget_planner_courses follow section order: index 0 is section 0 and index 1 is
        // section 1.
        fun row(widget: Int, index: Int) = view(widget).findViewById<ViewGroup>(R.id.widget_planner_courses).getChildAt(index)
        // The four title slots of the section-0 row, visible ones only.
        fun morning(widget: Int) = listOf(R.id.planner_title_0, R.id.planner_title_1, R.id.planner_title_2, R.id.planner_title_3)
            .flatMap { row(widget, 0).texts(it) }
        fun button(widget: Int, index: Int, id: Int) = row(widget, index).findViewById<View>(id)
        assertEquals(listOf("G0", "G1", "G2", "G3"), morning(first))
        // On the first page the previous button is disabled, and the one-lesson section 1 hides
        // its next button.
        assertFalse(button(first, 0, R.id.planner_previous).isEnabled)
        assertEquals(View.GONE, button(first, 1, R.id.planner_next).visibility)
        // Pages slide by one lesson over four slots, so six lessons give pages 0 to 2; the third
        // tap is clamped, and the last page shows G2 to G5.
        repeat(3) { tap(button(first, 0, R.id.planner_next)) }
        assertEquals(listOf("G2", "G3", "G4", "G5"), morning(first))
        assertFalse(button(first, 0, R.id.planner_next).isEnabled)
        // Paging is kept per widget id, so the second widget still shows page 0.
        assertEquals(listOf("G0", "G1", "G2", "G3"), morning(second))
        // Another account starts again at the first page.
        dart.call(channel, "sync", snapshot(lessons, emptyList(), account = "b")).await()
        assertEquals(listOf("G0", "G1", "G2", "G3"), morning(first))
    }

    @Test
    fun collapseButtonsAndSizeChoice() {
        val planner = place(TeachingPlannerWidgetProvider::class.java, R.layout.desktop_combined_widget)
        val todo = place(TeachingTodoWidgetProvider::class.java, R.layout.desktop_standalone_todo_widget)
        val (_, dart) = launchMain()
        val long = (10 until 22).map { todo("$it", today, title = "Grade the papers ".repeat(8) + it) }
        dart.call(channel, "sync", snapshot(listOf(lesson("1", 0, 480)), long)).await()
        // Collapsing courses hides the lessons frame and changes the button's label.
        tap(view(planner).findViewById(R.id.widget_courses_collapse))
        assertEquals(View.GONE, view(planner).findViewById<View>(R.id.widget_lessons_frame).visibility)
        assertEquals(listOf("展开"), view(planner).texts(R.id.widget_courses_collapse))
        tap(view(planner).findViewById(R.id.widget_todos_collapse))
        assertEquals(View.GONE, view(planner).findViewById<View>(R.id.widget_schedule_todo_frame).visibility)
        tap(view(planner).findViewById(R.id.widget_courses_collapse))
        assertEquals(View.VISIBLE, view(planner).findViewById<View>(R.id.widget_lessons_frame).visibility)
        // Long titles take a row each: the small window keeps 5, the large one 10.
        assertEquals(5, rows(todo).size)
        tap(view(todo).findViewById(R.id.widget_schedule_todo_scope))
        assertEquals(listOf("小窗口", "大窗口", "显示课表"), choose("大窗口"))
        // The large window keeps 10 of the 12 rows.
        assertEquals(10, rows(todo).size)
        // The button shows the chosen size followed by ▾.
        assertEquals(listOf("大窗口 ▾"), view(todo).texts(R.id.widget_schedule_todo_scope))
        tap(view(todo).findViewById(R.id.widget_schedule_todo_scope))
        choose("显示课表")
        assertEquals(listOf("G1"), view(todo).texts(R.id.planner_title_0))
    }

    /**
     * Taps start the app with the widget kind, which Dart reads through consumeAction.
     */
    @Test
    fun tapsOpenTheAppWithTheWidgetKind() {
        val timetable = place(TodayTimetableWidgetProvider::class.java, R.layout.desktop_schedule_widget)
        val todo = place(TeachingTodoWidgetProvider::class.java, R.layout.desktop_standalone_todo_widget)
        // A first app instance only syncs; its messenger is the second item of the pair.
        launchMain().second.call(channel, "sync", snapshot(listOf(lesson("1", 0, 480)), listOf(todo("1", today)))).await()
        tap(view(timetable).findViewById(R.id.widget_header))
        // The activity built from the started intent is a fresh app with its own messenger.
        val (controller, dart) = launchMain(shadowOf(app).nextStartedActivity)
        assertEquals(mapOf("kind" to "timetable"), dart.call(channel, "consumeAction").await().value)
        // Reading the action consumes it, so a second read gives null.
        assertNull(dart.call(channel, "consumeAction").await().value)
        // A todo row's title opens the app on its todos while it runs.
        tap(rows(todo).first().item("T1").findViewById(R.id.widget_row_title))
        // While the app runs, the intent arrives through newIntent; the app then calls
        // actionAvailable toward Dart, which dart.received records as channel and call pairs.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        assertTrue(dart.received.any { it.first == channel && it.second.method == "actionAvailable" })
        assertEquals(mapOf("kind" to "todo"), dart.call(channel, "consumeAction").await().value)
    }

    /**
     * While a widget exists it keeps an alarm for the next lesson boundary and a minute-tick
     * receiver; both are gone once it is deleted.
     */
    @Test
    fun clockRedrawsAtLessonBoundariesWhileWidgetsExist() {
        val zone = TimeZone.getDefault()
        try {
            // GMT makes localMinute and the midnight calendar below use the same clock.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"))
            val minute = localMinute()
            // An hour later (or earlier) the other lesson runs; the date stays.
            val shift = if (minute < 720) 60 else -60
            val id = place(TodayTimetableWidgetProvider::class.java, R.layout.desktop_schedule_widget)
            // A runs from five minutes before now to five after, floored at 0, and B is the same
            // window an hour away: at minute 600, A is 595–605 and B is 655–665.
            val lessons = listOf(lesson("A", 0, maxOf(minute - 5, 0), minute + 5), lesson("B", 0, minute + shift - 5, minute + shift + 5))
            launchMain().second.call(channel, "sync", snapshot(lessons, emptyList())).await()
            // The lesson running now is drawn in white.
            assertEquals(Color.WHITE, view(id).withText("GA").currentTextColor)
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            // Exactly one scheduled alarm carries a PendingIntent.
            val alarm = alarms.scheduledAlarms.single { it.operation != null }
            val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            // The alarm is due after now and no later than A's end, midnight plus (minute + 5)
            // minutes; at minute 600 that is 10:05 at most.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis() && alarm.triggerAtTime <= midnight.timeInMillis + (minute + 5) * 60_000L)
            assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_TIME_TICK) })
            // Moving the default zone by one hour puts local time inside B's window without
            // touching the clock; following the sign of shift keeps the same date.
            TimeZone.setDefault(TimeZone.getTimeZone(if (shift > 0) "GMT+01:00" else "GMT-01:00"))
            // Sending the alarm's PendingIntent fires it as the alarm would.
            alarm.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            // After the redraw, B is white and A no longer is.
            assertEquals(Color.WHITE, view(id).withText("GB").currentTextColor)
            assertTrue(view(id).withText("GA").currentTextColor != Color.WHITE)
            // The launcher removes the widget and tells its provider.
            ReflectionHelpers.getField<MutableMap<Int, Any>>(launcher, "widgetInfos").remove(id)
            // Once the widget is out of the host's map, an explicit DELETED broadcast tells its
            // provider.
            app.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .setClass(app, TodayTimetableWidgetProvider::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
            )
            shadowOf(Looper.getMainLooper()).idle()
            // With no widget left, the alarm is cancelled and the minute-tick receiver is
            // unregistered.
            assertEquals(0, alarms.scheduledAlarms.size)
            assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_TIME_TICK) })
        } finally {
            // The default time zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun dataFiltersByDaySectionAndDueDate() {
        // b is due tomorrow, a undated, c today and d yesterday; e is due today but completed.
        val items = listOf(todo("b", day(1)), todo("a", null), todo("c", today), todo("d", day(-1)), """{"id":"e","due":"$today","completed":true}""")
        fun data(kind: String, scope: String = "all", days: String = "[]", error: Boolean = false) = DesktopWidgetData(
            JSONObject("""{"planner":{"todoScope":"$scope"},"timetable":{"configured":true,"days":$days},"todo":{"error":$error,"items":[${items.joinToString()}]}}"""),
            kind,
        )
        fun ids(list: List<JSONObject>) = list.map { it.getString("id") }
        // Starts run from 500 to 1100, plus x at -1; z has no section.
        val lessons = listOf(lesson("x", 0, -1), lesson("y", 0, 600), """{"id":"z","start":500}""", lesson("w", 2, 1100), lesson("v", 1, 700))
        val timetable = data("timetable", days = """[{"date":"${day(-1)}","lessons":[${lesson("old", 0, 1)}]},{"date":"$today","lessons":[${lessons.joinToString()}]}]""")
        // Sorted by start from z at 500 to w at 1100, with x, whose start is -1, placed last.
        assertEquals(listOf("z", "y", "v", "w", "x"), ids(timetable.lessons))
        // section(0) keeps y and x in that same order.
        assertEquals(listOf("y", "x"), ids(timetable.section(0)))
        // A lesson without a section joins the evening.
        assertEquals(listOf("z", "w"), ids(timetable.section(2)))
        assertEquals(5, timetable.items(DesktopWidgetData.ALL_LESSONS).size)
        // Every section has a lesson, so no daypart is reported empty.
        assertEquals("", timetable.emptyDayparts)
        val stale = data("timetable", days = """[{"date":"${day(-1)}","lessons":[${lesson("old", 1, 1)}]}]""")
        // Only yesterday is listed, so the data is stale and today has no lessons.
        assertTrue(stale.stale && stale.lessons.isEmpty())
        val dayparts = data("timetable", days = """[{"date":"$today","lessons":[${lesson("p", 0, 1)}, ${lesson("q", 2, 1)}]}]""")
        // With only sections 0 and 2 present, the text names just the missing section 1, whose
        // label is the second one drawn in syncDrawsPlacedWidgets.
        assertEquals("下午无课", dayparts.emptyDayparts)
        // Due dates: undated last; through today keeps overdue and undated; today keeps today only.
        assertEquals(listOf("d", "c", "e", "b", "a"), ids(data("todo").plannerTodos))
        assertEquals(listOf("d", "c", "a"), ids(data("todo").items(0)))
        // throughToday drops b but keeps the completed e.
        assertEquals(listOf("d", "c", "e", "a"), ids(data("todo", "throughToday").plannerTodos))
        assertEquals(listOf("c", "e"), ids(data("todo", "today").plannerTodos))
        assertTrue(data("todo", error = true).plannerTodos.isEmpty())
    }

    @Test
    fun pagingStaysInBounds() {
        // Four slots sliding by one lesson give n − 3 pages, with at least 1: 5 lessons make 2
        // pages and 6 make 3.
        assertEquals(listOf(1, 1, 1, 2, 3), listOf(0, 3, 4, 5, 6).map(PlannerPaging::pageCount))
        val lessons = (0 until 6).map { JSONObject().put("id", it) }
        // Page 9 clamps to the last page, 2, which shows ids 2 to 5; page -1 clamps to 0.
        assertEquals(listOf(2, 3, 4, 5), PlannerPaging.lessons(lessons, 9).map { it.getInt("id") })
        assertEquals(listOf(0, 1, 2, 3), PlannerPaging.lessons(lessons, -1).map { it.getInt("id") })
        // Stores a snapshot of six section-0 lessons where PlannerPaging reads it; commit writes
        // synchronously.
        app.getSharedPreferences(DesktopWidgetBridge.PREFERENCES, Context.MODE_PRIVATE).edit().putString(
            DesktopWidgetBridge.SNAPSHOT,
            snapshot(lessons.indices.map { lesson("$it", 0, 480 + it) }, emptyList()),
        ).commit()
        // Builds widget 7's paging intent with the section, account, date and target page.
        fun press(section: Int, page: Int, account: String = "a", date: String = today) = PlannerPaging.apply(
            app,
            7,
            Intent().putExtra("courseSection", section).putExtra("account", account).putExtra("date", date).putExtra("page", page),
        )
        press(0, 9)
        // The stored page 9 reads back clamped to 2 for six lessons.
        assertEquals(2, PlannerPaging.page(app, 7, 0, "a", today, 6))
        // The stored page is clamped again when the daypart shrinks, and belongs to one account and day.
        assertEquals(1, PlannerPaging.page(app, 7, 0, "a", today, 5))
        assertEquals(0, PlannerPaging.page(app, 7, 0, "b", today, 6))
        assertEquals(0, PlannerPaging.page(app, 7, 0, "a", day(1), 6))
        // Presses for another account, another date or section 3 leave the stored page for a,
        // today and section 0 at 2.
        press(0, 1, account = "b")
        press(0, 1, date = day(-1))
        press(3, 1)
        assertEquals(2, PlannerPaging.page(app, 7, 0, "a", today, 6))
        // Widget 8 has no stored page, so it reads 0.
        assertEquals(0, PlannerPaging.page(app, 8, 0, "a", today, 6))
    }

    @Test
    fun todoActionsRejectWhatTheSnapshotDoesNotHold() {
        WidgetTodoActions.sync(app, JSONObject(snapshot(emptyList(), listOf(todo("1", today)))))
        assertFalse(WidgetTodoActions.apply(app, "", "1", "complete", true))
        assertFalse(WidgetTodoActions.apply(app, "b", "1", "complete", true))
        assertFalse(WidgetTodoActions.apply(app, "a", "1", "archive", true))
        assertFalse(WidgetTodoActions.apply(app, "a", "9", "delete", true))
        // week is not a scope, and b is not the snapshot's account.
        assertFalse(WidgetTodoActions.setScope(app, "a", "week"))
        assertFalse(WidgetTodoActions.setScope(app, "b", "today"))
        // Rejected calls queue nothing.
        assertEquals("[]", WidgetTodoActions.pending(app, "a"))
        assertTrue(WidgetTodoActions.apply(app, "a", "1", "complete", true))
        val command = JSONArray(WidgetTodoActions.pending(app, "a")).getJSONObject(0).getString("commandId")
        // A receipt under another account acknowledges nothing.
        WidgetTodoActions.sync(app, JSONObject(snapshot(emptyList(), listOf(todo("1", today)), account = "b", extra = """"todoActionReceipts":["$command"],""")))
        // One command is still pending for a.
        assertEquals(1, JSONArray(WidgetTodoActions.pending(app, "a")).length())
        // An expired snapshot reads as none, so nothing can be queued against it.
        WidgetTodoActions.sync(app, JSONObject(snapshot(emptyList(), listOf(todo("1", today)), expires = 1)))
        // expires = 1 is one millisecond after the epoch, long past.
        assertFalse(WidgetTodoActions.apply(app, "a", "1", "delete", true))
    }
}
