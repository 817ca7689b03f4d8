// Stand-in for OpenCV's Android glue: OpenCV's Android natives can't run here, so initLocal loads
// Debian's OpenCV native library (found on java.library.path) for the OpenCV Java API.
package org.opencv.android

import org.opencv.core.Core

object OpenCVLoader {
    /** True once the native library is loaded; false when it can't be found or loaded. */
    @JvmStatic
    fun initLocal(): Boolean = runCatching { System.loadLibrary(Core.NATIVE_LIBRARY_NAME) }.isSuccess
}
