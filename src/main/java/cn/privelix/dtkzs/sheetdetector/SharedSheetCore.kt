/*
 * Declares the functions of the native sheet_core library. Images are passed to it as a Long
 * address.
 */
package cn.privelix.dtkzs.sheetdetector

object SharedSheetCore {
    init {
        // The library loads on first access to the object, before any external call runs.
        System.loadLibrary("sheet_core")
    }

    external fun detect(matAddress: Long, longSides: IntArray): DoubleArray
    external fun recognize(matAddress: Long, template: String, outputPath: String, modelPath: String): String
    external fun baseline(ratios: DoubleArray): Double
    external fun classify(labels: Array<String>, ratios: DoubleArray, multiple: Boolean, baseline: Double): Array<String>
    external fun stabilize(current: DoubleArray, previous: DoubleArray, confidence: Double): DoubleArray
}
