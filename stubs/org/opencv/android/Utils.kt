// Stand-in for OpenCV's Android glue: copies pixels between an android.graphics.Bitmap
// (ARGB_8888) and an OpenCV Mat (RGBA; matToBitmap also takes 1- and 3-channel Mats) in Kotlin,
// since OpenCV's Android natives can't run here.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Utils {
    /** Fills [mat] with the bitmap's pixels as an 8-bit RGBA Mat of the same size. */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { index, color ->
            bytes[index * 4] = (color shr 16).toByte()
            bytes[index * 4 + 1] = (color shr 8).toByte()
            bytes[index * 4 + 2] = color.toByte()
            bytes[index * 4 + 3] = (color ushr 24).toByte()
        }
        mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /** Writes an 8-bit gray, RGB or RGBA Mat into a bitmap of the same size. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        require(mat.cols() == bitmap.width && mat.rows() == bitmap.height) { "Mat and Bitmap sizes differ" }
        val rgba = Mat()
        when (mat.type()) {
            CvType.CV_8UC1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
            CvType.CV_8UC3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
            CvType.CV_8UC4 -> mat.copyTo(rgba)
            else -> throw IllegalArgumentException("Unsupported Mat type ${CvType.typeToString(mat.type())}")
        }
        val bytes = ByteArray(mat.cols() * mat.rows() * 4)
        rgba.get(0, 0, bytes)
        rgba.release()
        val pixels = IntArray(mat.cols() * mat.rows()) { index ->
            (bytes[index * 4 + 3].toInt() and 0xff shl 24) or
                (bytes[index * 4].toInt() and 0xff shl 16) or
                (bytes[index * 4 + 1].toInt() and 0xff shl 8) or
                (bytes[index * 4 + 2].toInt() and 0xff)
        }
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }
}
