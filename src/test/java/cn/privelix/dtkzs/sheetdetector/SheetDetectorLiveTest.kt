/*
 * Drives the live sheet detector as the Dart side does. start launches the app, sends init,
 * listens on sheet_detector_events and creates preview view 1, whose frames come from the image
 * file named by the dtkzs.camera.image property. film draws those images with OpenCV. waitRunning
 * moves the main-looper clock in 40 ms steps so delayed analysis runs. After each test the
 * activity is destroyed and the property cleared.
 */
package cn.privelix.dtkzs.sheetdetector

import android.os.Looper
import android.util.Base64
import cn.privelix.dtkzs.MainActivity
import cn.privelix.dtkzs.await
import cn.privelix.dtkzs.launchMain
import cn.privelix.dtkzs.sheetdetector.util.OpenCvInit
import cn.privelix.dtkzs.waitFor
import io.flutter.embedding.engine.dart.DartMessenger
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The sheet detector's jobs as the Dart side runs them, with the stand-in camera filming drawn images. */
@RunWith(RobolectricTestRunner::class)
class SheetDetectorLiveTest {
    /**
     * Set by start, which every test calls before touching the channels or reaching the After
     * step.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var dart: DartMessenger

    @After
    fun stop() {
        controller.pause().stop().destroy()
        // System properties last for the whole JVM, so the filmed image is cleared before the next
        // test.
        System.clearProperty(CAMERA_IMAGE)
    }

    @Test
    fun initReportsEngineAndTemplate() {
        start()
        val reply = call("init", emptyMap<String, Any>()).value as Map<*, *>
        assertEquals(true, reply["success"])
        assertEquals("aruco-corner-camerax", reply["engine"])
        val template = reply["templateSize"] as Map<*, *>
        // Only the ratio is checked: about 1.82, as with the sheet in RecognizeSheetTest and its
        // 1400 x 770 warp.
        assertEquals(1.8188, (template["width"] as Int).toDouble() / (template["height"] as Int), 0.01)
    }

    @Test
    fun liveDetectionStabilizesPausesAndStops() {
        val events = start(film(markers = true))
        waitRunning { events.any { it["stable"] == true } }
        val first = events.first()
        // The first event is detected but not yet stable and has no preview, so stability takes
        // more than one frame.
        assertEquals(listOf("frameDetection", true, false, null), listOf(first["type"], first["detected"], first["stable"], first["previewImageBase64"]))
        // Markers 0, 1, 3, 2 are centred 110 px in from the corners of the 600 x 800 paper.
        val centres = listOf(110.0, 110.0, 490.0, 110.0, 490.0, 690.0, 110.0, 690.0).mapIndexed { i, v -> v / if (i % 2 == 0) 600 else 800 }
        // Corners and marker centres are both expected at the drawn marker centres, normalised by
        // width 600 and height 800: marker 1 at (490, 110) reads (0.8167, 0.1375).
        for (key in listOf("corners", "markerCenters")) {
            (first[key] as List<*>).zip(centres).forEach { (found, drawn) -> assertEquals(drawn, found as Double, 0.005) }
        }
        // The first stable event carries the warped sheet as Base64 image bytes, which must decode
        // to a non-empty picture.
        val warp = Base64.decode(events.first { it["stable"] == true }["previewImageBase64"] as String, Base64.DEFAULT)
        assertTrue(Imgcodecs.imdecode(MatOfByte(*warp), Imgcodecs.IMREAD_COLOR).cols() > 0)

        // Paused analysis sends nothing; a second init resets the stabilizer, so resuming starts unstable.
        call("setAnalysisEnabled", mapOf("enabled" to false))
        // The first second lets frames already under way arrive before counting; the second must
        // add none.
        runFor(1000)
        val paused = events.size
        runFor(1000)
        assertEquals(paused, events.size)
        call("init", emptyMap<String, Any>())
        call("setAnalysisEnabled", mapOf("enabled" to true))
        waitRunning { events.size > paused }
        assertEquals(listOf(true, false), listOf(events[paused]["detected"], events[paused]["stable"]))

        // Changing the property mid-run changes what is filmed without rebuilding the preview.
        System.setProperty(CAMERA_IMAGE, film(markers = false))
        waitRunning { events.last()["detected"] == false }
        assertEquals("aruco_markers_incomplete", (events.last()["debug"] as Map<*, *>)["reason"])

        // Disposing view 1, the id showPreview created, ends the event stream, and zoom falls back
        // to not ready.
        controller.get().flutterEngine!!.platformViewsController.disposeView(1)
        val stopped = events.size
        runFor(1000)
        assertEquals(stopped, events.size)
        assertEquals(false, zoomState()["ready"])
    }

    @Test
    fun captureStillReturnsTheFilmedJpeg() {
        start()
        call("init", emptyMap<String, Any>())
        // Before any preview exists, the still capture replies null.
        assertNull(call("captureStill").value)
        showPreview(film(markers = true))
        val jpeg = call("captureStill").value as ByteArray
        // Size is width by height, matching the 600 x 800 image film wrote.
        assertEquals(Size(600.0, 800.0), Imgcodecs.imdecode(MatOfByte(*jpeg), Imgcodecs.IMREAD_COLOR).size())
    }

    @Test
    fun zoomReportsAndClampsTheRange() {
        start()
        assertEquals(false, zoomState()["ready"])
        showPreview(film(markers = false))
        assertEquals(mapOf("ready" to true, "minZoom" to 0.5, "maxZoom" to 8.0, "zoom" to 1.0), zoomState())
        // An integer 20 is accepted and clamped to 8.0, which the next state read also reports.
        assertEquals(8.0, (call("setCameraZoomRatio", mapOf("zoom" to 20)).value as Map<*, *>)["zoom"])
        assertEquals(8.0, zoomState()["zoom"])
        // Zero is not raised to 0.5 but answered with zoom_failed.
        assertEquals("zoom_failed", call("setCameraZoomRatio", mapOf("zoom" to 0.0)).errorCode)
    }

    @Test
    fun processFrameDeclinesAndDisposeStopsDetection() {
        val events = start(film(markers = true))
        assertEquals(
            mapOf("accepted" to false, "reason" to "native_camerax_pipeline_active"),
            call("processFrame", emptyMap<String, Any>()).value,
        )
        waitRunning { events.isNotEmpty() }
        call("dispose")
        val stopped = events.size
        runFor(1500)
        // 1500 ms without new events shows that dispose stopped detection.
        assertEquals(stopped, events.size)
        assertEquals(false, zoomState()["ready"])
    }

    /** Starts the app; with [image], it also inits, listens and shows the preview filming it. */
    private fun start(image: String? = null): List<Map<*, *>> {
        launchMain().let { (activity, messenger) -> controller = activity; dart = messenger }
        // Without an image, only the app is launched: no init, listener or preview.
        if (image == null) return emptyList()
        call("init", emptyMap<String, Any>())
        @Suppress("UNCHECKED_CAST")
        val events = dart.listen("cn.privelix.dtkzs/sheet_detector_events") as List<Map<*, *>>
        showPreview(image)
        return events
    }

