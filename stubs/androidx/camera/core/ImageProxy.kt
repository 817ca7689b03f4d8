// Stand-in for CameraX (a device): one frame the stand-in camera hands an analyzer, holding the
// filmed image's luma (Y) plane with its strides, the crop rect of the bound viewport and the
// rotation. Closing it lets the camera deliver the next frame.
package androidx.camera.core

import android.graphics.Rect
import java.nio.ByteBuffer

class ImageProxy internal constructor(
    val width: Int,
    val height: Int,
    val planes: Array<PlaneProxy>,
    val cropRect: Rect,
    val imageInfo: ImageInfo,
    private val onClose: () -> Unit,
) : AutoCloseable {
    override fun close() = onClose()

    class PlaneProxy internal constructor(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)
}

/** The rotation that turns the frame upright for the display. */
class ImageInfo internal constructor(val rotationDegrees: Int)
