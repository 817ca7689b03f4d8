/*
 * Connects a Flutter host to a native CameraX sheet-detection pipeline. init builds the template
 * repository and a frame processor with preview and still ArUco locators, and attachNativePreview
 * creates a camera controller that pushes luma frames into processLumaFrame. Each frame is
 * processed, smoothed by a shared stabilizer, mapped to an event and posted to the event sink on
 * the main thread. A generation counter, bumped on detach and on every zoom request, lets stale
 * frames and events be dropped. Still images are handled separately by recognizeSheet and
 * recognizeTemplate.
 */
package cn.privelix.dtkzs.sheetdetector

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import cn.privelix.dtkzs.NativeSheetCameraController
import cn.privelix.dtkzs.sheetdetector.model.DetectorConfig
import cn.privelix.dtkzs.sheetdetector.model.FrameDetectionResult
import cn.privelix.dtkzs.sheetdetector.util.OpenCvInit
import cn.privelix.dtkzs.sheetdetector.util.PipelineDebugDumper
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.opencv.imgcodecs.Imgcodecs

object SheetDetectorManager {
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Shared between the frame callback and host calls. Every access is wrapped in
     * synchronized(stabilizer), and the same lock guards the generation check in emitFrameResult.
     */
    private val stabilizer = DetectionStabilizer()
    /**
     * Frames read this value before processing. If it has changed by the time the result is
     * stabilized or posted, the result is discarded.
     */
    private val cameraGeneration = AtomicInteger(0)

    private var templateRepository: TemplateRepository? = null
    private var frameProcessor: SheetFrameProcessor? = null
    private var nativeCameraController: NativeSheetCameraController? = null
    private val templateRecognizer = TemplateAnswerRecognizer()
    private var appContext: Context? = null
    /**
     * Written by zoom requests and their completion callbacks and read by frame callbacks. While
     * true, incoming frames return before any processing.
     */
    @Volatile private var zoomPending = false
    /**
     * Used only to throttle logging in emitFrameResult.
     */
    private var frameLogCounter = 0

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * Each call replaces the repository and processor and clears the stabilizer. Both are built
     * even when OpenCV is not ready; only the returned "success" reflects that. "roiDetectorReady"
     * is always false.
     */
    fun init(context: Context, arguments: Map<*, *>): Map<String, Any?> {
        Log.d("SheetDetector", "init detector arguments=$arguments")
        appContext = context.applicationContext
        PipelineDebugDumper.init(context.applicationContext)
        val config = DetectorConfig.fromArguments(arguments)
        val repository = TemplateRepository(context.assets, config)
        repository.load(config.templateAsset)
        val openCvReady = OpenCvInit.ensureReady()
        Log.i("SheetDetector", "init engine selection: openCvReady=$openCvReady mode=aruco-corner-only ncnnDisabled=true")

        // The two locators share one config and differ only in the boolean argument. The first is
        // given to the processor as previewLocator and the second as stillLocator.
        val previewLocator: SheetLocator = ArucoSheetLocator(config, true)
        val stillLocator: SheetLocator = ArucoSheetLocator(config, false)
        templateRepository = repository
        frameProcessor = SheetFrameProcessor(
            context = context.applicationContext,
            templateRepository = repository,
            previewLocator = previewLocator,
            stillLocator = stillLocator
        )
        synchronized(stabilizer) {
            stabilizer.reset()
        }

        return mapOf(
            "success" to openCvReady,
            "engine" to if (openCvReady) "aruco-corner-camerax" else "opencv-unavailable",
            "templateSize" to mapOf(
                "width" to repository.templateWidth,
                "height" to repository.templateHeight
            ),
            "roiDetectorReady" to false
        )
    }

    fun attachNativePreview(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView
    ) {
        Log.d("SheetDetector", "attachNativePreview")
        // An existing controller is reused, so a repeated attach rebinds the same controller to
        // the new PreviewView. processLumaFrame is its frame callback.
        val controller = nativeCameraController ?: NativeSheetCameraController(
            context,
            lifecycleOwner,
            this::processLumaFrame
        ).also { nativeCameraController = it }
        controller.attach(previewView)
    }

    fun detachNativePreview() {
        Log.d("SheetDetector", "detachNativePreview")
        // Bumping the generation before dispose makes any frame already being processed discard
        // its result, and any event already posted drop itself.
        cameraGeneration.incrementAndGet()
        zoomPending = false
        nativeCameraController?.dispose()
        nativeCameraController = null
    }

