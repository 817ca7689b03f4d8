/*
 * Exposes a MethodChannel that Flutter uses to ask about notification permission, push the alert
 * configuration and pick up an action left on the activity's intent. attach() must run first. It
 * removes the legacy service notification, installs the handler and publishes the channel in
 * ClassroomMessages.channel, where onNewIntent finds it. resumed() records the foreground state in
 * ClassroomMessages. detach() stops polling and clears both that flag and the shared channel.
 */
package cn.privelix.dtkzs.messaging

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

/** Bridges classroom message alerts between Flutter and the native side. */
class ClassroomMessageBridge(private val activity: Activity) {
    fun attach(messenger: BinaryMessenger) {
        ClassroomMessagePolling.removeLegacyNotification(activity)
        val channel = MethodChannel(messenger, "cn.privelix.dtkzs/classroom_messages")
        // If a branch throws an Exception, Flutter gets message_alerts_failed with a fixed message
        // and no details.
        channel.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "permission" -> {
                        ClassroomMessages.channels(activity)
                        // On API 33+ the prompt appears only while the stored "asked" flag is
                        // false; the flag is saved before the request, so later calls only report
                        // the current state.
                        if (Build.VERSION.SDK_INT >= 33 &&
                            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED &&
                            !ClassroomMessages.prefs(activity).getBoolean("asked", false)
                        ) {
                            ClassroomMessages.prefs(activity).edit().putBoolean("asked", true).apply()
                            activity.requestPermissions(
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                REQUEST_CODE,
                            )
                        }
                        // This reports whether notifications are enabled right now; the dialog's
                        // answer comes later, so the call that shows the prompt can still return
                        // false.
                        result.success(
                            activity.getSystemService(NotificationManager::class.java)
                                .areNotificationsEnabled(),
                        )
                    }
                    "sync" -> {
                        // The arguments must be a JSON object string; anything else throws and is
                        // reported as message_alerts_failed.
                        val config = JSONObject(call.arguments as String)
                        ClassroomMessages.sync(activity, config)
                        ClassroomMessagePolling.sync(activity, config)
                        result.success(null)
                    }
                    "consumeAction" -> {
                        // The extra is read and then removed, so Flutter gets the same action only
                        // once.
                        val action = activity.intent
                            ?.getStringExtra(ClassroomMessages.EXTRA)
                        activity.intent?.removeExtra(ClassroomMessages.EXTRA)
                        result.success(action)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error(
                    "message_alerts_failed",
                    "教室消息提醒暂时不可用",
                    null,
                )
            }
        }
        // The channel is stored globally so that onNewIntent can signal Flutter after attach.
        ClassroomMessages.channel = channel
    }

    fun onNewIntent(intent: Intent) {
        // This only signals that an action exists; Flutter then calls consumeAction, which reads
        // activity.intent.
        if (intent.hasExtra(ClassroomMessages.EXTRA)) {
            ClassroomMessages.channel?.invokeMethod("actionAvailable", null)
        }
    }

    fun resumed(active: Boolean) { ClassroomMessages.foreground = active }

    fun detach() {
        ClassroomMessagePolling.stop()
        ClassroomMessages.foreground = false
        // The handler is unregistered before the shared reference is dropped, so no later calls
        // reach this activity.
        ClassroomMessages.channel?.setMethodCallHandler(null)
        ClassroomMessages.channel = null
    }

    companion object {
        private const val REQUEST_CODE = 22011
    }
}
