/*
 * Exposes a SheetCameraPreviewLayout to Flutter as a platform view. On creation, the layout's
 * PreviewView goes to SheetDetectorManager with the application context. dispose stops the
 * layout's backdrop loop first and then detaches the preview from the manager.
 */
package cn.privelix.dtkzs

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import cn.privelix.dtkzs.sheetdetector.SheetDetectorManager
import io.flutter.plugin.platform.PlatformView

/**
 * Native platform view hosting the sheet detector's live camera preview.
 */
class SheetDetectorPlatformView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
) : PlatformView {
    private val cameraLayout = SheetCameraPreviewLayout(context, lifecycleOwner)

    init {
        SheetDetectorManager.attachNativePreview(
            context.applicationContext,
            lifecycleOwner,
            cameraLayout.getPreviewView(),
        )
    }

    override fun getView(): View = cameraLayout

    override fun dispose() {
        cameraLayout.dispose()
        SheetDetectorManager.detachNativePreview()
    }
}
