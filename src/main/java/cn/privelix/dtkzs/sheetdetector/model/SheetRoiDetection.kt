/*
 * Holds one detection's rectangle, confidence and optional polygon, which defaults to empty.
 */
package cn.privelix.dtkzs.sheetdetector.model

data class SheetRoiDetection(
    val rect: List<Double>,
    val confidence: Double,
    val polygon: List<Double> = emptyList()
)
