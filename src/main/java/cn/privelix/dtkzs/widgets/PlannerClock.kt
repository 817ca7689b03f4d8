/*
 * Keeps the widgets redrawn when the current day's running lessons change. refresh runs before
 * every full redraw. While any widget exists, it keeps a minute-tick and screen-on receiver
 * registered on the application context and arms two alarms for the next lesson start, lesson end
 * or midnight; with no widgets it tears all of this down. Because each redraw calls refresh again,
 * every alarm schedules the next one.
 */
package cn.privelix.dtkzs.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

internal object PlannerClock {
    const val BOUNDARY = "cn.privelix.dtkzs.PLANNER_BOUNDARY"
    /**
     * Holds the context the receiver is registered on, or null when the receiver is not
     * registered.
     */
    private var registered: Context? = null
    private var exactListener: AlarmManager.OnAlarmListener? = null
    /**
     * Holds the date plus active lesson ids as of the last refresh; minuteReceiver compares
     * against it.
     */
    private var lastState = ""

    @Synchronized
    fun refresh(context: Context) {
        val appContext = context.applicationContext
        // A receiver left on a different context is removed first, and the exception thrown when
        // it is already gone is ignored.
        registered?.takeIf { it !== appContext }?.let { old ->
            try {
                old.unregisterReceiver(minuteReceiver)
            } catch (_: IllegalArgumentException) {
            }
            registered = null
        }
        val manager = AppWidgetManager.getInstance(appContext)
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val active = listOf(
            "timetable",
            "todo",
            "planner"
        ).any { kind ->
            manager.getAppWidgetIds(DesktopWidgetBridge.component(appContext, kind)).isNotEmpty()
        }
        // With no widget placed, both alarms are cancelled and the receiver is dropped, so nothing
        // wakes the app.
        if (!active) {
            alarmManager.cancel(alarmIntent(appContext))
            exactListener?.let(alarmManager::cancel)
            exactListener = null
            try {
                registered?.unregisterReceiver(minuteReceiver)
            } catch (_: IllegalArgumentException) {
            }
            registered = null
            return
        }

        if (registered == null) {
            val filter = IntentFilter(Intent.ACTION_TIME_TICK).apply {
                addAction(Intent.ACTION_SCREEN_ON)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(minuteReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                appContext.registerReceiver(minuteReceiver, filter)
            }
            registered = appContext
        }

        val snapshot = DesktopWidgetBridge.read(appContext)
        val now = System.currentTimeMillis()
        // Recorded before scheduling, so the next tick redraws only once the date or the active
        // lessons differ from this moment.
        lastState = state(snapshot, now)
        val boundary = nextBoundary(snapshot, now)
        exactListener?.let(alarmManager::cancel)
        // The listener redraws on the main thread, and updateAll calls refresh, which arms the
        // following boundary.
        val listener = AlarmManager.OnAlarmListener { DesktopWidgetRenderer.updateAll(appContext) }
        exactListener = listener
        // Exact alarms may be denied; the broadcast alarm below still covers the boundary.
        try {
            alarmManager.setExact(
                AlarmManager.RTC,
                boundary,
                "planner-course-boundary",
                listener,
                Handler(Looper.getMainLooper())
            )
        } catch (_: SecurityException) {
            exactListener = null
        }
        // The same PendingIntent is used each time, so this replaces any earlier broadcast alarm
        // instead of adding a second one.
        alarmManager.set(AlarmManager.RTC, boundary, alarmIntent(appContext))
    }

    // Earliest upcoming lesson start or end today, otherwise the next midnight.
    internal fun nextBoundary(snapshot: JSONObject, now: Long): Long {
        // The snapshot is read as a timetable for this date string, and tomorrow's local midnight
        // is always a candidate boundary.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))
        val tomorrow = Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val boundaries = DesktopWidgetData(snapshot, "timetable", today)
            .lessons
            .flatMap { lesson ->
                listOf("start", "end").mapNotNull { field ->
                    val minute = lesson.optInt(field, -1)
                    // Start and end are minutes after midnight; a missing field reads as -1 and is
                    // skipped, and 1440 sets hour 24, which the lenient Calendar rolls to
                    // midnight.
                    if (minute !in 0..1440) return@mapNotNull null
                    Calendar.getInstance().apply {
                        timeInMillis = now
                        set(Calendar.HOUR_OF_DAY, minute / 60)
                        set(Calendar.MINUTE, minute % 60)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis.takeIf { it > now }
                }
            }
        // Times at or before now are dropped, and tomorrow keeps the list non-empty; at 09:00,
        // with lessons ending at 580 and starting at 600, this returns 09:40.
        return (boundaries + tomorrow).minOrNull()!!
    }

    private fun state(snapshot: JSONObject, now: Long): String {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))
        val calendar = Calendar.getInstance().apply { timeInMillis = now }
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        val active = DesktopWidgetData(snapshot, "timetable", today)
            .lessons
            .filter { lessonIsActive(it, minute) }
        // The string changes when the date rolls over or a lesson joins or leaves the active set.
        return today + active.joinToString { it.optString("id") }
    }

    /**
     * Request code 0 and a fixed action make every call match, so cancel and set always act on the
     * same alarm.
     */
    private fun alarmIntent(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, DesktopWidgetClockReceiver::class.java).setAction(BOUNDARY),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private val minuteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val snapshot = DesktopWidgetBridge.read(context)
            val state = state(snapshot, System.currentTimeMillis())
            // Screen-on always redraws, while ticks redraw only when the state differs, so most
            // minutes do no widget work.
            if (intent.action == Intent.ACTION_SCREEN_ON || state != lastState) {
                DesktopWidgetRenderer.updateAll(context)
            }
        }
    }
}
