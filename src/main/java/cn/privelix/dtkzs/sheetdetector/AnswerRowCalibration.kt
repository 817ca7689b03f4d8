/*
 * Fits a uniform scale and shift that map template row y-centers onto detected mark centers. fit
 * takes the distinct template row centers, groups detected centers with y above minRowY into rows,
 * and slides a window of the same row count over them. countMatches scores each candidate by how
 * many template cells land near a detected center. The identity fit stays unless a candidate
 * matches strictly more cells. Each rect is read as x, y, width, height.
 */
package cn.privelix.dtkzs.sheetdetector

import kotlin.math.abs

/**
 * Row calibration as an affine 1-D map (uniform scale + translation): template
 * row centers are aligned with clustered detected row centers, fitting
 * `template_y * scale + shift`.
 */
object AnswerRowCalibration {
    data class Center(val x: Double, val y: Double)
    data class Fit(val scale: Double = 1.0, val shift: Double = 0.0)

    fun fit(rects: List<DoubleArray>, centers: List<Center>, minRowY: Double): Fit {
        if (rects.isEmpty()) return Fit()
        /**
         * Duplicate row centers collapse, so cells that share a row count once.
         */
        val rowsY = rects.map { it[1] + it[3] * 0.5 }.distinct().sorted()
        if (rowsY.size < 2) return Fit()
        val detectedRowsY = centers
            .filter { it.y > minRowY }
            .map { it.y }
            .clusterRows()
        /**
         * With more template rows than detected rows there is no window to try, so the identity
         * fit is returned.
         */
        if (detectedRowsY.size < rowsY.size) return Fit()
        val templateSpan = rowsY.last() - rowsY.first()
        if (templateSpan <= 0) return Fit()
        // Start from the identity fit; a candidate replaces it only when it
        // matches strictly more cells.
        var best = Fit()
        var bestCount = countMatches(rects, centers, best)
        for (start in 0..(detectedRowsY.size - rowsY.size)) {
            val window = detectedRowsY.subList(start, start + rowsY.size)
            val windowSpan = window.last() - window.first()
            if (windowSpan <= 0) continue
            // The window's end rows fix the fit. Template rows 110..150 mapped onto detected rows
            // 220..300 give scale 80/40 = 2 and shift 220 - 110*2 = 0.
            val scale = windowSpan / templateSpan
            val shift = window.first() - rowsY.first() * scale
            // Row cluster disagreement beyond 10px → not trustworthy
            if (rowsY.indices.map { abs(rowsY[it] * scale + shift - window[it]) }.average() > 10) continue
            val candidate = Fit(scale, shift)
            val count = countMatches(rects, centers, candidate)
            if (count > bestCount) {
                best = candidate
                bestCount = count
            }
        }
        return best
    }

    fun countMatches(rects: List<DoubleArray>, centers: List<Center>, fit: Fit): Int {
        if (rects.isEmpty()) return 0
        // The match tolerance on each axis is 60% of the median cell size on that axis.
        val matchX = rects.map { it[2] }.median() * 0.6
        val matchY = rects.map { it[3] }.median() * 0.6
        var n = 0
        for (q in rects) {
            val qx = q[0] + q[2] * 0.5
            val qy = (q[1] + q[3] * 0.5) * fit.scale + fit.shift
            if (centers.any { abs(it.x - qx) <= matchX && abs(it.y - qy) <= matchY }) n += 1
        }
        return n
    }

    private fun List<Double>.clusterRows(): List<Double> {
        val groups = mutableListOf<MutableList<Double>>()
        for (v in sorted()) {
            val last = groups.lastOrNull()
            // A sorted value more than 12 above its group's current mean starts a new row.
            if (last == null || v - last.average() > 12) {
                groups.add(mutableListOf(v))
            } else {
                last.add(v)
            }
        }
        return groups.map { it.median() }
    }

    private fun List<Double>.median(): Double {
        val s = sorted()
        return s[s.size / 2]
    }
}
