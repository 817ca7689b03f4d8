/*
 * Builds CameraX resolution selectors that prefer 4:3 output, falling back automatically when 4:3
 * is unavailable. Preview sets only this aspect strategy. Analysis targets 1280x960 and capture
 * 1920x1440, each taking the closest size above, otherwise below.
 */
package cn.privelix.dtkzs

import android.util.Size
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy

object SheetCameraResolutionPolicy {
    /**
     * Shared 4:3 policy for the sheet detector's preview, analysis and capture use cases.
     */
    fun preview(): ResolutionSelector = fourThirds(null)
    fun analysis(): ResolutionSelector = fourThirds(Size(1280, 960))
    fun capture(): ResolutionSelector = fourThirds(Size(1920, 1440))

    private fun fourThirds(boundSize: Size?): ResolutionSelector {
        val builder = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
        if (boundSize != null) {
            builder.setResolutionStrategy(
                ResolutionStrategy(
                    boundSize,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                ),
            )
        }
        return builder.build()
    }
}