    fun processFrame(arguments: Map<*, *>): Map<String, Any?> {
        // Always refuses, since live frames arrive only through the native controller.
        return mapOf("accepted" to false, "reason" to "native_camerax_pipeline_active")
    }

    fun captureStill(onResult: (ByteArray?) -> Unit) {
        // Without a controller the callback is answered at once with null.
        if (nativeCameraController == null) {
            Log.e("SheetDetector", "captureStill requested but nativeCameraController is null")
            onResult(null); return
        }
        Log.d("SheetDetector", "captureStill requested")
        nativeCameraController?.captureStill(onResult)
    }

    fun setAnalysisEnabled(enabled: Boolean) {
        nativeCameraController?.setAnalysisEnabled(enabled)
    }

    fun getCameraZoomState(): Map<String, Any?> {
        return nativeCameraController?.getCameraZoomState()
            ?: mapOf("ready" to false, "minZoom" to 1.0, "maxZoom" to 1.0, "zoom" to 1.0)
    }

    /** Pauses detection frames while the zoom is applied (async), then resumes. */
    fun setCameraZoomRatio(zoom: Double, onResult: (Result<Map<String, Any?>>) -> Unit) {
        val controller = nativeCameraController
        if (controller == null) {
            onResult(Result.failure(IllegalStateException("Camera is not ready"))); return
        }
        // zoomPending is set before anything else so frames arriving from now on are skipped. The
        // increment then invalidates frames already in flight, and the reset stops detections from
        // before the zoom change from mixing with later ones.
        zoomPending = true
        val generation = cameraGeneration.incrementAndGet()
        synchronized(stabilizer) {
            stabilizer.reset()
        }
        controller.setCameraZoomRatio(zoom) { zoomResult ->
            if (generation == cameraGeneration.get()) zoomPending = false
            onResult(zoomResult)
        }
    }

    fun recognizeSheet(arguments: Map<*, *>): Map<String, Any?> {
        // A missing processor and a non-string imagePath return the same failure map.
        val processor = frameProcessor ?: return mapOf("success" to false, "confidence" to 0.0, "warpPath" to null)
        val imagePath = arguments["imagePath"] as? String ?: return mapOf("success" to false, "confidence" to 0.0, "warpPath" to null)
        return processor.recognizeSheet(imagePath)
    }

