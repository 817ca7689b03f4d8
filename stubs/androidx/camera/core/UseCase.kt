// Stand-in for CameraX (a device): the use cases bound to the stand-in camera (preview, analysis,
// still capture), the group and viewport they share, and what each was given once bound.
package androidx.camera.core

import android.graphics.Rect
import android.net.Uri
import android.util.Rational
import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.opencv.core.MatOfByte
import org.opencv.imgcodecs.Imgcodecs

/** The size of the frames a use case gets, the part the viewport shows and their rotation. */
class ResolutionInfo internal constructor(val resolution: Size, val cropRect: Rect, val rotationDegrees: Int)

/**
 * The resolution selector is only carried here: frames always come at the filmed image's own size,
 * unlike CameraX, which picks the frame size from the selector.
 */
abstract class UseCase internal constructor(val resolutionSelector: ResolutionSelector?) {
    /** Known once bound to a camera that has an image; null before. */
    var resolutionInfo: ResolutionInfo? = null
        internal set

    @Volatile
    internal var camera: FilmedCamera? = null
}

class Preview private constructor(resolutionSelector: ResolutionSelector?) : UseCase(resolutionSelector) {
    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider) {
        surfaceProvider = provider
        if (camera != null) provider.onStreaming(true)
    }

    /** Where the preview goes; the stand-in camera tells it when frames start and stop. */
    fun interface SurfaceProvider {
        fun onStreaming(streaming: Boolean)
    }

    class Builder {
        private var resolutionSelector: ResolutionSelector? = null

        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }

        fun build() = Preview(resolutionSelector)
    }
}

/**
 * The backpressure strategy is only stored here: a frame that arrives while the analyzer still
 * holds the previous one is dropped, whereas CameraX with STRATEGY_KEEP_ONLY_LATEST keeps the
 * newest such frame and delivers it once the previous one is closed.
 */
class ImageAnalysis private constructor(
    resolutionSelector: ResolutionSelector?,
    val backpressureStrategy: Int,
) : UseCase(resolutionSelector) {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val frameOpen = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Hands the analyzer a frame unless it still holds the previous one, which drops this one. */
    internal fun deliver(film: Film, cropRect: Rect) {
        val executor = executor ?: return
        val analyzer = analyzer ?: return
        if (!frameOpen.compareAndSet(false, true)) return
        // Frames here carry only the luma plane and a rotation of 0, unlike CameraX's default
        // YUV_420_888 frames, which have three planes and report a rotation that depends on the
        // sensor and the target rotation.
        val plane = ImageProxy.PlaneProxy(film.luma.asReadOnlyBuffer(), film.rowStride, 1)
        val image = ImageProxy(film.width, film.height, arrayOf(plane), cropRect, ImageInfo(0)) {
            frameOpen.set(false)
        }
        try {
            executor.execute { analyzer.analyze(image) }
        } catch (error: RejectedExecutionException) {
            image.close()
        }
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        private var resolutionSelector: ResolutionSelector? = null
        private var backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST

        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }

        fun setBackpressureStrategy(strategy: Int) = apply { backpressureStrategy = strategy }

        fun build() = ImageAnalysis(resolutionSelector, backpressureStrategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

/**
 * The capture mode is only stored and changes nothing about how a picture is taken here, unlike
 * CameraX.
 */
class ImageCapture private constructor(
    resolutionSelector: ResolutionSelector?,
    val captureMode: Int,
) : UseCase(resolutionSelector) {
    /**
     * Writes the filmed image, cut to the viewport, as a JPEG to the requested file on the
     * camera's thread, then reports saved or the error on [executor].
     */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val camera = camera
        val shutter = camera?.shutter
        if (camera == null || shutter == null) {
            executor.execute {
                callback.onError(ImageCaptureException(ImageCaptureException.ERROR_INVALID_CAMERA, "Not bound to a camera", null))
            }
            return
        }
        shutter.execute {
            val saved = runCatching {
                val film = Film.current() ?: throw ImageCaptureException(
                    ImageCaptureException.ERROR_CAPTURE_FAILED,
                    "No image to film: set ${Film.IMAGE_PROPERTY}",
                    null,
                )
                val crop = camera.cropRect(film)
                val visible = film.color.submat(crop.top, crop.bottom, crop.left, crop.right)
                val jpeg = MatOfByte()
                check(Imgcodecs.imencode(".jpg", visible, jpeg)) { "JPEG encoding failed" }
                options.file.writeBytes(jpeg.toArray())
            }
            executor.execute {
                saved.fold(
                    onSuccess = { callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file))) },
                    onFailure = { error ->
                        callback.onError(
                            error as? ImageCaptureException
                                ?: ImageCaptureException(ImageCaptureException.ERROR_FILE_IO, error.message ?: "", error),
                        )
                    },
                )
            }
        }
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        private var resolutionSelector: ResolutionSelector? = null
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY

        fun setCaptureMode(mode: Int) = apply { captureMode = mode }

        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }

        fun build() = ImageCapture(resolutionSelector, captureMode)
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause) {
    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_CAPTURE_FAILED = 2
        const val ERROR_INVALID_CAMERA = 4
    }
}

/** The visible part of the frame that all use cases in a group share. */
class ViewPort private constructor(val aspectRatio: Rational, val rotation: Int, val scaleType: Int) {
    class Builder(private val aspectRatio: Rational, private val rotation: Int) {
        private var scaleType = FILL_CENTER

        fun setScaleType(scaleType: Int) = apply { this.scaleType = scaleType }

        fun build() = ViewPort(aspectRatio, rotation, scaleType)
    }

    companion object {
        const val FILL_CENTER = 1
        const val FIT = 3
    }
}

class UseCaseGroup private constructor(val useCases: List<UseCase>, val viewPort: ViewPort?) {
    class Builder {
        private val useCases = mutableListOf<UseCase>()
        private var viewPort: ViewPort? = null

        fun addUseCase(useCase: UseCase) = apply { useCases += useCase }

        fun setViewPort(viewPort: ViewPort) = apply { this.viewPort = viewPort }

        fun build() = UseCaseGroup(useCases.toList(), viewPort)
    }
}
