package cn.privelix.dtkzs.examples

import android.content.Intent
import cn.privelix.dtkzs.BatchDebugActivity
import cn.privelix.dtkzs.waitFor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs BatchDebugActivity over the folder named by -Dbatch.input (report beside it in
 * sheet_batch_report.json unless -Dbatch.output names another file) and prints where the report
 * went. Run by the README's batch command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class BatchDebugExample {
    @Test
    fun batch() {
        val input = File(System.getProperty("batch.input") ?: error("-Dbatch.input names the image folder"))
        val report = File(System.getProperty("batch.output") ?: File(input, "sheet_batch_report.json").path)
        val intent = Intent(RuntimeEnvironment.getApplication(), BatchDebugActivity::class.java)
            .putExtra(BatchDebugActivity.EXTRA_INPUT_DIR, input.absolutePath)
            .putExtra(BatchDebugActivity.EXTRA_OUTPUT_PATH, report.absolutePath)
            .putExtra(BatchDebugActivity.EXTRA_REPEAT_COUNT, 3)
        val activity = Robolectric.buildActivity(BatchDebugActivity::class.java, intent).setup().get()
        waitFor(600_000) { activity.isFinishing }
        println("batch report: ${report.absolutePath}")
    }
}
