/*
 * Normalises an image point to the [0, 1] range and rotates landscape frames a quarter turn
 * clockwise to match a portrait preview.
 */
package cn.privelix.dtkzs.sheetdetector

import org.opencv.core.Point

/**
 * OpenCV 图像坐标到手机预览画布坐标的映射。
 */
object PreviewCoordinateMapper {
    /**
     * 把图像中的点归一化到 [0, 1]；横版图像按顺时针 90 度查看的方向映射。
     */
    fun mapImagePointToPreview(
        point: Point,
        imageWidth: Int,
        imageHeight: Int,
    ): Pair<Double, Double> {
        // For example, on a 1920x1080 frame the point (480, 540) gives (0.25, 0.5), which maps to
        // preview (0.5, 0.75).
        val safeX = (point.x / imageWidth).coerceIn(0.0, 1.0)
        val safeY = (point.y / imageHeight).coerceIn(0.0, 1.0)
        // Square images count as portrait and are not rotated.
        return if (imageWidth > imageHeight) {
            // 横版图像，预览按顺时针 90 度展示：
            // preview_x = image_y, preview_y = 1 - image_x
            safeY to (1.0 - safeX)
        } else {
            safeX to safeY
        }
    }
}
