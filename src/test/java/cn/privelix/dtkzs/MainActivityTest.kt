/*
 * Launches MainActivity and plays Dart on each platform channel the activity registers, checking
 * that one call per channel is answered. It then checks that a call on the messages channel is no
 * longer handled once the activity is destroyed.
 */
package cn.privelix.dtkzs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startJoinsEveryChannel() {
        val (controller, dart) = launchMain()
        val widgets = dart.call("cn.privelix.dtkzs/desktop_widgets", "status").await()
        assertTrue(widgets.value is Map<*, *>)
        val messages = dart.call("cn.privelix.dtkzs/classroom_messages", "consumeAction").await()
        assertTrue(messages.done && messages.errorCode == null && !messages.notImplemented)
        // With no shared roster queued, takeNext completes with a null value rather than an error.
        assertTrue(dart.call("dtkzs/shared_roster", "takeNext").await().let { it.done && it.value == null })
        val zoom = dart.call("cn.privelix.dtkzs/sheet_detector", "getCameraZoomState").await()
        assertEquals(false, (zoom.value as Map<*, *>)["ready"])
        assertEquals(false, dart.call("cn.privelix.dtkzs/wechat", "isInstalled").await().value)
        assertTrue(dart.call("cn.privelix.dtkzs/wechat", "unknown").notImplemented)
        dart.listen("cn.privelix.dtkzs/sheet_detector_events")
        controller.pause().stop().destroy()
        // After destroy the handlers are gone, so the same consumeAction call that succeeded above
        // comes back not implemented.
        assertTrue(dart.call("cn.privelix.dtkzs/classroom_messages", "consumeAction").notImplemented)
    }
}
