/*
 * Pins the rules beneath the camera pipeline using plain inputs. It covers how SheetFrameProcessor
 * copies a padded luma plane into an upright frame and how DetectionStabilizer counts steady
 * frames. It also covers how CameraLumaCrop reads a rectangle from a padded plane, how
 * CameraZoomRange clamps ratios, and how CameraZoomSettling holds analysis. Last come the
 * letterboxing of the preview and the mapping of image points onto it. Each test builds its own
 * objects and shares only the Robolectric application context.
 */
package cn.privelix.dtkzs.sheetdetector

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View.MeasureSpec
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import cn.privelix.dtkzs.CameraLumaCrop
import cn.privelix.dtkzs.CameraZoomRange
import cn.privelix.dtkzs.CameraZoomSettling
import cn.privelix.dtkzs.SheetCameraPreviewLayout
import cn.privelix.dtkzs.sheetdetector.model.DetectorConfig
import cn.privelix.dtkzs.sheetdetector.model.FrameDetectionResult
import cn.privelix.dtkzs.sheetdetector.util.OpenCvInit
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Mat
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the camera jobs rest on: frame copy and rotation, stability, crop, zoom and preview geometry. */
@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun lumaFramesLoseTheirPaddingAndTurnUpright() {
        // The Mat work below needs OpenCV loaded first.
        assertTrue(OpenCvInit.ensureReady())
        val seen = mutableListOf<Mat>()
        // The stub locator records a clone of every frame it is handed, which keeps each frame
        // after the call returns whatever the processor does with its own Mat.
        val locator = object : SheetLocator, FrameMatLocator {
            override fun locateFrame(bitmap: Bitmap, templateRepository: TemplateRepository) = error("stills unused")

            override fun locateFrameMat(frameBgr: Mat, templateRepository: TemplateRepository) =
                FrameDetectionResult(detected = false, confidence = 0.0).also { seen += frameBgr.clone() }
        }
        val repository = TemplateRepository(context.assets, DetectorConfig.fromArguments(emptyMap<String, Any>()))
        val processor = SheetFrameProcessor(context, repository, locator, locator)
        // The 3 x 2 frame [1 2 3 / 11 12 13], rows 5 bytes apart, then every other byte of rows 8 apart; 99 pads.
        val packed = byteArrayOf(1, 2, 3, 99, 99, 11, 12, 13)
        val spread = byteArrayOf(1, 99, 2, 99, 3, 99, 99, 99, 11, 99, 12, 99, 13)
        // A clockwise turn of 90 puts the bottom row on the left, so the first upright row is 11,
        // 1; -90 turns the other way, and 540 acts as 180.
        val cases = listOf(
            Triple(0, packed, listOf(listOf(1, 2, 3), listOf(11, 12, 13))),
            Triple(90, spread, listOf(listOf(11, 1), listOf(12, 2), listOf(13, 3))),
            Triple(-90, packed, listOf(listOf(3, 13), listOf(2, 12), listOf(1, 11))),
            Triple(540, spread, listOf(listOf(13, 12, 11), listOf(3, 2, 1))),
        )
        for ((rotation, luma, upright) in cases) {
            // packed is read with rows 5 bytes apart and one byte per pixel; spread is read with
            // rows 8 apart and two bytes per pixel.
            val (rowStride, pixelStride) = if (luma === packed) 5 to 1 else 8 to 2
            processor.processLumaFrame(luma, 3, 2, rowStride, pixelStride, rotation)
            val frame = seen.last()
            // Reads channel 1 of each BGR pixel as the luma value.
            val pixels = (0 until frame.rows()).map { y -> (0 until frame.cols()).map { x -> frame.get(y, x)[1].toInt() } }
            assertEquals("rotation $rotation", upright, pixels)
        }
    }

    @Test
    fun stabilityStartsOverAfterResetsAndWeakFrames() {
        val stabilizer = DetectionStabilizer()
        val sheet = FrameDetectionResult(true, 0.9, corners = listOf(0.2, 0.2, 0.8, 0.2, 0.8, 0.8, 0.2, 0.8))
        // Two steady frames are stable. A weak or lost frame, or reset(), makes the next one the first again.
        val interruptions = listOf<() -> Unit>(
            {},
            { stabilizer.stabilize(sheet.copy(confidence = 0.2)) },
            { stabilizer.stabilize(sheet.copy(detected = false)) },
            { stabilizer.reset() },
        )
        for (interrupt in interruptions) {
            interrupt()
            // After each interruption the first steady frame reports a stableFrames count of 1 and
            // is not yet stable.
            assertEquals(listOf(false, 1), stabilizer.stabilize(sheet).let { listOf(it.stable, it.debug["stableFrames"]) })
            assertTrue(stabilizer.stabilize(sheet).stable)
        }
        // Between the minimum (0.25) and the stable confidence (0.30) the sheet is followed but not stable.
        val weak = stabilizer.stabilize(sheet.copy(confidence = 0.27))
        // At 0.27 the count drops to 0 rather than restarting at 1.
        assertEquals(listOf(false, 0), listOf(weak.stable, weak.debug["stableFrames"]))
        // Marker frames keep their count through up to four ROI-only frames; the fifth drops it.
        val marked = sheet.copy(markerCenters = sheet.corners)
        // Two marker frames build a marker count of 2 before the ROI-only frames start.
        repeat(2) { stabilizer.stabilize(marked) }
        val roiOnly = FrameDetectionResult(true, 0.9, roiRect = listOf(0.2, 0.2, 0.8, 0.8))
        assertEquals(listOf(2, 2, 2, 2, 0), List(5) { stabilizer.stabilize(roiOnly).debug["markerStableFrames"] })
    }

    @Test
    fun lumaCropStaysInsideThePlane() {
        // A 4 x 3 plane with rows 6 bytes apart whose last row has no padding: 16 bytes holding their offsets.
        val plane = ByteBuffer.wrap(ByteArray(16) { it.toByte() })
        // With rows 6 apart and pixel stride 1, the 3 x 2 crop at (1, 1) reads offsets 7 to 9 and
        // 13 to 15.
        assertArrayEquals(byteArrayOf(7, 8, 9, 13, 14, 15), CameraLumaCrop.copy(plane, 6, 1, 1, 1, 3, 2))
        // With pixel stride 2, the 2 x 2 crop at (0, 1) reads offsets 6 and 8 from the second row,
        // then 12 and 14.
        assertArrayEquals(byteArrayOf(6, 8, 12, 14), CameraLumaCrop.copy(plane, 6, 2, 0, 1, 2, 2))
        // copy reads without moving the buffer's position.
        assertEquals(0, plane.position())
        // A width of 4 starting at x 1 runs past the 4-pixel row, and a negative x starts before
        // it; both throw.
        assertThrows(IllegalArgumentException::class.java) { CameraLumaCrop.copy(plane, 6, 1, 1, 1, 4, 2) }
        assertThrows(IllegalArgumentException::class.java) { CameraLumaCrop.copy(plane, 6, 1, -1, 0, 2, 2) }
    }

    @Test
    fun zoomIsClampedIntoRangeAndHoldsAnalysisWhileSettling() {
        val range = CameraZoomRange(0.5f, 8f)
        // clamp pulls 20 down to 8 and 0.1 up to 0.5, and leaves 2.5 as it is.
        assertEquals(listOf(8f, 0.5f, 2.5f), listOf(20.0, 0.1, 2.5).map(range::clamp))
        // defaultRatio is 1 for 0.5..8 but 2 for 2..4, where 1 lies below the range.
        assertEquals(listOf(1f, 2f), listOf(range.defaultRatio, CameraZoomRange(2f, 4f).defaultRatio))
        // Zero, negative and NaN ratios throw rather than being clamped.
        for (invalid in listOf(0.0, -1.0, Double.NaN)) {
            assertThrows(IllegalArgumentException::class.java) { range.clamp(invalid) }
        }
        // A minimum above the maximum is refused at construction.
        assertThrows(IllegalArgumentException::class.java) { CameraZoomRange(2f, 1f) }

        val settling = CameraZoomSettling(settleMs = 450)
        val superseded = settling.begin()
        val latest = settling.begin()
        // Only the finish of the latest begin counts, so finishing the superseded one leaves
        // analysis blocked even at 9000.
        settling.finish(superseded, 1_000)
        assertTrue(settling.blocksAnalysis(9_000))
        settling.finish(latest, 1_000)
        // Finished at 1000 with settleMs 450, analysis is blocked at 1449 and free from 1450.
        assertEquals(listOf(true, false), listOf(1_449L, 1_450L).map(settling::blocksAnalysis))
    }

    @Test
    fun previewIsLetterboxedToTheCameraFrame() {
        // A portrait 1080 x 1920 view gets a 1080 x 1440 box, a 3:4 shape, with 240 left above and
        // below it.
        assertEquals(Rect(0, 240, 1080, 1680), SheetCameraPreviewLayout.cameraBounds(1080, 1920))
        // A landscape 1920 x 1080 view gets a centred 1440 x 1080 box, and passing NaN as the
        // ratio still gives that default shape.
        assertEquals(Rect(240, 0, 1680, 1080), SheetCameraPreviewLayout.cameraBounds(1920, 1080, Double.NaN))
        // A zero width gives an empty Rect.
        assertEquals(Rect(), SheetCameraPreviewLayout.cameraBounds(0, 600))
        // A 640 x 480 frame turned 90 degrees shows as 480 x 640 in the middle of a 900 x 1000 view.
        val owner = object : LifecycleOwner {
            override val lifecycle: Lifecycle = LifecycleRegistry(this)
        }
        val layout = SheetCameraPreviewLayout(context, owner)
        layout.updateCameraAspectRatio(640, 480, 90)
        layout.measure(MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY))
        layout.layout(0, 0, 900, 1000)
        val preview = layout.getPreviewView()
        // The turned 480 x 640 frame, scaled to the full 1000 height, is 750 wide, which leaves 75
        // on each side of the 900-wide view.
        assertEquals(Rect(75, 0, 825, 1000), Rect(preview.left, preview.top, preview.right, preview.bottom))
    }

    @Test
    fun imagePointsMapToThePreviewTurnedWhenLandscape() {
        // A landscape image is turned: 540 / 1080 gives x 0.5 and 1 - 480 / 1920 gives y 0.75. A
        // square image is not turned, and points outside it are clamped into 0..1.
        val cases = listOf(
            Triple(Point(480.0, 540.0), 1920 to 1080, 0.5 to 0.75),
            Triple(Point(120.0, 400.0), 480 to 800, 0.25 to 0.5),
            Triple(Point(-10.0, 900.0), 800 to 800, 0.0 to 1.0),
        )
        for ((point, size, mapped) in cases) {
            assertEquals(mapped, PreviewCoordinateMapper.mapImagePointToPreview(point, size.first, size.second))
        }
    }
}
