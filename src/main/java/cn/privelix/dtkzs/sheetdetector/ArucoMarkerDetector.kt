package cn.privelix.dtkzs.sheetdetector

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Detects ArUco markers through the shared native detector.
 */
class ArucoMarkerDetector(
    private val targetIds: Set<Int> = setOf(0, 1, 2, 3),
    /** Long sides passed to the native detector. */
    private val workingLongSides: List<Int> = emptyList(),
) {
    data class Marker(
        val id: Int,
        val cornersOnFrame: List<Point>,
        val centerOnFrame: Point,
        val hamming: Int,
    ) {
        /**
         * Example: hamming 0 gives 1.0 and 4 gives 0.75; 16 or more clamps to 0.
         */
        val score: Double get() = (1.0 - hamming / 16.0).coerceIn(0.0, 1.0)
    }

    fun detect(gray: Mat): List<Marker> {
        // An empty workingLongSides is passed as an empty array.
        val results = SharedSheetCore.detect(gray.nativeObjAddr, workingLongSides.toIntArray())
        // Each marker is 10 values: id, hamming, then four corner (x, y) pairs.
        require(results.size % 10 == 0) { "Invalid shared detector result" }
        return results.toList().chunked(10).map { chunk ->
            val corners = (0 until 4).map { index ->
                val offset = index * 2
                // Corner i is read from chunk[2+2i] and chunk[3+2i].
                Point(chunk[2 + offset], chunk[3 + offset])
            }
            Marker(
                id = chunk[0].toInt(),
                cornersOnFrame = corners,
                centerOnFrame = Point(corners.map { it.x }.average(), corners.map { it.y }.average()),
                hamming = chunk[1].toInt(),
            )
        }
    }
}
