/*
 * Finds the answer-card corners in a Bitmap or a BGR Mat by handing the frame to a cached
 * AnswerSheetCornerDetector, then wraps the outcome in a FrameDetectionResult. Both entry points
 * first check that OpenCV is ready and return a failure result with a reason code when it is not
 * or when detection yields null. On success, card and marker points are normalised into preview
 * coordinates through PreviewCoordinateMapper, and the raw frame coordinates go into the debug
 * map. The cached detector and its aspect ratio persist across calls and are rebuilt only when the
 * requested ratio changes.
 */
package cn.privelix.dtkzs.sheetdetector

import android.graphics.Bitmap
import cn.privelix.dtkzs.sheetdetector.model.DetectorConfig
import cn.privelix.dtkzs.sheetdetector.model.FrameDetectionResult
import cn.privelix.dtkzs.sheetdetector.util.OpenCvInit
import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * OpenCV 纸卡四点检测器。
 *
 * 1. 底层算法统一委托给 [AnswerSheetCornerDetector]；
 * 2. 这里只负责“整理输出结果”，把检测结果转成 [FrameDetectionResult]；
 * 3. 同一个类同时服务：
 *    - `Bitmap` 输入
 *    - BGR `Mat` 帧输入
 */
class OpenCvSheetLocator(
    private val config: DetectorConfig,
    private val fastPreview: Boolean = false,
) : SheetLocator, FrameMatLocator {
    private var cachedDetector: AnswerSheetCornerDetector? = null
    /**
     * NaN never falls within the tolerance check in obtainDetector, so this start value can never
     * match a real ratio.
     */
    private var cachedAspectRatio: Double = Double.NaN

    override fun locateFrameMat(
        frameBgr: Mat,
        templateRepository: TemplateRepository,
    ): FrameDetectionResult {
        // Routes the FrameMatLocator entry into the Mat overload, so both interfaces share one
        // pipeline.
        return locateFrame(frameBgr, templateRepository)
    }

    override fun locateFrame(
        bitmap: Bitmap,
        templateRepository: TemplateRepository,
    ): FrameDetectionResult {
        if (!OpenCvInit.ensureReady()) {
            return emptyResult(bitmap.width, bitmap.height, "opencv_not_ready", templateRepository)
        }

        // A null from the detector becomes a failure result rather than an exception.
        val detection = obtainDetector(templateRepository.expectedAspectRatio).detect(bitmap)
            ?: return emptyResult(
                width = bitmap.width,
                height = bitmap.height,
                reason = "paper_card_corner_pipeline_failed",
                templateRepository = templateRepository,
            )

        return buildFrameResult(detection, templateRepository)
    }

    fun locateFrame(
        frameBgr: Mat,
        templateRepository: TemplateRepository,
    ): FrameDetectionResult {
        // Mat size comes from cols() for width and rows() for height, matching Bitmap width and
        // height.
        if (!OpenCvInit.ensureReady()) {
            return emptyResult(
                width = frameBgr.cols(),
                height = frameBgr.rows(),
                reason = "opencv_not_ready",
                templateRepository = templateRepository,
            )
        }

        val detection = obtainDetector(templateRepository.expectedAspectRatio).detectBgrFrame(frameBgr)
            ?: return emptyResult(
                width = frameBgr.cols(),
                height = frameBgr.rows(),
                reason = "paper_card_corner_pipeline_failed",
                templateRepository = templateRepository,
            )

        return buildFrameResult(detection, templateRepository)
    }

    /**
     * 把底层检测结果映射成统一检测结果，四角和标记点坐标转换为预览坐标。
     */
    private fun buildFrameResult(
        detection: AnswerSheetCornerDetector.DetectionResult,
        templateRepository: TemplateRepository,
    ): FrameDetectionResult {
        // Flattens points to x0, y0, x1, y1 and so on; for example, on a 1000x800 frame the point
        // (250, 400) normalises to (0.25, 0.5) and, because the frame is landscape, becomes
        // preview (0.5, 0.75).
        val previewCardQuad = detection.cardQuadOnFrame.flatMap { point ->
            val (previewX, previewY) = PreviewCoordinateMapper.mapImagePointToPreview(
                point = Point(point.x.toDouble(), point.y.toDouble()),
                imageWidth = detection.frameWidth,
                imageHeight = detection.frameHeight,
            )
            listOf(previewX, previewY)
        }
        val previewCenters = detection.markerCentersOnFrame.flatMap { point ->
            val (previewX, previewY) = PreviewCoordinateMapper.mapImagePointToPreview(
                point = Point(point.x.toDouble(), point.y.toDouble()),
                imageWidth = detection.frameWidth,
                imageHeight = detection.frameHeight,
            )
            listOf(previewX, previewY)
        }
        // In the debug map built below, the keys added here replace any detector debug entry with
        // the same key, because the right-hand map wins in Kotlin's map plus.
        return FrameDetectionResult(
            true,
            detection.confidence,
            previewCardQuad,
            previewCenters,
            previewBitmap = detection.previewBitmap,
            previewJpegBytes = detection.previewJpegBytes,
            frameWidth = detection.frameWidth,
            frameHeight = detection.frameHeight,
            debug = detection.debug + mapOf(
                "path" to "paper_card_corner_pipeline",
                "cardQuadOnFrame" to detection.cardQuadOnFrame.flatMap { listOf(it.x.toDouble(), it.y.toDouble()) },
                "markerCentersOnFrame" to detection.markerCentersOnFrame.flatMap { listOf(it.x.toDouble(), it.y.toDouble()) },
                "expectedAspectRatio" to templateRepository.expectedAspectRatio,
                "fallbackEnabled" to config.enableFallback,
            ),
        )
    }

    /**
     * 宽高比不变时复用同一个底层检测器，避免重复创建对象。
     */
    private fun obtainDetector(expectedAspectRatio: Double): AnswerSheetCornerDetector {
        // Zero, negative and NaN ratios all fail this test and fall back to the detector's default
        // ratio.
        val resolvedAspectRatio = if (expectedAspectRatio > 0.0) {
            expectedAspectRatio
        } else {
            AnswerSheetCornerDetector.DEFAULT_CARD_ASPECT_RATIO
        }
        val cached = cachedDetector
        // Compares against a 1e-6 tolerance, so tiny floating-point drift in the template ratio
        // does not force a new detector.
        if (cached != null && kotlin.math.abs(cachedAspectRatio - resolvedAspectRatio) <= 1e-6) {
            return cached
        }
        cachedAspectRatio = resolvedAspectRatio
        // In still mode the minimum and maximum are both 1200, so the output long side is fixed at
        // 1200. Preview mode fixes it at 720.
        val minLongSide = if (fastPreview) PREVIEW_OUTPUT_LONG_SIDE else STILL_MIN_OUTPUT_LONG_SIDE
        val maxLongSide = if (fastPreview) PREVIEW_OUTPUT_LONG_SIDE else STILL_MAX_OUTPUT_LONG_SIDE
        return AnswerSheetCornerDetector(
            expectedAspectRatio = resolvedAspectRatio,
            minStandardOutputLongSide = minLongSide,
            maxStandardOutputLongSide = maxLongSide,
        ).also { cachedDetector = it }
    }

    /**
     * 构造“未检测到纸卡”的失败结果，并在 debug 中记录原因。
     */
    private fun emptyResult(
        width: Int,
        height: Int,
        reason: String,
        templateRepository: TemplateRepository,
    ): FrameDetectionResult {
        // Unlike the success path, this records templateLoaded and leaves every point and preview
        // field at the constructor defaults.
        return FrameDetectionResult(
            detected = false,
            confidence = 0.0,
            frameWidth = width,
            frameHeight = height,
            debug = mapOf(
                "path" to "paper_card_corner_pipeline",
                "reason" to reason,
                "templateLoaded" to templateRepository.templateLoaded,
                "expectedAspectRatio" to templateRepository.expectedAspectRatio,
                "fallbackEnabled" to config.enableFallback,
            ),
        )
    }

    private companion object {
        /**
         * Min and max are equal, so still captures get a fixed 1200-pixel long side.
         */
        private const val STILL_MIN_OUTPUT_LONG_SIDE = 1200
        private const val STILL_MAX_OUTPUT_LONG_SIDE = 1200
        private const val PREVIEW_OUTPUT_LONG_SIDE = 720
    }
}
