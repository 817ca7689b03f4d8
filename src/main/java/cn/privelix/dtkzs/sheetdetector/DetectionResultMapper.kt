/*
 * Turns a frame detection result into a string-keyed event map of type frameDetection. It copies
 * the detection fields unchanged and adds a preview only for stable results.
 */
package cn.privelix.dtkzs.sheetdetector

import cn.privelix.dtkzs.sheetdetector.model.FrameDetectionResult
import cn.privelix.dtkzs.sheetdetector.util.BitmapUtils

internal object DetectionResultMapper {
    fun toFrameEvent(result: FrameDetectionResult): Map<String, Any?> {
        // The preview image is only sent once the detection is stable
        val previewBytes = if (result.stable) {
            // Ready JPEG bytes take priority; otherwise the preview bitmap is encoded, and with
            // neither the preview stays null.
            result.previewJpegBytes ?: result.previewBitmap?.let {
                BitmapUtils.encodeJpeg(it, 92)
            }
        } else {
            null
        }
        return mapOf(
            "type" to "frameDetection",
            "detected" to result.detected,
            "confidence" to result.confidence,
            "corners" to result.corners,
            "markerCenters" to result.markerCenters,
            "roiRect" to result.roiRect,
            "previewImageBase64" to BitmapUtils.toBase64(previewBytes),
            "stable" to result.stable,
            "frameWidth" to result.frameWidth,
            "frameHeight" to result.frameHeight,
            "debug" to result.debug,
        )
    }
}