    private fun showPreview(image: String) {
        System.setProperty(CAMERA_IMAGE, image)
        controller.get().flutterEngine!!.platformViewsController.createView("cn.privelix.dtkzs/sheet_detector_preview", 1, null)
        // Zoom readiness is this file's sign that the preview runs; it reads false before any view
        // and after disposal.
        waitRunning { zoomState()["ready"] == true }
    }

    private fun call(method: String, arguments: Any? = null) = dart.call("cn.privelix.dtkzs/sheet_detector", method, arguments).await()

    private fun zoomState() = call("getCameraZoomState").value as Map<*, *>

    /** Waits for [condition] while Android's clock runs, so the analysis delays pass. */
    private fun waitRunning(condition: () -> Boolean) = waitFor(20_000) {
        // Each poll moves the paused main looper 40 ms and runs whatever fell due, so the analysis
        // delays pass over successive polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        condition()
    }

    private fun runFor(ms: Long) {
        // The wait is timed on the wall clock, while each poll still advances the looper, so
        // Android time keeps moving.
        val end = System.currentTimeMillis() + ms
        waitRunning { System.currentTimeMillis() > end }
    }

    /** A 600 x 800 photo of white paper with markers 0, 1, 3, 2 (80 px) in its corners, or without them. */
    private fun film(markers: Boolean): String {
        assertTrue(OpenCvInit.ensureReady())
        // 800 rows by 600 columns makes a portrait frame with 40 px of background round the 520 x
        // 720 paper.
        val photo = Mat(800, 600, CvType.CV_8UC3, Scalar(90.0, 110.0, 100.0))
        photo.submat(Rect(40, 40, 520, 720)).setTo(Scalar.all(255.0))
        if (markers) {
            // Top-left corners, clockwise from top-left; adding half the 80 px side gives centres
            // (110, 110), (490, 110), (490, 690) and (110, 690).
            listOf(0 to (70 to 70), 1 to (450 to 70), 3 to (450 to 650), 2 to (70 to 650)).forEach { (id, at) ->
                putMarker(photo, id, at.first, at.second, 80)
            }
        }
        // PNG keeps the markers lossless; the file is deleted when the JVM exits.
        val file = File.createTempFile("filmed", ".png").apply { deleteOnExit() }
        assertTrue(Imgcodecs.imwrite(file.path, photo))
        return file.path
    }

    private companion object {
        const val CAMERA_IMAGE = "dtkzs.camera.image"
    }
}
