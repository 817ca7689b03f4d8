package cn.privelix.dtkzs.sheetdetector

import android.graphics.BitmapFactory
import cn.privelix.dtkzs.sheetdetector.model.DetectorConfig
import cn.privelix.dtkzs.sheetdetector.util.PipelineDebugDumper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScratchSheetTest {
    @Test
    fun scratch() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val f = File("/tmp/sheetdbg/photo.jpg")
        drawSheetPhoto(f)
        PipelineDebugDumper.init(app)
        val config = DetectorConfig.fromArguments(emptyMap<String, Any>())
        val repo = TemplateRepository(app.assets, config); repo.load(config.templateAsset)
        println("template ${repo.templateWidth}x${repo.templateHeight}")
        val b = BitmapFactory.decodeFile(f.path)
        val s = PipelineDebugDumper.beginFrameSession("dbg")
        println("session ${s?.dir}")
        val r = OpenCvSheetLocator(config).locateFrame(b, repo)
        PipelineDebugDumper.endSession()
        println("result ${r.detected} ${r.corners} ${r.debug}")
    }
}
