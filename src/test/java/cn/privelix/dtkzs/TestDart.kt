package cn.privelix.dtkzs

import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.dart.DartMessenger
import org.junit.Assert.fail
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until [condition] holds; replies and events from other threads post there. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}

fun DartMessenger.Reply.await(): DartMessenger.Reply = apply { waitFor { done } }

/** Starts MainActivity as Android does and hands back the messenger through which a test plays Dart. */
fun launchMain(intent: Intent? = null): Pair<ActivityController<MainActivity>, DartMessenger> {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    return controller to controller.get().flutterEngine!!.dartExecutor.binaryMessenger
}

/** Starts BatchDebugActivity over [input] as Android does and waits until it has written [report] and finished. */
fun runBatchDebug(input: File, report: File, timeoutMs: Long) {
    val intent = Intent(RuntimeEnvironment.getApplication(), BatchDebugActivity::class.java)
        .putExtra(BatchDebugActivity.EXTRA_INPUT_DIR, input.absolutePath)
        .putExtra(BatchDebugActivity.EXTRA_OUTPUT_PATH, report.absolutePath)
        .putExtra(BatchDebugActivity.EXTRA_REPEAT_COUNT, 3)
    val activity = Robolectric.buildActivity(BatchDebugActivity::class.java, intent).setup().get()
    waitFor(timeoutMs) { activity.isFinishing }
}