    /**
     * Template-driven recognition from a still image.
     */
    fun recognizeTemplate(arguments: Map<*, *>): Map<String, Any?> {
        // Checks run in this order: path, template map, OpenCV, decode. Each failure returns its
        // own reason.
        val imagePath = arguments["imagePath"] as? String
            ?: return mapOf("success" to false, "reason" to "missing_imagePath")
        val template = arguments["template"] as? Map<*, *>
            ?: return mapOf("success" to false, "reason" to "missing_template")
        if (!OpenCvInit.ensureReady()) {
            return mapOf("success" to false, "reason" to "opencv_not_ready")
        }
        val src = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR)
        // imread yields an empty Mat when the file can't be read or decoded. It is released here
        // because the try/finally below has not been entered yet.
        if (src.empty()) {
            src.release()
            return mapOf("success" to false, "reason" to "image_decode_failed")
        }
        try {
            // Debug dump directory, if external storage is available.
            val preprocessDir = appContext?.getExternalFilesDir(null)?.let { File(it, "aruco_dbg") }
            // Optional digit model path supplied by the host.
            val digitModelPath = arguments["digitModelPath"] as? String
            // preprocessDir is null when there is no stored context or no external files dir.
            val result = templateRecognizer.recognize(src, template, preprocessDir, digitModelPath)
            Log.d(
                "SheetDetector",
                "recognizeTemplate success=${result.success} answers=${result.answers.size} " +
                    "reason=${result.reason} dump=${preprocessDir?.absolutePath}"
            )
            if (!result.success) {
                return mapOf("success" to false, "reason" to result.reason)
            }
            // Each question's option rectangles are flattened into x/y/width/height maps for the
            // channel.
            val answers = result.answers.map { q ->
                mapOf(
                    "questionNo" to q.questionNo,
                    "answer" to q.answer,
                    "confidence" to q.confidence,
                    "optionRects" to q.optionRects.map { r ->
                        mapOf("x" to r.x, "y" to r.y, "width" to r.width, "height" to r.height)
                    }
                )
            }
            return mapOf(
                "success" to true,
                "warpJpeg" to result.warpBytes,
                "warpWidth" to result.warpWidth,
                "warpHeight" to result.warpHeight,
                "studentNo" to result.studentNo,
                "answers" to answers
            )
        } finally {
            // Releases the Mat on every path after a successful decode, including exceptions
            // thrown by the recognizer.
            src.release()
        }
    }

    /**
     * Resets the stabilizer, detaches the camera (which bumps the generation) and drops the
     * repository and processor. A frame that still arrives afterwards finds frameProcessor null
     * and is logged and skipped.
     */
    fun dispose() {
        Log.d("SheetDetector", "dispose detector manager")
        synchronized(stabilizer) {
            stabilizer.reset()
        }
        detachNativePreview()
        templateRepository = null
        frameProcessor = null
    }

    private fun processBitmapFrame(bitmap: Bitmap) {
        val generation = cameraGeneration.get()
        if (zoomPending) return
        val processor = frameProcessor
        if (processor == null) {
            Log.e("SheetDetector", "frameProcessor is null!")
            return
        }
        emitFrameResult(processor.processBitmap(bitmap), generation)
    }

    internal fun processLumaFrame(
        lumaBytes: ByteArray,
        frameWidth: Int,
        frameHeight: Int,
        rowStride: Int,
        pixelStride: Int,
        rotationDegrees: Int
    ) {
        // The generation is read before the zoomPending check and before processing. A zoom or
        // detach that happens while this frame is processed therefore causes emitFrameResult to
        // discard it.
        val generation = cameraGeneration.get()
        if (zoomPending) return
        val processor = frameProcessor
        if (processor == null) {
            Log.e("SheetDetector", "frameProcessor is null!")
            return
        }
        emitFrameResult(
            processor.processLumaFrame(
                lumaBytes = lumaBytes,
                frameWidth = frameWidth,
                frameHeight = frameHeight,
                rowStride = rowStride,
                pixelStride = pixelStride,
                rotation = rotationDegrees
            ),
            generation
        )
    }

    private fun emitFrameResult(rawResult: FrameDetectionResult, generation: Int) {
        // The generation check and stabilize run under one lock. A frame from before a zoom can
        // thus either be stabilized before the zoom's reset or be discarded, but never fed in
        // after it.
        val result = synchronized(stabilizer) {
            if (generation != cameraGeneration.get()) {
                // A discarded frame's bitmap is recycled here. The return leaves emitFrameResult
                // entirely.
                rawResult.previewBitmap?.recycle()
                return
            }
            stabilizer.stabilize(rawResult)
        }
        val stableFrames = (result.debug["stableFrames"] as? Number)?.toInt()
        // The counter is incremented after the first test. Every 12th frame is logged (pre-values
        // 0, 12, …), and frames with a reason also log when the new value is a multiple of 4
        // (pre-values 3, 7, 11, …). Any frame whose stableFrames equals 2 is logged too.
        if (frameLogCounter++ % 12 == 0 ||
            rawResult.debug["reason"] != null && frameLogCounter % 4 == 0 ||
            stableFrames == 2
        ) {
            Log.d(
                "SheetDetector",
                "frame: detected=${rawResult.detected} conf=${"%.2f".format(rawResult.confidence)} " +
                    "roi=${rawResult.roiRect.joinToString(prefix = "[", postfix = "]") { "%.2f".format(it) }} " +
                    "reason=${rawResult.debug["reason"]}"
            )
            Log.d(
                "SheetDetector",
                "event: detected=${result.detected} stable=${result.stable} conf=${"%.2f".format(result.confidence)} " +
                    "corners=${result.corners.size} markers=${result.markerCenters.size} roi=${result.roiRect.size} " +
                    "previewBytes=${result.previewJpegBytes?.size ?: 0} " +
                    "roiStage=${result.debug["roiStage"]} stableFrames=${result.debug["stableFrames"]} " +
                    "stableReason=${result.debug["stableReason"]} sink=${eventSink != null}"
            )
        }
        // The payload is built first and the bitmap recycled afterwards, so only the payload
        // crosses to the main thread.
        val payload = DetectionResultMapper.toFrameEvent(result)
        result.previewBitmap?.recycle()
        mainHandler.post {
            // Checked again on the main thread, because a zoom or detach may happen between post
            // and run.
            if (generation != cameraGeneration.get()) return@post
            // With no sink the event is only logged as dropped.
            if (eventSink == null) {
                Log.e("SheetDetector", "eventSink is null, frame event dropped")
            }
            eventSink?.success(payload)
        }
    }
}
