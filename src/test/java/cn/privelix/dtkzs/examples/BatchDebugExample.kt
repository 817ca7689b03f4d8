package cn.privelix.dtkzs.examples

import cn.privelix.dtkzs.runBatchDebug
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        runBatchDebug(input, report, 600_000)
        println("batch report: ${report.absolutePath}")
    }
}
