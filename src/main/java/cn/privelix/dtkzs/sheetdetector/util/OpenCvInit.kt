/*
 * Loads OpenCV's native library on demand and limits OpenCV to one thread. After a success, later
 * calls return true immediately; after a failure, the next call tries again.
 */
package cn.privelix.dtkzs.sheetdetector.util

import org.opencv.android.OpenCVLoader
import org.opencv.core.Core

object OpenCvInit {
    @Volatile
    private var initialized = false

    fun ensureReady(): Boolean {
        if (initialized) return true
        // A thrown exception counts as failure.
        val success = runCatching {
            OpenCVLoader.initLocal().also { ready ->
                if (ready) {
                    Core.setNumThreads(1)
                }
            }
        }.getOrDefault(false)
        initialized = success
        return success
    }
}
