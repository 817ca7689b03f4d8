/*
 * Polls every configured binding every 5 seconds on a scheduled thread pool and passes each item
 * that ClassroomMessages.incoming returns to dispatch. sync() compares the config's JSON text with
 * the last one loaded. It rebuilds the schedule only when that text changed or nothing is running.
 * stop() cancels the tasks, shuts the pool down and forgets the fingerprint. Both methods are
 * synchronized on the object, so a rebuild and a stop cannot interleave.
 */
package cn.privelix.dtkzs.messaging

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build

import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject

object ClassroomMessagePolling {
    private var executor: ScheduledExecutorService? = null
    private var scheduled: List<ScheduledFuture<*>> = emptyList()
    /**
     * Holds the JSON text of the config the running tasks were built from; it is empty when
     * nothing is scheduled.
     */
    private var loaded = ""

    fun removeLegacyNotification(context: Context) {
        // Removes the old service notification, its channel (API 26+ only) and the named service.
        context.getSystemService(NotificationManager::class.java)
            .cancel(ClassroomMessages.SERVICE_ID)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)
                .deleteNotificationChannel(ClassroomMessages.CONNECTION)
        }
        context.stopService(
            Intent().setClassName(
                context.packageName,
                "cn.privelix.dtkzs.messaging.ClassroomMessageService",
            ),
        )
    }

    @Synchronized
    fun sync(context: Context, cfg: JSONObject) {
        removeLegacyNotification(context)
        if (!ClassroomMessages.enabled(cfg)) {
            stop()
            return
        }
        val fingerprint = cfg.toString()
        // A repeated sync with identical JSON text keeps the running tasks instead of restarting
        // them.
        if (fingerprint == loaded && executor != null) {
            return
        }
        stop()
        loaded = fingerprint
        val app = context.applicationContext
        // Three threads serve all bindings; each task still waits 5 s after its own previous run
        // finishes before it runs again.
        val pool = Executors.newScheduledThreadPool(3)
        executor = pool
        val bindings = cfg.getJSONArray("bindings")
        val futures = ArrayList<ScheduledFuture<*>>(bindings.length())
        for (index in 0 until bindings.length()) {
            val binding = bindings.getJSONObject(index)
            futures += pool.scheduleWithFixedDelay({
                // The try keeps the task alive, since scheduleWithFixedDelay suppresses all later
                // runs once a run throws.
                try {
                    // Each tick compares the stored config with the one this task was built from,
                    // so tasks from an outdated config stop fetching even before stop() runs.
                    if (ClassroomMessages.enabled(cfg) &&
                        ClassroomMessages.config(app).toString() == cfg.toString()
                    ) {
                            ClassroomMessages.incoming(
                                app,
                                cfg,
                                binding,
                                ClassroomMessages.fetch(cfg, binding),
                            ).forEach { ClassroomMessages.dispatch(app, it) }
                    }
                } catch (_: Exception) {
                    // Next tick retries.
                }
            }, 0, 5, TimeUnit.SECONDS)
        }
        scheduled = futures
    }

    @Synchronized
    fun stop() {
        // cancel(true) interrupts runs in progress, and shutdownNow also interrupts the pool's
        // workers.
        scheduled.forEach { it.cancel(true) }
        scheduled = emptyList()
        executor?.shutdownNow()
        executor = null
        // Clearing the fingerprint makes the next sync rebuild even if it gets the same config.
        loaded = ""
    }
}
