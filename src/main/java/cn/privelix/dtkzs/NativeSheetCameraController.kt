/*
 * Drives a back-camera session for a sheet scanner: a preview, throttled luma analysis and
 * on-demand still capture. Calling attach stores the PreviewView and starts the chain: the camera
 * provider is resolved, layout is awaited if needed, and the three use cases are bound together
 * under one viewport. Analysis frames run on a single background executor and pass through several
 * gates before a cropped luma copy reaches onFrameLuma. These gates are the enable flag, zoom
 * settling, a settle deadline, a minimum interval and a busy flag. Zoom changes and the settle
 * deadlines share state with that analyzer. After dispose, pending callbacks stop binding or
 * reporting the camera as ready.
 */
package cn.privelix.dtkzs

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import android.util.Rational
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.ResolutionInfo
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Callbacks from CameraX listeners and zoom results run on the main executor; only analyzeFrame
 * runs on cameraExecutor.
 */
class NativeSheetCameraController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val onFrameLuma: (ByteArray, Int, Int, Int, Int, Int) -> Unit
) {
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var lastAnalyzeMs = 0L
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val analysisBusy = AtomicBoolean(false)
    private val analysisGeometryLogged = AtomicBoolean(false)
    private val zoomSettling = CameraZoomSettling()
    /**
     * Volatile because it is written on the main thread and read by the analyzer thread.
     */
    @Volatile
    private var analysisEnabled = true
    /**
     * Analysis is suppressed until elapsedRealtime reaches this value; it is moved forward after
     * binding and after re-enabling analysis.
     */
    @Volatile
    private var analyzeAfterMs = 0L
    private var boundCamera: Camera? = null

    private var previewView: PreviewView? = null
    private var disposed = false

    /**
     * Must be called before any capture or zoom call can succeed, since imageCapture and
     * boundCamera are only set once binding finishes.
     */
    fun attach(preview: PreviewView) {
        previewView = preview
        preview.setBackgroundColor(Color.TRANSPARENT)
        preview.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        preview.scaleType = PreviewView.ScaleType.FIT_CENTER
        startCamera()
    }

    /**
     * The JPEG is written to a uniquely named cache file, read back into memory and deleted.
     * onResult gets the bytes, or null if nothing is bound, the save fails or the read fails.
     */
    fun captureStill(onResult: (ByteArray?) -> Unit) {
        val capture = imageCapture
        if (capture == null) {
            Log.e("NativeSheetCamera", "captureStill requested but imageCapture is null")
            onResult(null)
            return
        }
        Log.d("NativeSheetCamera", "captureStill start")
        val outputFile = File(context.cacheDir, "native_capture_${System.currentTimeMillis()}.jpg")
        val options = ImageCapture.OutputFileOptions.Builder(outputFile).build()
        capture.takePicture(
            options,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // A failed read becomes null rather than an exception, so the file is still
                    // deleted and onResult still runs.
                    val bytes = runCatching { outputFile.readBytes() }.getOrNull()
                    Log.d(
                        "NativeSheetCamera",
                        "captureStill saved bytes=${bytes?.size ?: -1} path=${outputFile.absolutePath}"
                    )
                    outputFile.delete()
                    onResult(bytes)
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e("NativeSheetCamera", "captureStill failed", exception)
                    outputFile.delete()
                    onResult(null)
                }
            }
        )
    }

    /**
     * When analysis is re-enabled, frames are held back for RESUME_SETTLE_DELAY_MS. lastAnalyzeMs
     * is zeroed so the interval check passes immediately afterwards. For example, enabling at 5000
     * ms lets the first frame at or after 5250 ms through.
     */
    fun setAnalysisEnabled(enabled: Boolean) {
        analysisEnabled = enabled
        if (enabled) {
            analyzeAfterMs = SystemClock.elapsedRealtime() + RESUME_SETTLE_DELAY_MS
            lastAnalyzeMs = 0L
        }
        Log.d("NativeSheetCamera", "analysis enabled=$enabled")
    }

    /**
     * Before binding or after dispose, this reports ready=false with a placeholder range of 1.0 so
     * callers always get the same four keys.
     */
    fun getCameraZoomState(): Map<String, Any> {
        val camera = boundCamera
        val state = camera?.cameraInfo?.zoomState?.value
        if (state == null || disposed) {
            return mapOf(
                "ready" to false,
                "minZoom" to 1.0,
                "maxZoom" to 1.0,
                "zoom" to 1.0
            )
        }
        return mapOf(
            "ready" to true,
            "minZoom" to state.minZoomRatio.toDouble(),
            "maxZoom" to state.maxZoomRatio.toDouble(),
            "zoom" to state.zoomRatio.toDouble()
        )
    }

    /**
     * The request is clamped to the camera's current range, and analysis is held from begin()
     * until finish() is called on every exit path. The result is the fresh zoom state, or a
     * failure if the camera is not ready, clamping rejects the range, or the camera changed while
     * the request was pending.
     */
    fun setCameraZoomRatio(zoom: Double, onResult: (Result<Map<String, Any>>) -> Unit) {
        val camera = boundCamera
        val state = camera?.cameraInfo?.zoomState?.value
        if (disposed || camera == null || state == null) {
            onResult(Result.failure(IllegalStateException("Camera is not ready")))
            return
        }
        val clampedZoom = try {
            CameraZoomRange(state.minZoomRatio, state.maxZoomRatio).clamp(zoom)
        } catch (error: IllegalArgumentException) {
            onResult(Result.failure(error))
            return
        }

        val settlement = zoomSettling.begin()

        try {
            val future = camera.cameraControl.setZoomRatio(clampedZoom)
            future.addListener(
                {
                    val result = runCatching {
                        // get() rethrows any failure of the zoom request, which runCatching turns
                        // into a failed Result.
                        future.get()
                        if (disposed || boundCamera !== camera) {
                            throw IllegalStateException("Camera was closed")
                        }
                        getCameraZoomState()
                    }
                    // Release the analysis hold once the zoom request has completed.
                    zoomSettling.finish(settlement, SystemClock.elapsedRealtime())
                    onResult(result)
                },
                ContextCompat.getMainExecutor(context)
            )
        } catch (error: Exception) {
            // Covers setZoomRatio or addListener throwing synchronously, so the settlement is
            // still released.
            zoomSettling.finish(settlement, SystemClock.elapsedRealtime())
            onResult(Result.failure(error))
        }
    }

    /**
     * The flag is set first so that provider or layout callbacks still in flight skip binding.
     */
    fun dispose() {
        Log.d("NativeSheetCamera", "dispose camera controller")
        disposed = true
        boundCamera = null
        cameraProvider?.unbindAll()
        cameraExecutor.shutdown()
    }

    private fun startCamera() {
        // Only the surface captured here is bound later; if attach is called again with another
        // view, the identity checks below drop this stale request.
        val surface = previewView ?: return
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            if (disposed) {
                return@addListener
            }
            cameraProvider = future.get()
            // Binding needs the view's final width and height for the fallback viewport, so it
            // waits for the next layout pass if layout is missing or pending.
            if (!surface.isLaidOut || surface.isLayoutRequested) {
                surface.addOnLayoutChangeListener(
                    object : android.view.View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: android.view.View?,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // One-shot: the listener removes itself so a later relayout does not
                            // bind the use cases again.
                            view?.removeOnLayoutChangeListener(this)
                            if (!disposed && previewView === surface) {
                                bindUseCases(surface)
                            }
                        }
                    }
                )
            } else {
                if (!disposed && previewView === surface) {
                    bindUseCases(surface)
                }
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * All earlier use cases are unbound first, then preview, analysis and capture are bound as one
     * group so they share the viewport's crop.
     */
    private fun bindUseCases(surface: PreviewView) {
        val provider = cameraProvider ?: return

        val preview = Preview.Builder()
            .setResolutionSelector(SheetCameraResolutionPolicy.preview())
            .build()
            .also { it.setSurfaceProvider(surface.surfaceProvider) }

        // With KEEP_ONLY_LATEST, a new frame is only delivered after the previous ImageProxy is
        // closed, which is why analyzeFrame closes it on every path.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(SheetCameraResolutionPolicy.analysis())
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also { analysis ->
                analysis.setAnalyzer(cameraExecutor, ::analyzeFrame)
            }

        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setResolutionSelector(SheetCameraResolutionPolicy.capture())
            .build()
        imageCapture = capture
        analysisGeometryLogged.set(false)

        provider.unbindAll()
        // If the view offers no viewport, one is built from its pixel size and display rotation.
        // For example, a 1080x1440 view gives a 3:4 rational with FIT scaling.
        val viewPort = surface.viewPort ?: ViewPort.Builder(
            Rational(surface.width, surface.height),
            surface.display?.rotation ?: android.view.Surface.ROTATION_0
        )
            .setScaleType(ViewPort.FIT)
            .build()
        val useCaseGroup = UseCaseGroup.Builder()
            .addUseCase(preview)
            .addUseCase(analysis)
            .addUseCase(capture)
            .setViewPort(viewPort)
            .build()

        boundCamera = provider.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            useCaseGroup
        )

        // Passes the preview crop size and rotation to the parent layout when it is a
        // SheetCameraPreviewLayout, so that layout can match the camera aspect ratio.
        preview.resolutionInfo?.let { info ->
            (surface.parent as? SheetCameraPreviewLayout)?.updateCameraAspectRatio(
                info.cropRect.width(),
                info.cropRect.height(),
                info.rotationDegrees
            )
        }

        Log.i(
            "NativeSheetCamera",
            "resolution policy=4:3 sensor-space " +
                "analysisTarget=1280x960 " +
                "captureTarget=1920x1440 " +
                "view=${surface.width}x${surface.height} scale=${surface.scaleType}; " +
                "preview=${describeResolution(preview.resolutionInfo)}; " +
                "analysis=${describeResolution(analysis.resolutionInfo)}; " +
                "capture=${describeResolution(capture.resolutionInfo)}"
        )

        // Frames from the first 1200 ms after binding are dropped.
        analyzeAfterMs = SystemClock.elapsedRealtime() + FOCUS_SETTLE_DELAY_MS
        // Apply the range's default zoom once the camera is bound.
        boundCamera?.cameraInfo?.zoomState?.value?.let { zoomState ->
            setCameraZoomRatio(
                CameraZoomRange(
                    zoomState.minZoomRatio,
                    zoomState.maxZoomRatio
                ).defaultRatio.toDouble()
            ) { result ->
                result.exceptionOrNull()?.let {
                    Log.w("NativeSheetCamera", "Default zoom failed", it)
                }
            }
        }
        Log.d("NativeSheetCamera", "camera bound, wait ${FOCUS_SETTLE_DELAY_MS}ms before analysis")
    }

    /**
     * Gates run in order and each one closes the frame before returning. A frame at 10200 ms after
     * one analyzed at 9500 ms passes the interval check, since 700 is not under 700; one at 10000
     * ms is dropped.
     */
    private fun analyzeFrame(imageProxy: ImageProxy) {
        val now = SystemClock.elapsedRealtime()
        if (!analysisEnabled || zoomSettling.blocksAnalysis(now)) {
            imageProxy.close()
            return
        }
        if (now < analyzeAfterMs) {
            imageProxy.close()
            return
        }
        if (now - lastAnalyzeMs < ANALYSIS_INTERVAL_MS) {
            imageProxy.close()
            return
        }
        // Claims the busy flag atomically so only one frame is processed at a time; it is cleared
        // in the finally block.
        if (!analysisBusy.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }
        try {
            lastAnalyzeMs = now
            val buffer = imageProxy.planes[0]
            val cropRect = imageProxy.cropRect
            // Geometry is logged once per binding, because bindUseCases resets this flag.
            if (analysisGeometryLogged.compareAndSet(false, true)) {
                Log.i(
                    "NativeSheetCamera",
                    "first analysis frame=${imageProxy.width}x${imageProxy.height} " +
                        "crop=$cropRect rotation=${imageProxy.imageInfo.rotationDegrees} " +
                        "zoom=${boundCamera?.cameraInfo?.zoomState?.value?.zoomRatio}"
                )
            }
            // Copy only the cropped region of the luma plane for the detector.
            val lumaBytes = CameraLumaCrop.copy(
                buffer.buffer,
                buffer.rowStride,
                buffer.pixelStride,
                cropRect.left,
                cropRect.top,
                cropRect.width(),
                cropRect.height()
            )
            // The copy is reported with the crop width as its row stride and a pixel stride of 1,
            // plus the frame's rotation.
            onFrameLuma(
                lumaBytes,
                cropRect.width(),
                cropRect.height(),
                cropRect.width(),
                1,
                imageProxy.imageInfo.rotationDegrees
            )
        } finally {
            // Closing the proxy here lets CameraX deliver the next frame even if the copy or the
            // callback throws.
            imageProxy.close()
            analysisBusy.set(false)
        }
    }

    private fun describeResolution(info: ResolutionInfo?): String {
        return info?.let {
            "${it.resolution} crop=${it.cropRect} rotation=${it.rotationDegrees}"
        } ?: "pending"
    }

    companion object {
        /**
         * Minimum gap between analyzed frames, in milliseconds.
         */
        private const val ANALYSIS_INTERVAL_MS = 700L
        /**
         * Delay after binding before analysis starts, in milliseconds.
         */
        private const val FOCUS_SETTLE_DELAY_MS = 1200L
        /**
         * Delay after re-enabling analysis before frames are analyzed again, in milliseconds.
         */
        private const val RESUME_SETTLE_DELAY_MS = 250L
    }
}
