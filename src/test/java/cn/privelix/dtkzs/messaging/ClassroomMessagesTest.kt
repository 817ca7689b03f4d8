package cn.privelix.dtkzs.messaging

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import cn.privelix.dtkzs.MainActivity
import cn.privelix.dtkzs.await
import cn.privelix.dtkzs.launchMain
import cn.privelix.dtkzs.stubs.ClassroomServer
import cn.privelix.dtkzs.waitFor
import io.flutter.embedding.engine.dart.DartMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Classroom message alerts, polled from two stand-in class devices: one direct, one through the relay. */
@RunWith(RobolectricTestRunner::class)
class ClassroomMessagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * Both servers start with each test instance; config reads their ports to build the direct
     * endpoint and the relay base URL.
     */
    private val direct = ClassroomServer(0, "c1", "d1", "t1", "relay").start()
    private val relayed = ClassroomServer(0, "c2", "d2", "t2", "relay").start()

    @After
    fun tearDown() {
        // Polling is reached through its object rather than this instance, so it is stopped before
        // the servers it polls.
        ClassroomMessagePolling.stop()
        direct.stop()
        relayed.stop()
    }

    /** A student message as a class device lists it, its id under the key the code reads. */
    private fun message(id: String, text: String = id) = JSONObject().put("", id).put("text", text)

    private fun binding(endpoint: String, classId: String, deviceId: String, token: String) = JSONObject()
        .put("endpoint", endpoint)
        .put("classId", classId)
        .put("deviceId", deviceId)
        .put("token", token)
        .put("className", "班级 $classId")

    private fun config(account: String = "teacher", expiresAt: Long = System.currentTimeMillis() + 3_600_000) =
        JSONObject()
            .put("account", account)
            .put("vipExpiresAt", expiresAt)
            .put("baseUrl", "http://127.0.0.1:${relayed.port}")
            .put("token", "relay")
            .put(
                "bindings",
                JSONArray()
                    .put(binding("http://127.0.0.1:${direct.port}", "c1", "d1", "t1"))
                    .put(binding("cloud://d2", "c2", "d2", "t2")),
            )

    /**
     * Reads the body text of every posted notification from the shadow NotificationManager.
     */
    private fun texts() =
        shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    /** Syncs [cfg] as the Dart side does and waits until both bindings have recorded their first answer. */
    private fun startPolling(dart: DartMessenger, cfg: JSONObject = config()) {
        // sync takes the config as a JSON string, and a null errorCode means it was accepted.
        assertNull(dart.call(CHANNEL, "sync", cfg.toString()).await().errorCode)
        // The wait counts prefs keys with the seen: prefix, one key per binding.
        waitFor { ClassroomMessages.prefs(app).all.keys.count { it.startsWith("seen:") } == 2 }
    }

    @Test
    fun permissionCreatesTheChannelReportsTheStateAndAsksOncePerInstall() {
        // With notifications disabled, permission still answers false, creates the alert channel
        // and asks for POST_NOTIFICATIONS.
        shadowOf(manager).setNotificationsEnabled(false)
        val (first, dart) = launchMain()
        assertEquals(false, dart.call(CHANNEL, "permission").await().value)
        assertNotNull(manager.getNotificationChannel(ClassroomMessages.CHANNEL))
        assertArrayEquals(
            arrayOf(POST_NOTIFICATIONS),
            shadowOf(first.get()).lastRequestedPermission.requestedPermissions,
        )
        // A second launch asks again through permission, but no request reaches the activity,
        // because the ask is made once per install.
        val (second, again) = launchMain()
        again.call(CHANNEL, "permission").await()
        assertNull(shadowOf(second.get()).lastRequestedPermission)
    }

    @Test
    fun newStudentMessagesAlertInTheBackgroundAndReachDartInTheForeground() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // A message that is there before polling starts belongs to the first answer, so it is only
        // marked seen and never alerted.
        direct.add(message("old"))
        val (controller, dart) = launchMain()
        startPolling(dart)
        // While paused the app is in the background, so new messages are posted as notifications.
        controller.pause()
        direct.add(message("new"))
        // Messages from the teacher and messages that carry a readAt are left out, so only new and
        // relayed are alerted.
        direct.add(message("teacher").put("fromTeacher", true))
        direct.add(message("read").put("readAt", "2024-05-01T08:00:00Z"))
        relayed.add(message("relayed"))
        // The check waits for two notifications and compares them as a set, so the order of the
        // two devices' polls does not matter.
        waitFor { texts().size >= 2 }
        assertEquals(setOf("new", "relayed"), texts().toSet())

        controller.resume()
        // Dart answers each message call with whether it handled it; only text handled answers
        // true.
        dart.answer(CHANNEL) { JSONObject(it.arguments as String).optString("text") == "handled" }
        direct.add(message("handled"))
        direct.add(message("declined"))
        // The declined message falls back to a notification, making three in all, while handled
        // reaches Dart only.
        waitFor { texts().size >= 3 }
        // Both messages that arrived after resume were offered to Dart first, in the order they
        // were added.
        assertEquals(
            listOf("handled", "declined"),
            dart.received.filter { it.second.method == "message" }
                .map { JSONObject(it.second.arguments as String).optString("text") },
        )
        assertEquals(setOf("new", "relayed", "declined"), texts().toSet())
    }

    @Test
    fun tappedAlertOpensTheAppWithItsEventOnce() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val (controller, dart) = launchMain()
        startPolling(dart)
        controller.pause()
        direct.add(message("tap"))
        waitFor { texts().isNotEmpty() }
        // Sending the alert's content intent starts an activity, which the shadow application
        // records as its next started activity.
        shadowOf(manager).allNotifications.single().contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component?.className)

        // Delivering that intent to the running activity makes it call actionAvailable;
        // consumeAction then hands the event over once and answers null after that.
        controller.newIntent(Intent(tap))
        assertTrue(dart.received.any { it.second.method == "actionAvailable" })
        val action = dart.call(CHANNEL, "consumeAction").await().value as String
        assertEquals("tap", JSONObject(action).optString("text"))
        assertNull(dart.call(CHANNEL, "consumeAction").await().value)
        // A tap while the app is closed starts it with the event.
        assertEquals(action, launchMain(tap).second.call(CHANNEL, "consumeAction").await().value)
    }

    @Test
    fun anExpiredConfigAlertsNothingAndASyncWithoutAJsonStringFails() {
        // enabled needs an expiry still ahead, a non-blank account and a non-empty bindings list;
        // an expiry equal to now already counts as expired.
        assertTrue(ClassroomMessages.enabled(config()))
        assertFalse(ClassroomMessages.enabled(config(expiresAt = System.currentTimeMillis())))
        assertFalse(ClassroomMessages.enabled(config(account = " ")))
        assertFalse(ClassroomMessages.enabled(config().put("bindings", JSONArray())))

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val (controller, dart) = launchMain()
        startPolling(dart)
        controller.pause()
        // Syncing an expired config while polling runs stops alerts, so the message added
        // afterwards never notifies.
        dart.call(CHANNEL, "sync", config(expiresAt = System.currentTimeMillis()).toString()).await()
        direct.add(message("late"))
        // Sleeps six seconds, then idles the main looper so that any alert a poll had posted would
        // show up before the check.
        Thread.sleep(6_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts().isEmpty())
        // A map instead of a JSON string is refused with message_alerts_failed.
        assertEquals("message_alerts_failed", dart.call(CHANNEL, "sync", mapOf("account" to "teacher")).await().errorCode)
    }

    @Test
    fun incomingAlertsOnlyUnseenUnreadStudentMessagesAfterTheFirstAnswer() {
        val cfg = config()
        val binding = cfg.getJSONArray("bindings").getJSONObject(0)
        fun answer(vararg items: JSONObject) =
            JSONObject().put("classId", "c1").put("deviceId", "d1").put("studentMessages", JSONArray(items.toList()))
        // sync stores cfg as the current config, which incoming compares against.
        ClassroomMessages.sync(app, cfg)
        // The first answer for a binding only records what it has seen and alerts nothing.
        assertTrue(ClassroomMessages.incoming(app, cfg, binding, answer(message("a"))).isEmpty())
        val alerts = ClassroomMessages.incoming(
            app,
            cfg,
            binding,
            answer(
                message("a"),
                message("b", "x".repeat(500)),
                message(""),
                message("t").put("fromTeacher", true),
                message("r").put("readAt", "2024-05-01T08:00:00Z"),
            ),
        )
        // Of the second answer only b is alerted, and its 500-character text is cut to 400; a was
        // seen before, and the teacher's, read and empty-id messages are dropped.
        assertEquals(listOf("x".repeat(400)), alerts.map { it.optString("text") })
        // b is now seen, so it is not alerted again.
        assertTrue(ClassroomMessages.incoming(app, cfg, binding, answer(message("b"))).isEmpty())
        // Another config than the stored one is ignored; another class's answer is refused.
        assertTrue(ClassroomMessages.incoming(app, config(account = "other"), binding, answer(message("c"))).isEmpty())
        // An answer whose classId differs from the binding's throws IllegalArgumentException
        // rather than being ignored.
        assertThrows(IllegalArgumentException::class.java) {
            ClassroomMessages.incoming(app, cfg, binding, answer(message("c")).put("classId", "c2"))
        }
    }

    @Test
    fun fetchRefusesAFailedRelayedStatusAndAnOversizedBody() {
        val cfg = config()
        // A copy of the relayed binding with a wrong token makes the relay answer a failed status,
        // which fetch turns into IllegalArgumentException.
        val relay = JSONObject(cfg.getJSONArray("bindings").getJSONObject(1).toString()).put("token", "wrong")
        assertThrows(IllegalArgumentException::class.java) { ClassroomMessages.fetch(cfg, relay) }
        // A single message of 1,048,576 characters makes the direct server's body too large, so
        // fetch throws.
        direct.add(message("long", "x".repeat(1_048_576)))
        assertThrows(IllegalArgumentException::class.java) {
            ClassroomMessages.fetch(cfg, cfg.getJSONArray("bindings").getJSONObject(0))
        }
    }

    @Test
    fun aChangedAccountClearsAlertsAndOtherAccountsEventsAreDropped() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val event = JSONObject().put("account", "teacher").put("classId", "c1").put("text", "hi")
        ClassroomMessages.sync(app, config())
        ClassroomMessages.notify(app, event)
        // notify posted the alert directly; a later sync that only renews the token keeps it.
        ClassroomMessages.sync(app, config().put("token", "renewed"))
        assertEquals(listOf("hi"), texts())
        // Syncing another account clears the alerts already posted.
        ClassroomMessages.sync(app, config(account = "other"))
        assertTrue(texts().isEmpty())
        // Dispatching an event for teacher, who is no longer the synced account, posts nothing
        // even after the looper runs.
        ClassroomMessages.dispatch(app, event)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts().isEmpty())
    }

    private companion object {
        const val CHANNEL = "cn.privelix.dtkzs/classroom_messages"
    }
}
