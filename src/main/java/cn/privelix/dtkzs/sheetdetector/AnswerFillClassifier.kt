package cn.privelix.dtkzs.sheetdetector

import kotlin.math.max

/**
 * Fill classifier: turns per-cell ink ratios into a pick string and a
 * confidence, delegating the decision to [SharedSheetCore].
 */
object AnswerFillClassifier {
    private const val LABELS = "ABCDEFGH"

    private const val SINGLE_MIN_GAP = 0.08
    private const val MULTIPLE_FILL_FLOOR = 0.55

    /** Contrast required above the printed ink for a multiple-choice cell. */
    private const val MULTIPLE_PRINT_CONTRAST = 0.22

    /** The printed ink baseline of a page, computed by the shared core. */
    fun printedInkBaseline(pageRatios: List<Double>): Double =
        SharedSheetCore.baseline(pageRatios.toDoubleArray())

    /** The multiple-choice acceptance floor: flat 0.55 or the printed ink floor
     *  plus the contrast margin, whichever is higher. */
    fun multipleThreshold(printedInk: Double): Double =
        max(MULTIPLE_FILL_FLOOR, printedInk + MULTIPLE_PRINT_CONTRAST)

    /**
     * Student-id decoding: each row is classified as a single choice over its
     * digit indices; any undecided row leaves the number empty instead of
     * inventing one.
     */
    fun studentNumber(rows: List<List<Double>>): String {
        // An empty grid or any empty row gives "" because no digit can be picked for that row.
        if (rows.isEmpty() || rows.any { it.isEmpty() }) return ""
        // One baseline is taken over every cell of every row, so all digit rows share the same
        // printed-ink level.
        val printedInk = printedInkBaseline(rows.flatten())
        return rows.map { r ->
            classify(r.indices.map { it.toString() }, r, false, printedInk).first
        }.let { if (it.any { d -> d.isEmpty() }) "" else it.joinToString("") }
    }

    /**
     * Classify one question. Returns the pick string and the confidence
     * reported by the shared core.
     */
    fun classify(
        labels: List<String>,
        ratios: List<Double>,
        isMultiple: Boolean,
        printedInk: Double,
    ): Pair<String, Double> {
        val p = SharedSheetCore.classify(labels.toTypedArray(), ratios.toDoubleArray(), isMultiple, printedInk)
        return p[0] to p[1].toDouble()
    }

    private fun labelAt(labels: List<String>, i: Int): String =
        labels.getOrNull(i) ?: if (i in LABELS.indices) LABELS[i].toString() else "?"

    /**
     * Rounds to three decimals, e.g. 0.12345 becomes 0.123.
     */
    private fun round3(v: Double): Double = Math.round(v * 1000.0) / 1000.0
}
