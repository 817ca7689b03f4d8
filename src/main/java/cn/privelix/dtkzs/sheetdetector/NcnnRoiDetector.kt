/*
 * Runs a native sheet-region detector that is initialised once with the app assets at
 * construction; detect turns the returned float array into a box, a score and an optional
 * eight-value polygon.
 */
package cn.privelix.dtkzs.sheetdetector

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import cn.privelix.dtkzs.sheetdetector.model.SheetRoiDetection

class NcnnRoiDetector(context: Context) {
    private val nativeBridge = NcnnRoiDetectorNative()
    val isReady: Boolean = nativeBridge.initNative(context.assets)

    /**
     * Synchronized, so concurrent callers on one instance never enter the native detector
     * together.
     */
    @Synchronized
    fun detect(bitmap: Bitmap): SheetRoiDetection? {
        if (!isReady) {
            return null
        }
        val flat = nativeBridge.detectNative(bitmap) ?: return null
        if (flat.size < 5) {
            return null
        }
        val bbox = flat.slice(0..3).map { it.toDouble() }
        val score = flat[4].toDouble()
        // Corners need indices 5 to 12, so a 9-float result yields an empty polygon.
        val corners = if (flat.size >= 13) {
            flat.slice(5..12).map { it.toDouble() }
        } else {
            emptyList()
        }
        return SheetRoiDetection(
            rect = bbox,
            confidence = score,
            polygon = corners,
        )
    }

    private class NcnnRoiDetectorNative {
        external fun initNative(assetManager: AssetManager): Boolean

        external fun detectNative(bitmap: Bitmap): FloatArray?
    }

    companion object {
        init {
            System.loadLibrary("sheetdetector_ncnn")
        }
    }
}
