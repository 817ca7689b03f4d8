package cn.privelix.dtkzs.messaging

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import cn.privelix.dtkzs.MainActivity

import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ClassroomMessages {
    const val CHANNEL = "classroom_student_messages"
    const val CONNECTION = "classroom_message_connection"
    const val EXTRA = "classroom_message_action"
    const val OPEN = "cn.privelix.dtkzs.OPEN_CLASSROOM_MESSAGES"

    const val PREFS = "classroom_message_alerts_v1"
    const val SERVICE_ID = 22010

    /**
     * Read inside dispatch's main-thread block; if foreground is false or channel is null, every
     * event becomes a system notification.
     */
    @Volatile var foreground = false
    @Volatile var channel: MethodChannel? = null
    /**
     * dispatch posts its work here so the MethodChannel is invoked on the main thread, which
     * Flutter platform channels require.
     */
    private val main = Handler(Looper.getMainLooper())

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key gives "{}", and malformed JSON gives an empty object, so callers then see a
     * blank account instead of an exception.
     */
    fun config(context: Context): JSONObject = try {
        JSONObject(prefs(context).getString("config", "{}")!!)
    } catch (e: Exception) {
        JSONObject()
    }

    /**
     * All three conditions must hold: a non-blank account, a vipExpiresAt later than the current
     * epoch milliseconds, and at least one binding. For example, vipExpiresAt 0 or an empty
     * bindings array gives false.
     */
    fun enabled(config: JSONObject): Boolean =
        config.optString("account").isNotBlank() &&
            config.optLong("vipExpiresAt") > System.currentTimeMillis() &&
            (config.optJSONArray("bindings")?.length() ?: 0) > 0

    /**
     * Shares the object lock with incoming, so a config change cannot interleave with the config
     * comparison and seen-set write there.
     */
    @Synchronized
    fun sync(context: Context, next: JSONObject) {
        // When the account changes, the previous account's classroom notifications are removed
        // before the new config is stored.
        if (config(context).optString("account") != next.optString("account")) clearNotifications(context)
        // commit writes synchronously; check throws IllegalStateException if the write fails.
        check(prefs(context).edit().putString("config", next.toString()).commit())
    }

    /**
     * Matches only tags with the "classroom:" prefix that notify gives its notifications.
     */
    fun clearNotifications(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications
            .filter { it.tag?.startsWith("classroom:") == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Notification channels exist only from Android O; buildNotification calls this each time so
     * the channel is present before use.
     */
    fun channels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "教室同学发来的消息，支持横幅和锁屏提醒"
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    /**
     * The account, class id and message id field are joined with "/" and encoded as one URI
     * segment. Because the Intent data differs per message, each message gets its own
     * PendingIntent even though the request code is always 0, and FLAG_UPDATE_CURRENT cannot
     * overwrite another message's extra.
     */
    fun notificationIntent(context: Context, event: JSONObject): PendingIntent {
        val destination = listOf(
            event.optString("account"),
            event.optString("classId"),
            event.optString(""),
        ).joinToString("/")
        val intent = Intent(context, MainActivity::class.java)
            .setAction(OPEN)
            .setData(Uri.parse("dtkzs-message://open/" + Uri.encode(destination)))
            .putExtra(EXTRA, event.toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun buildNotification(context: Context, event: JSONObject): Notification {
        channels(context)
        val text = event.optString("text")
        // Shown on a locked screen instead of the message content
        val publicVersion = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("智阅答题卡助手")
            .setContentText("收到新的教室消息")
            .build()
        // Priority and DEFAULT_ALL govern heads-up and sound before Android O, where channel
        // importance does not apply; auto-cancel removes the notification when it is tapped.
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(event.optString("className"))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setContentIntent(notificationIntent(context, event))
            .setAutoCancel(true)
            .build()
    }

    fun notify(context: Context, event: JSONObject) {
        // Events for an account other than the stored one are dropped, as are all events on
        // Android 13+ when POST_NOTIFICATIONS is not granted, with no error raised.
        if (event.optString("account") != config(context).optString("account")) return
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // The tag is unique per account, class and message while the id stays 1, so each message
        // gets its own notification, and the same message posted again replaces its earlier one.
        val tag = "classroom:${event.optString("account")}:${event.optString("classId")}:" +
            event.optString("")
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.notify(tag, 1, buildNotification(context, event))
    }

    fun dispatch(context: Context, event: JSONObject): Boolean {
        // The returned Boolean only says whether the block was queued, not whether the event was
        // shown.
        return main.post {
            val account = event.optString("account")
            // The account is checked again when the block runs, because the config may change
            // while the block waits in the queue.
            if (account != config(context).optString("account")) return@post
            val method = channel
            if (!foreground || method == null) {
                notify(context, event)
                return@post
            }
            // Falls back to a system notification unless the Flutter side confirms it handled the message
            method.invokeMethod(
                "message",
                event.toString(),
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // Only a Boolean true counts as handled; null, false or any other value
                        // leads to a system notification.
                        if (result != true) notify(context, event)
                    }

                    override fun error(
                        code: String,
                        message: String?,
                        details: Any?,
                    ) = notify(context, event)

                    override fun notImplemented() = notify(context, event)
                },
            )
        }
    }

    @Synchronized
    @Throws(JSONException::class)
    fun incoming(
        context: Context,
        cfg: JSONObject,
        binding: JSONObject,
        response: JSONObject,
    ): List<JSONObject> {
        // Results fetched under a config that is no longer stored are discarded. The comparison
        // uses string equality of the JSON, so key order matters.
        if (config(context).toString() != cfg.toString()) return emptyList()
        // A response for another class or device throws IllegalArgumentException rather than
        // mixing seen sets.
        require(
            response.optString("classId") == binding.optString("classId") &&
                response.optString("deviceId") == binding.optString("deviceId"),
        )
        // One seen set per account, device and class, for example "seen:alice:dev1:c7".
        val key = "seen:${cfg.optString("account")}:" +
            "${binding.optString("deviceId")}:${binding.optString("classId")}"
        val seen = prefs(context).getStringSet(key, null)
        val messages = response.optJSONArray("studentMessages") ?: JSONArray()
        // Collects every non-blank id in the response, including teacher and already-read
        // messages, so they are all recorded as seen.
        val returnedIds = (0 until messages.length()).mapNotNull { index ->
            messages.optJSONObject(index)?.optString("")?.takeIf(String::isNotBlank)
        }.toSet()
        // Nothing is reported until a seen set exists, so the first sync only records the current messages
        val notifications = (0 until messages.length()).mapNotNull { index ->
            val item = messages.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("")
            // An event is made only for an unseen, non-blank id from a student whose readAt is
            // null or absent.
            if (
                seen == null || id.isBlank() || id in seen ||
                item.optBoolean("fromTeacher") || !item.isNull("readAt")
            ) return@mapNotNull null
            JSONObject()
                .put("account", cfg.optString("account"))
                .put("classId", binding.optString("classId"))
                .put("className", binding.optString("className"))
                .put("", id)
                .put("text", item.optString("text").take(400))
        }
        // Stores the union of the old set and this response's ids, capped at 4,000 entries. If the
        // commit fails, check throws and no events are returned.
        check(
            prefs(context)
                .edit()
                .putStringSet(key, ((seen ?: emptySet()) + returnedIds).toList().takeLast(4_000).toSet())
                .commit(),
        )
        return notifications
    }

    @Throws(IOException::class, JSONException::class)
    fun fetch(
        cfg: JSONObject,
        binding: JSONObject,
    ): JSONObject {
        val endpoint = binding.getString("endpoint")
        val relay = endpoint.startsWith("cloud://")
        val url = URL(
            if (relay) {
                "${cfg.getString("baseUrl").trimEnd(*charArrayOf())}/classroom/relay/" +
                    endpoint.removePrefix("cloud://")
            } else {
                "${endpoint.trimEnd(*charArrayOf())}/api/state"
            },
        )
        // Rejects any URL scheme other than http or https before a connection is opened.
        require(url.protocol == "https" || url.protocol == "http")
        val connection = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            connection.connectTimeout = 6_000
            // Relay requests get a longer read timeout than direct ones: 25 s against 8 s.
            connection.readTimeout = if (relay) 25_000 else 8_000
            // Redirects are not followed, so a 3xx response fails the 2xx check below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            // The relay is authorised with the config token, while the binding token goes inside
            // the relay body; a direct request sends the binding token here.
            connection.setRequestProperty(
                "Authorization",
                "Bearer ${
                    if (relay) {
                        cfg.getString("token")
                    } else {
                        binding.getString("token")
                    }
                }",
            )
            if (!relay) {
                connection.setRequestProperty("X-Class-Id", binding.getString("classId"))
            } else {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val request = JSONObject()
                    .put("method", "GET")
                    .put("path", "/api/state")
                    .put("query", JSONObject())
                    .put("body", JSONObject.NULL)
                    .put("token", binding.getString("token"))
                    .put("classId", binding.getString("classId"))
                connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }
            }
            // A status outside 200–299 throws IllegalArgumentException.
            require(connection.responseCode in 200..299)
            // Response body is capped at 1 MiB
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before each write. For example, 1,045,000 bytes already held plus a
                    // read of 8,192 exceeds 1,048,576 and throws.
                    require(output.size() + read <= 1_048_576)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }.toString(Charsets.UTF_8)
            val json = JSONObject(body)
            if (!relay) return json
            // The relay wraps the inner reply: code must be "0", data.status must be 2xx, and
            // data.body holds the inner JSON as a string.
            require(json.optString("code") == "0")
            val data = json.getJSONObject("data")
            require(data.getInt("status") in 200..299)
            return JSONObject(data.getString("body"))
        } finally {
            // Runs on every path, including the require failures above.
            connection.disconnect()
        }
    }
}
