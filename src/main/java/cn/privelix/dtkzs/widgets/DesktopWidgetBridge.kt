/*
 * Connects the Flutter side to the home-screen widgets over one MethodChannel. A "sync" call's
 * snapshot JSON is validated on a single background thread and passed to WidgetTodoActions.sync.
 * The widgets are then redrawn on the main thread through DesktopWidgetRenderer.updateAll. The
 * companion read gives renderers the stored snapshot, or an empty object when it is missing,
 * unparsable or past its vipExpiresAt. Widget taps arrive as an EXTRA_KIND extra: onNewIntent
 * tells Dart "actionAvailable", and Dart calls "consumeAction" to read and clear it, which needs
 * attach to have run first.
 */
package cn.privelix.dtkzs.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import org.json.JSONObject

class DesktopWidgetBridge(private val activity: Activity) {
    companion object {
        const val PREFERENCES = "desktop_widget_snapshot_v1"
        const val SNAPSHOT = "snapshot"
        const val EXTRA_KIND = "cn.privelix.dtkzs.widget.KIND"
        /**
         * One shared thread runs snapshot work, so concurrent sync calls are processed one at a
         * time in arrival order.
         */
        private val worker = Executors.newSingleThreadExecutor()
        /**
         * Channel results and widget updates are posted here, so they run on the main looper.
         */
        private val main = Handler(Looper.getMainLooper())

        /**
         * Any parse or storage failure yields an empty object. A missing vipExpiresAt reads as 0,
         * which is never in the future, so that snapshot is also replaced by an empty object.
         */
        fun read(context: Context): JSONObject {
            return try {
                val body = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(SNAPSHOT, "{}") ?: "{}"
                JSONObject(body).takeIf {
                    it.optLong("vipExpiresAt") > System.currentTimeMillis()
                } ?: JSONObject()
            } catch (error: Exception) {
                JSONObject()
            }
        }

        fun component(context: Context, kind: String): ComponentName {
            return ComponentName(
                context,
                when (kind) {
                    "todo" -> TeachingTodoWidgetProvider::class.java
                    "planner" -> TeachingPlannerWidgetProvider::class.java
                    else -> TodayTimetableWidgetProvider::class.java
                },
            )
        }
    }

    /**
     * Stays null until attach runs, so onNewIntent sends nothing before then.
     */
    private var channel: MethodChannel? = null

    fun attach(messenger: BinaryMessenger) {
        channel = MethodChannel(
            messenger,
            "cn.privelix.dtkzs/desktop_widgets",
        ).also { bridge ->
            bridge.setMethodCallHandler { call, result ->
                when (call.method) {
                    "status" -> {
                        // Counts placed widgets per provider; pinSupported is false below API 26,
                        // where pinning does not exist.
                        val manager = AppWidgetManager.getInstance(activity)
                        result.success(
                            mapOf(
                                "pinSupported" to (
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                        manager.isRequestPinAppWidgetSupported
                                    ),
                                "timetableCount" to manager.getAppWidgetIds(
                                    component(activity, "timetable"),
                                ).size,
                                "todoCount" to manager.getAppWidgetIds(
                                    component(activity, "todo"),
                                ).size,
                                "plannerCount" to manager.getAppWidgetIds(
                                    component(activity, "planner"),
                                ).size,
                            ),
                        )
                    }

                    "pendingTodoActions" -> {
                        result.success(
                            WidgetTodoActions.pending(
                                activity,
                                call.argument<String>("account") ?: "",
                            ),
                        )
                    }

                    "pin" -> {
                        val kind = call.argument<String>("kind")
                        if (kind !in setOf("timetable", "todo")) {
                            result.error("invalid_kind", "Unknown widget kind", null)
                            return@setMethodCallHandler
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            result.success(false)
                            return@setMethodCallHandler
                        }
                        val manager = AppWidgetManager.getInstance(activity)
                        try {
                            // Answers false when the launcher does not support pinning, otherwise
                            // whatever requestPinAppWidget returns.
                            result.success(
                                manager.isRequestPinAppWidgetSupported &&
                                    manager.requestPinAppWidget(
                                        component(activity, kind!!),
                                        null,
                                        null,
                                    ),
                            )
                        } catch (error: Exception) {
                            result.error("widget_pin_failed", error.message, null)
                        }
                    }

                    "sync" -> {
                        // The snapshot must arrive as a raw JSON string; any other argument type
                        // is rejected before any work is queued.
                        val snapshot = call.arguments as? String
                        if (snapshot == null) {
                            result.error("invalid_snapshot", "Missing widget snapshot", null)
                            return@setMethodCallHandler
                        }
                        worker.execute {
                            try {
                                val value = JSONObject(snapshot)
                                require(value.optInt("version") == 1)
                                require(value.optJSONObject("timetable") != null)
                                require(value.optJSONObject("todo") != null)
                                WidgetTodoActions.sync(activity, value)
                                // Redrawing is posted to the main thread. A failure there reports
                                // widget_refresh_failed, so Dart can tell a bad snapshot from a
                                // failed redraw.
                                main.post {
                                    try {
                                        DesktopWidgetRenderer.updateAll(activity)
                                        result.success(null)
                                    } catch (error: Exception) {
                                        result.error(
                                            "widget_refresh_failed",
                                            error.message,
                                            null,
                                        )
                                    }
                                }
                            } catch (error: Exception) {
                                // Both outcomes post to the main thread, so the result is answered
                                // once, on that thread, whichever path is taken.
                                main.post {
                                    result.error(
                                        "widget_sync_failed",
                                        error.message,
                                        null,
                                    )
                                }
                            }
                        }
                    }

                    "consumeAction" -> {
                        val intent = activity.intent
                        val kind = intent?.getStringExtra(EXTRA_KIND)
                        intent?.removeExtra(EXTRA_KIND)
                        result.success(
                            kind.takeIf { it == "timetable" || it == "todo" }?.let {
                                mapOf("kind" to it)
                            },
                        )
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Only signals Dart; the kind itself is fetched later through consumeAction from the
     * activity's intent.
     */
    fun onNewIntent(intent: Intent) {
        if (intent.hasExtra(EXTRA_KIND)) {
            channel?.invokeMethod("actionAvailable", null)
        }
    }
}
