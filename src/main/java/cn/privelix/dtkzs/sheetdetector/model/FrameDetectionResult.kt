/*
 * Carries one frame's detection outcome: a found flag and a confidence score, flat coordinate
 * lists, an optional preview as a bitmap or JPEG bytes, the frame size, a stability flag and a
 * debug map.
 */
package cn.privelix.dtkzs.sheetdetector.model

import android.graphics.Bitmap

data class FrameDetectionResult(
    val detected: Boolean,
    val confidence: Double,
    val corners: List<Double> = emptyList(),
    val markerCenters: List<Double> = emptyList(),
    val roiRect: List<Double> = emptyList(),
    val previewBitmap: Bitmap? = null,
    val previewJpegBytes: ByteArray? = null,
    val frameWidth: Int = 0,
    val frameHeight: Int = 0,
    val stable: Boolean = false,
    val debug: Map<String, Any?> = emptyMap()
)
