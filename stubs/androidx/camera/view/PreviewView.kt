// Stand-in for CameraX (a device): the view a camera preview is shown in. It offers the surface
// provider a Preview streams to, the viewport its size and scale type imply, and its stream state,
// which turns STREAMING while the stand-in camera streams to it.
package androidx.camera.view

import android.content.Context
import android.util.Rational
import android.widget.FrameLayout
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class PreviewView(context: Context) : FrameLayout(context) {
    private val streamState = MutableLiveData(StreamState.IDLE)

    var implementationMode = ImplementationMode.PERFORMANCE
    var scaleType = ScaleType.FILL_CENTER

    val previewStreamState: LiveData<StreamState>
        get() = streamState

    val surfaceProvider = Preview.SurfaceProvider { streaming ->
        streamState.postValue(if (streaming) StreamState.STREAMING else StreamState.IDLE)
    }

    /** Null until the view has a size and a display. */
    val viewPort: ViewPort?
        get() {
            val rotation = display?.rotation ?: return null
            if (width <= 0 || height <= 0) return null
            return ViewPort.Builder(Rational(width, height), rotation)
                .setScaleType(if (scaleType == ScaleType.FIT_CENTER) ViewPort.FIT else ViewPort.FILL_CENTER)
                .build()
        }

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    enum class ScaleType { FILL_CENTER, FIT_CENTER }

    enum class StreamState { IDLE, STREAMING }
}
