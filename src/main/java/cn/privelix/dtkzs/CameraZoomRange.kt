/*
 * Holds a validated positive zoom interval and clamps requested ratios into it, rejecting
 * non-finite or non-positive requests; the default ratio is 1 pulled into range, so 2..8 gives 2.
 */
package cn.privelix.dtkzs

data class CameraZoomRange(val min: Float, val max: Float) {
    init {
        require(min.isFinite() && max.isFinite() && min > 0f && max >= min)
    }

    fun clamp(requested: Double): Float {
        require(requested.isFinite() && requested > 0.0) { "Invalid zoom ratio" }
        return requested.coerceIn(min.toDouble(), max.toDouble()).toFloat()
    }

    val defaultRatio: Float
        get() = 1f.coerceIn(min, max)
}
