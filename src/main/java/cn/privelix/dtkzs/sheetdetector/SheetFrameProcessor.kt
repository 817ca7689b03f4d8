/*
 * Runs sheet detection on camera frames and saved photos by turning each input into an upright
 * image and passing it, with the shared TemplateRepository, to one of two SheetLocator instances:
 * previewLocator for live JPEG, luma and bitmap frames, and stillLocator for image files. Live
 * luma frames stay in OpenCV Mats and need a previewLocator that is also a FrameMatLocator.
 * recognizeSheet also writes the located sheet's preview image to a JPEG in the app cache and
 * reports the outcome as a map.
 */
package cn.privelix.dtkzs.sheetdetector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import cn.privelix.dtkzs.sheetdetector.model.FrameDetectionResult
import cn.privelix.dtkzs.sheetdetector.util.BitmapUtils

import java.io.File

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

class SheetFrameProcessor(
    private val context: Context,
    private val templateRepository: TemplateRepository,
    private val previewLocator: SheetLocator,
    private val stillLocator: SheetLocator,
) {
    fun processFrame(jpegBytes: ByteArray, rotation: Int): FrameDetectionResult {
        // A null decode stops here with a non-detected result whose debug reason names the
        // failure.
        val sourceBitmap = BitmapUtils.decodeJpeg(jpegBytes)
            ?: return FrameDetectionResult(
                detected = false,
                confidence = 0.0,
                debug = mapOf("reason" to "jpeg_decode_failed")
            )
        val rotated = BitmapUtils.rotate(sourceBitmap, rotation)
        return previewLocator.locateFrame(rotated, templateRepository)
    }

    /**
     * 实时帧：直接接收原始 Y 平面像素（零 JPEG 编解码）。
     *
     * 将 Y 平面复制为单通道 CV_8UC1 Mat，旋转后转为 BGR 交给定位器。
     */
    fun processLumaFrame(
        lumaBytes: ByteArray,
        frameWidth: Int,
        frameHeight: Int,
        rowStride: Int,
        pixelStride: Int,
        rotation: Int,
    ): FrameDetectionResult {
        // Only a locator that accepts a Mat can be used here; any other locator gets a
        // non-detected result before any Mat is allocated.
        val matLocator = previewLocator as? FrameMatLocator
            ?: return FrameDetectionResult(
                detected = false,
                confidence = 0.0,
                debug = mapOf("reason" to "locator_not_mat_capable")
            )

        // 提取 Y 平面到紧凑的单通道 Mat
        val gray = Mat(frameHeight, frameWidth, CvType.CV_8UC1)
        // Reusable row buffer for strided input. lumaBytes must cover (frameHeight-1)*rowStride +
        // (frameWidth-1)*pixelStride + 1 bytes, or indexing fails.
        val row = ByteArray(frameWidth)
        try {
            for (y in 0 until frameHeight) {
                // Rows start at y * rowStride because rowStride may exceed frameWidth; for
                // example, rowStride 1280 with width 1200 skips 80 padding bytes per row.
                val srcOffset = y * rowStride
                // Packed pixels are copied as one slice of the source row.
                if (pixelStride == 1) {
                    gray.put(y, 0, lumaBytes, srcOffset, frameWidth)
                } else {
                    // Interleaved pixels are picked one by one; with pixelStride 2 and rowStride
                    // 10, row 1 reads offsets 10, 12, 14 and so on.
                    for (x in 0 until frameWidth) {
                        row[x] = lumaBytes[srcOffset + x * pixelStride]
                    }
                    gray.put(y, 0, row)
                }
            }

            // 旋转
            val rotatedGray = rotateGray(gray, rotation)

            // 灰度 → 三通道 BGR Mat
            val bgr = Mat()
            try {
                Imgproc.cvtColor(rotatedGray, bgr, Imgproc.COLOR_GRAY2BGR)
                return matLocator.locateFrameMat(bgr, templateRepository)
            } finally {
                bgr.release()
                // rotateGray returns gray itself for 0 or unmatched angles, so it is released only
                // when it is a separate Mat; otherwise the outer finally would free gray twice.
                if (rotatedGray !== gray) rotatedGray.release()
            }
        } finally {
            // Runs after the inner finally, so gray is freed after rotatedGray and bgr even when
            // the locator throws.
            gray.release()
        }
    }

    private fun rotateGray(gray: Mat, rotation: Int): Mat {
        // Normalizes any integer to 0..359; for example, -90 becomes 270 and 450 becomes 90.
        val r = ((rotation % 360) + 360) % 360
        // Only exact right angles produce a new Mat that the caller must release; any other value,
        // such as 45, returns the input unrotated.
        return when (r) {
            90 -> Mat().also { Core.rotate(gray, it, Core.ROTATE_90_CLOCKWISE) }
            180 -> Mat().also { Core.rotate(gray, it, Core.ROTATE_180) }
            270 -> Mat().also { Core.rotate(gray, it, Core.ROTATE_90_COUNTERCLOCKWISE) }
            else -> gray // 无需旋转，直接复用，不额外分配
        }
    }

    /**
     * Passes the bitmap on as given, with no rotation.
     */
    fun processBitmap(bitmap: Bitmap): FrameDetectionResult {
        return previewLocator.locateFrame(bitmap, templateRepository)
    }

    fun recognizeSheet(imagePath: String): Map<String, Any?> {
        val options = BitmapFactory.Options().apply {
            // Decodes at half width and half height, so only a quarter of the pixels reach the
            // still locator.
            inSampleSize = 2
        }
        // An undecodable file yields a failure map that has no corners key.
        val bitmap = BitmapFactory.decodeFile(imagePath, options) ?: return mapOf(
            "success" to false,
            "confidence" to 0.0,
            "warpPath" to null
        )
        val result = stillLocator.locateFrame(bitmap, templateRepository)
        // 诊断日志
        Log.d(
            "SheetDetector",
            "still: detected=${result.detected} conf=${"%.2f".format(result.confidence)}" +
                " corners=${result.corners.size} markers=${result.markerCenters.size}" +
                " roi=${result.roiRect.size} previewBytes=${result.previewJpegBytes?.size ?: 0}" +
                " roiStage=${result.debug["roiStage"]} reason=${result.debug["reason"]}"
        )
        // Detection counts only with exactly eight corner values; otherwise the corners that were
        // found are still returned, alongside success false.
        if (!result.detected || result.corners.size != 8) {
            return mapOf(
                "success" to false,
                "corners" to result.corners,
                "warpPath" to null,
                "confidence" to result.confidence
            )
        }
        // Uses the ready JPEG bytes if present and otherwise encodes previewBitmap at quality 92;
        // the value stays null when neither exists.
        val warpBytes = result.previewJpegBytes
            ?: result.previewBitmap?.let { BitmapUtils.encodeJpeg(it, 92) }
        val warpPath = warpBytes?.let {
            // The millisecond timestamp gives each call its own file name, unless two calls fall
            // in the same millisecond.
            val output = File(context.cacheDir, "sheet_warp_${System.currentTimeMillis()}.jpg")
            output.writeBytes(it)
            output.absolutePath
        }
        // The bitmap is recycled once its bytes are taken, so it must not be used after this
        // point.
        result.previewBitmap?.recycle()
        // success means a file was written, not just that a sheet was detected.
        return mapOf(
            "success" to (warpPath != null),
            "corners" to result.corners,
            "warpPath" to warpPath,
            "confidence" to result.confidence
        )
    }
}
