// Stand-in for CameraX (a device): the resolution rules a use case asks for. The stand-in camera
// films its image at the image's own size, so these only carry the request.
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionSelector private constructor(
    val aspectRatioStrategy: AspectRatioStrategy?,
    val resolutionStrategy: ResolutionStrategy?,
) {
    class Builder {
        private var aspectRatioStrategy: AspectRatioStrategy? = null
        private var resolutionStrategy: ResolutionStrategy? = null

        fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = apply { aspectRatioStrategy = strategy }

        fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { resolutionStrategy = strategy }

        fun build() = ResolutionSelector(aspectRatioStrategy, resolutionStrategy)
    }
}

/** A preferred aspect ratio (0 = 4:3) and what to do when the camera has none of it. */
class AspectRatioStrategy(val preferredAspectRatio: Int, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_AUTO = 1

        @JvmField
        val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(0, FALLBACK_RULE_AUTO)
    }
}

/** A size to aim at and which neighbouring sizes to try when the camera lacks it. */
class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}
