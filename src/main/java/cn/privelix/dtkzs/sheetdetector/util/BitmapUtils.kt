/*
 * Decodes, encodes, crops, rotates and caches bitmaps as JPEG, and turns byte arrays into Base64
 * text. The object holds no state, so its methods can be called in any order. A typical path
 * decodes bytes, crops or rotates the result, then encodes it and converts it to Base64.
 */
package cn.privelix.dtkzs.sheetdetector.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

object BitmapUtils {

    fun decodeJpeg(bytes: ByteArray): Bitmap? {
        // Returns null when the bytes cannot be decoded as an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun encodeJpeg(bitmap: Bitmap, quality: Int = 82): ByteArray {
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        return output.toByteArray()
    }

    fun toBase64(bytes: ByteArray?): String? {
        // Null or empty input gives null rather than an empty string.
        if (bytes == null || bytes.isEmpty()) return null
        // NO_WRAP keeps the output on a single line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    // Crops by fractions of the bitmap size, then downscales so the longest edge fits maxLongestEdge.
    fun cropNormalized(
        bitmap: Bitmap,
        left: Double,
        top: Double,
        right: Double,
        bottom: Double,
        maxLongestEdge: Int = 480
    ): Bitmap {
        // Fractions are clamped so the crop origin stays inside the bitmap and width and height
        // stay between 1 and the remaining pixels; for example, a bitmap 1000 wide with left 0.9
        // and right 1.2 gives x 900 and width 100.
        val safeLeft = (bitmap.width * left).toInt().coerceIn(0, bitmap.width - 1)
        val safeTop = (bitmap.height * top).toInt().coerceIn(0, bitmap.height - 1)
        val safeWidth = ((right - left) * bitmap.width).toInt().coerceIn(1, bitmap.width - safeLeft)
        val safeHeight = ((bottom - top) * bitmap.height).toInt().coerceIn(1, bitmap.height - safeTop)
        val cropped = Bitmap.createBitmap(bitmap, safeLeft, safeTop, safeWidth, safeHeight)
        val longestEdge = maxOf(cropped.width, cropped.height)
        if (longestEdge <= maxLongestEdge) {
            return cropped
        }
        // For example, a 960x720 crop with a limit of 480 scales by 0.5 to 480x360.
        val scale = maxLongestEdge.toFloat() / longestEdge.toFloat()
        return Bitmap.createScaledBitmap(
            cropped,
            max(1, (cropped.width * scale).toInt()),
            max(1, (cropped.height * scale).toInt()),
            true
        )
    }

    fun rotate(bitmap: Bitmap, rotation: Int): Bitmap {
        // Any multiple of 360, including negative ones, returns the same bitmap instance.
        if (rotation % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun saveToCache(context: Context, bitmap: Bitmap, fileName: String): String {
        // An existing file with this name is overwritten, and JPEG quality is fixed at 90.
        val outputFile = File(context.cacheDir, fileName)
        FileOutputStream(outputFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
        }
        return outputFile.absolutePath
    }
}
