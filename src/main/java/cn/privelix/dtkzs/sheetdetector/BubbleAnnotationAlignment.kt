/*
 * Snaps each expected bubble box of a question onto detected candidate shapes, then decides
 * whether unmatched boxes should follow the matched ones. alignQuestion runs match for every
 * expected box and collects the center offsets of the boxes that found a match. When at least two
 * offsets agree within 12% of the median width and height, their median shift moves the unmatched,
 * non-ambiguous boxes. The result keeps the input order and size.
 */
package cn.privelix.dtkzs.sheetdetector

import kotlin.math.abs
import kotlin.math.hypot

internal object BubbleAnnotationAlignment {
    /**
     * A box is usable only when all four numbers are finite and width and height are positive; cx
     * and cy give its center.
     */
    data class Box(val x: Double, val y: Double, val width: Double, val height: Double) {
        val cx get() = x + width / 2.0
        val cy get() = y + height / 2.0
        fun moved(dx: Double, dy: Double) = copy(x = x + dx, y = y + dy)
        fun valid() = listOf(x, y, width, height).all { it.isFinite() } && width > 0.0 && height > 0.0
    }

    data class Candidate(val box: Box, val rectangularity: Double)
    private data class Match(val box: Box?, val ambiguous: Boolean = false)

    fun alignQuestion(expected: List<Box>, candidates: List<Candidate>): List<Box> {
        val matches = expected.map { match(it, candidates) }
        /**
         * Offsets exist only for matched boxes, e.g. a matched center (105,52) against an expected
         * center (100,50) gives (5,2).
         */
        val offsets = expected.indices.mapNotNull { index -> matches[index].box?.let { it.cx - expected[index].cx to it.cy - expected[index].cy } }
        val valid = expected.filter { it.valid() }
        val widths = valid.map { it.width }
        val heights = valid.map { it.height }
        // Only shift unmatched boxes when the matched offsets agree closely
        val shiftUnmatched = offsets.size >= 2 && widths.isNotEmpty() && heights.isNotEmpty() &&
            offsets.maxOf { it.first } - offsets.minOf { it.first } <= median(widths) * 0.12 &&
            offsets.maxOf { it.second } - offsets.minOf { it.second } <= median(heights) * 0.12
        /**
         * Offsets of 4, 5 and 6 on x give medianDx 5; without agreement no shift is applied.
         */
        val medianDx = if (shiftUnmatched) median(offsets.map { it.first }) else 0.0
        val medianDy = if (shiftUnmatched) median(offsets.map { it.second }) else 0.0
        return expected.indices.map { index ->
            val source = expected[index]
            val match = matches[index]
            when {
                match.box != null -> match.box
                // Ambiguous boxes are never shifted, and the shift must stay within 45% of that
                // box's own size.
                shiftUnmatched && !match.ambiguous && source.valid() &&
                    abs(medianDx) <= source.width * 0.45 && abs(medianDy) <= source.height * 0.45 -> source.moved(medianDx, medianDy)
                else -> source
            }
        }
    }

    /**
     * Keeps candidates with rectangularity of at least 0.6, size within 72% to 135% of the
     * expected box and center within 45% of its width or height.
     */
    private fun match(expected: Box, candidates: List<Candidate>): Match {
        if (!expected.valid()) return Match(null)
        val matches = candidates.filter { candidate ->
            val box = candidate.box
            box.valid() && candidate.rectangularity.isFinite() && candidate.rectangularity >= 0.6 &&
                box.width in expected.width * 0.72..expected.width * 1.35 &&
                box.height in expected.height * 0.72..expected.height * 1.35 &&
                abs(box.cx - expected.cx) <= expected.width * 0.45 &&
                abs(box.cy - expected.cy) <= expected.height * 0.45
        }.map { it.box }
        if (matches.isEmpty()) return Match(null)
        // A 20x30 box gives a radius of 2.4; the radius never drops below 1.0.
        val clusterRadius = maxOf(1.0, minOf(expected.width, expected.height) * 0.12)
        // Candidates spread further apart than the cluster radius make the match ambiguous
        for (i in matches.indices) {
            for (j in 0 until i) {
                if (hypot(matches[i].cx - matches[j].cx, matches[i].cy - matches[j].cy) > clusterRadius) {
                    return Match(null, ambiguous = true)
                }
            }
        }
        // Keeps the expected size but recenters on the median candidate center.
        return Match(expected.moved(median(matches.map { it.cx }) - expected.cx, median(matches.map { it.cy }) - expected.cy))
    }

    /**
     * Averages the two middle values, so [1,2,3,4] gives 2.5; each caller passes a non-empty list.
     */
    private fun median(values: List<Double>): Double {
        val sorted = values.sorted()
        return (sorted[(sorted.size - 1) / 2] + sorted[sorted.size / 2]) / 2.0
    }
}
