/*
 * Holds four corners as eight x,y numbers and derives their axis-aligned bounding box.
 */
package cn.privelix.dtkzs.sheetdetector.model

data class Quad(
    val corners: List<Double>
) {
    fun rect(): List<Double> {
        // Any other size gives an all-zero box.
        if (corners.size != 8) return listOf(0.0, 0.0, 0.0, 0.0)

        val xs = listOf(corners[0], corners[2], corners[4], corners[6]).sorted()
        val ys = listOf(corners[1], corners[3], corners[5], corners[7]).sorted()

        return listOf(xs.first(), ys.first(), xs.last(), ys.last())
    }
}
