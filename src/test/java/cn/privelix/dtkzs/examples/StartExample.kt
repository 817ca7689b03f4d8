package cn.privelix.dtkzs.examples

import cn.privelix.dtkzs.await
import cn.privelix.dtkzs.launchMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its users do (MainActivity under Robolectric) and plays the Dart side for a
 * few channel calls, printing each reply. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val (controller, dart) = launchMain()
        val calls = listOf(
            Triple("cn.privelix.dtkzs/desktop_widgets", "status", null),
            Triple("cn.privelix.dtkzs/sheet_detector", "init", emptyMap<String, Any>()),
            Triple("cn.privelix.dtkzs/sheet_detector", "getCameraZoomState", null),
            Triple("cn.privelix.dtkzs/wechat", "isInstalled", null),
        )
        for ((channel, method, arguments) in calls) {
            val reply = dart.call(channel, method, arguments).await()
            println("$channel $method -> ${reply.errorCode?.let { "error $it" } ?: reply.value}")
        }
        controller.pause().stop().destroy()
    }
}
