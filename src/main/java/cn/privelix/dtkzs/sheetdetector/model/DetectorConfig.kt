/*
 * Holds the settings for sheet detection and builds them from an untyped argument map. Each key is
 * read with a safe cast, so a missing or wrong-typed value falls back to a default or to null. The
 * optional sheet size also yields an expected width-to-height ratio.
 */
package cn.privelix.dtkzs.sheetdetector.model

data class DetectorConfig(
    val questionCount: Int,
    val columnCount: Int,
    val optionCount: Int,
    val engine: String,
    val templateAsset: String,
    val previewWidth: Int?,
    val previewHeight: Int?,
    val enableFallback: Boolean,
    val sheetWidth: Double?,
    val sheetHeight: Double?,
    val sheetPadding: Double?
) {
    /**
     * Returns null when either dimension is missing or the height is not positive. For example,
     * width 210 and height 297 give about 0.707.
     */
    val expectedAspectRatio: Double?
        get() {
            val w = sheetWidth ?: return null
            val h = sheetHeight ?: return null
            if (h <= 0.0) return null
            return w / h
        }

    companion object {
        /**
         * Numeric keys accept any Number, and toInt drops fractions, so 30.9 becomes 30.
         */
        fun fromArguments(arguments: Map<*, *>): DetectorConfig {
            return DetectorConfig(
                questionCount = (arguments["questionCount"] as? Number)?.toInt() ?: 30,
                columnCount = (arguments["columnCount"] as? Number)?.toInt() ?: 2,
                optionCount = (arguments["optionCount"] as? Number)?.toInt() ?: 4,
                engine = (arguments["engine"] as? String) ?: "opencv",
                templateAsset = (arguments["templateAsset"] as? String)
                    ?: "picture/${"\u6807\u51C6\u7B54\u9898\u5361.jpg"}",
                previewWidth = (arguments["previewWidth"] as? Number)?.toInt(),
                previewHeight = (arguments["previewHeight"] as? Number)?.toInt(),
                enableFallback = arguments["enableFallback"] as? Boolean ?: false,
                sheetWidth = (arguments["sheetWidth"] as? Number)?.toDouble(),
                sheetHeight = (arguments["sheetHeight"] as? Number)?.toDouble(),
                sheetPadding = (arguments["sheetPadding"] as? Number)?.toDouble()
            )
        }
    }
}
