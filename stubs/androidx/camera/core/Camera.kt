// Stand-in for CameraX (a device): the back camera. While use cases are bound and their lifecycle
// is started, it films the image file named by the system property `dtkzs.camera.image`: it hands
// each analyzer that image's luma plane as frames about 30 times a second on the analyzer's
// executor, writes it as a JPEG for a still capture, reports a fixed zoom range whose ratio
// setZoomRatio changes, and tells the preview when it streams.
package androidx.camera.core

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}

interface CameraInfo {
    val zoomState: LiveData<ZoomState>
}

interface CameraControl {
    /** Completes once the ratio is applied; fails when it lies outside the zoom range. */
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>
}

class ZoomState internal constructor(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** The filmed image: its colour pixels for captures and its luma plane, rows padded like a sensor's. */
internal class Film(val color: Mat, val luma: ByteBuffer, val rowStride: Int) {
    val width get() = color.cols()
    val height get() = color.rows()

    companion object {
        const val IMAGE_PROPERTY = "dtkzs.camera.image"
        private var source: Pair<String, Long>? = null
        private var film: Film? = null

        /** The image named by [IMAGE_PROPERTY], read again when the path or the file changes; null without one. */
        @Synchronized
        fun current(): Film? {
            val path = System.getProperty(IMAGE_PROPERTY) ?: return null
            val key = path to File(path).lastModified()
            if (key != source) {
                System.loadLibrary(Core.NATIVE_LIBRARY_NAME)
                film = Imgcodecs.imread(path).takeUnless { it.empty() }?.let { color ->
                    val gray = Mat()
                    Imgproc.cvtColor(color, gray, Imgproc.COLOR_BGR2GRAY)
                    val rowStride = (color.cols() + 63) / 64 * 64
                    // As on many sensors, the last row carries no padding.
                    val luma = ByteArray(rowStride * (color.rows() - 1) + color.cols())
                    val row = ByteArray(color.cols())
                    for (y in 0 until color.rows()) {
                        gray.get(y, 0, row)
                        row.copyInto(luma, y * rowStride)
                    }
                    Film(color, ByteBuffer.wrap(luma), rowStride)
                }
                source = key
            }
            return film
        }
    }
}

internal class FilmedCamera : Camera {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val zoom = MutableLiveData(ZoomState(1f, MIN_ZOOM, MAX_ZOOM))
    @Volatile
    private var useCases: List<UseCase> = emptyList()
    @Volatile
    private var viewPort: ViewPort? = null
    @Volatile
    private var owner: LifecycleOwner? = null

    /** The camera's own thread: shoots frames and writes captures; null while nothing is bound. */
    @Volatile
    var shutter: ScheduledExecutorService? = null
        private set
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) unbindAll()
    }

    override val cameraInfo = object : CameraInfo {
        override val zoomState: LiveData<ZoomState> = zoom
    }

    override val cameraControl = object : CameraControl {
        override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
            val applied = SettableFuture.create<Void?>()
            mainHandler.post {
                when {
                    shutter == null -> applied.setException(IllegalStateException("Camera is not active"))
                    ratio !in MIN_ZOOM..MAX_ZOOM ->
                        applied.setException(IllegalArgumentException("Zoom ratio $ratio is out of range"))
                    else -> {
                        zoom.value = ZoomState(ratio, MIN_ZOOM, MAX_ZOOM)
                        applied.set(null)
                    }
                }
            }
            return applied
        }
    }

    /** Adds the group's use cases; the camera opens with zoom 1 when it was closed. */
    fun bind(lifecycleOwner: LifecycleOwner, group: UseCaseGroup) {
        check(owner == null || owner === lifecycleOwner) { "Camera is bound to another lifecycle" }
        if (owner == null) {
            owner = lifecycleOwner
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
            zoom.value = ZoomState(1f, MIN_ZOOM, MAX_ZOOM)
            shutter = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in camera").apply { isDaemon = true } }
                .apply { scheduleAtFixedRate(::shoot, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS) }
        }
        viewPort = group.viewPort
        useCases = useCases + group.useCases
        val film = Film.current()
        group.useCases.forEach { useCase ->
            useCase.camera = this
            useCase.resolutionInfo = film?.let { ResolutionInfo(Size(it.width, it.height), cropRect(it), 0) }
            (useCase as? Preview)?.surfaceProvider?.onStreaming(true)
        }
    }

    fun unbindAll() {
        owner?.lifecycle?.removeObserver(lifecycleObserver)
        owner = null
        shutter?.shutdownNow()
        shutter = null
        useCases.forEach { useCase ->
            useCase.camera = null
            (useCase as? Preview)?.surfaceProvider?.onStreaming(false)
        }
        useCases = emptyList()
    }

    /** The part of the frame the viewport shows: all of it for FIT, else its centred aspect ratio. */
    fun cropRect(film: Film): Rect {
        val port = viewPort
        if (port == null || port.scaleType == ViewPort.FIT) return Rect(0, 0, film.width, film.height)
        val ratio = port.aspectRatio.toDouble()
        val width = minOf(film.width, (film.height * ratio).roundToInt())
        val height = minOf(film.height, (film.width / ratio).roundToInt())
        val left = (film.width - width) / 2
        val top = (film.height - height) / 2
        return Rect(left, top, left + width, top + height)
    }

    private fun shoot() {
        if (owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true) return
        val film = Film.current() ?: return
        useCases.filterIsInstance<ImageAnalysis>().forEach { it.deliver(film, cropRect(film)) }
    }

    companion object {
        const val MIN_ZOOM = 0.5f
        const val MAX_ZOOM = 8f
        private const val FRAME_INTERVAL_MS = 33L
    }
}
