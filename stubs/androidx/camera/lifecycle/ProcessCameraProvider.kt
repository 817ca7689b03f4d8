// Stand-in for CameraX (a device): the process-wide provider of the stand-in back camera, which
// films the image file named by the system property `dtkzs.camera.image` while use cases are
// bound to a started lifecycle, and closes when that lifecycle is destroyed.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FilmedCamera
import androidx.camera.core.UseCaseGroup
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val backCamera = FilmedCamera()

    /** Binds the group's use cases to the back camera (the only one there is). Main thread only. */
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        useCaseGroup: UseCaseGroup,
    ): Camera = backCamera.also { it.bind(lifecycleOwner, useCaseGroup) }

    fun unbindAll() = backCamera.unbindAll()

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
