/*
 * Locates an answer sheet in one camera frame and returns either a perspective-corrected preview
 * or a not-detected result. The path runs from the NCNN detection, through polygon validation,
 * warp, upright normalization and a warp-quality check, to a stability vote across consecutive
 * frames. Only after the vote passes are the JPEG preview and the corner coordinates mapped to
 * preview space emitted. Every failure goes through fallbackLocate, which resets the vote and
 * either returns not-detected or delegates to the OpenCV locator. lastQualityVote and
 * qualityStableFrames persist between calls, so one instance should see consecutive frames of a
 * single stream.
 */
package cn.privelix.dtkzs.sheetdetector

import android.graphics.Bitmap
import android.util.Log

import cn.privelix.dtkzs.sheetdetector.model.DetectorConfig
import cn.privelix.dtkzs.sheetdetector.model.FrameDetectionResult
import cn.privelix.dtkzs.sheetdetector.util.BitmapUtils
import cn.privelix.dtkzs.sheetdetector.util.PipelineDebugDumper
import cn.privelix.dtkzs.sheetdetector.util.PolygonWarp

import java.io.File
import java.io.FileOutputStream

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

import org.opencv.core.Point

/**
 * ROI 感知的答题卡定位器（NCNN 对象级定位 + 多边形透视矫正 + OpenCV 兜底）。
 *
 * 主流程：
 * 1. [NcnnRoiDetector.detect] 在整帧中锁定答题卡候选（rect、polygon、confidence）。
 * 2. [PolygonWarp.validate] 校验多边形几何，[PolygonWarp.warp] 做透视矫正，
 *    [PolygonWarp.normalizeUpright] 摆正方向，[PolygonWarp.assessWarpQuality] 评估矫正质量。
 * 3. 需要时做连续多帧质量投票，候选稳定后才输出结果，并把矫正图编码为预览 JPEG。
 * 4. 任意步骤失败 -> 若 [DetectorConfig.enableFallback] 开启，则调用
 *    [OpenCvSheetLocator.locateFrame] 兜底。
 */
class RoiAwareSheetLocator(
    private val config: DetectorConfig,
    private val roiDetector: NcnnRoiDetector,
    private val openCvLocator: OpenCvSheetLocator,
    private val requireStableQualityVote: Boolean = true,
) : SheetLocator {

    /**
     * Snapshot of the last frame that reached the vote. A new candidate is compared only against
     * this one, not against an average, so drift that stays small from frame to frame can
     * accumulate unnoticed. A null value means the next frame starts a new count.
     */
    private var lastQualityVote: QualityVoteCandidate? = null
    /**
     * Length of the current run of in-tolerance frames, including the latest one. It is set to 1
     * on the first frame or on a frame outside tolerance, and to 0 by resetQualityVote.
     */
    private var qualityStableFrames: Int = 0

    /**
     * Wraps the real work in a debug session so that endSession runs on every return and also when
     * locateFrameInternal throws.
     */
    override fun locateFrame(
        bitmap: Bitmap,
        templateRepository: TemplateRepository,
    ): FrameDetectionResult {
        // The session may be null, and every dump step below is guarded by a null check, so the
        // detection logic behaves the same with or without it.
        val session = PipelineDebugDumper.beginFrameSession("preview")
        return try {
            locateFrameInternal(bitmap, templateRepository, session)
        } finally {
            PipelineDebugDumper.endSession()
        }
    }

    /**
     * Runs the stages in a fixed order. Each stage needs the previous one's output: orderedPoints
     * from validate feed the warp, and the upright bitmap feeds the quality check and the vote.
     * The input bitmap is never recycled here. The upright bitmap is recycled on every return path
     * after it is created.
     */
    private fun locateFrameInternal(
        bitmap: Bitmap,
        templateRepository: TemplateRepository,
        session: PipelineDebugDumper.Session?,
    ): FrameDetectionResult {
        // Dump files carry numeric prefixes so a session directory lists the stages roughly in
        // pipeline order.
        if (session != null) {
            session.saveBitmap("01_full_frame.jpg", bitmap, 78)
            session.appendLog("frame size = ${bitmap.width}x${bitmap.height}")
        }
        // A null detection means there is no candidate. It leads straight to the fallback with
        // reason ncnn_missing, and that path also resets the vote.
        val detection = roiDetector.detect(bitmap)
        val detectionDesc = if (detection == null) {
            "result=null (no candidate passed score/aspect/size filters)"
        } else {
            // rect is read as four numbers and each is printed with three decimals for the log
            // line.
            val r = detection.rect
            "result rect=[" +
                "${"%.3f".format(r[0])}," +
                "${"%.3f".format(r[1])}," +
                "${"%.3f".format(r[2])}," +
                "${"%.3f".format(r[3])}" +
                "] conf=${"%.3f".format(detection.confidence)} " +
                "polygon=${detection.polygon.size}"
        }
        // The log line is written whether or not a debug session exists.
        Log.d(
            "SheetDetector",
            "NCNN frame: bitmap=${bitmap.width}x${bitmap.height} $detectionDesc",
        )
        if (session != null) {
            session.appendLog(
                "ncnn rect = ${detection?.rect ?: "null"} " +
                    "polygon = ${detection?.polygon ?: "null"} " +
                    "conf = ${detection?.confidence ?: "n/a"}",
            )
        }
        // From here on detection is smart-cast to non-null.
        if (detection == null) {
            return fallbackLocate(bitmap, templateRepository, session, reason = "ncnn_missing")
        }
        if (session != null) {
            PipelineDebugDumper.saveBitmapWithNormalizedRect(
                session, "02_ncnn_roi_overlay.jpg", bitmap, detection.rect,
            )
            // The quad overlay is drawn only when the polygon holds exactly eight numbers, meaning
            // four x,y pairs. The rect overlay is drawn regardless.
            if (detection.polygon.size == 8) {
                PipelineDebugDumper.saveBitmapWithNormalizedQuad(
                    session, "02b_ncnn_mask_polygon_overlay.jpg", bitmap, detection.polygon,
                )
            }
        }
        // validate checks the polygon against the frame size. Its result carries the ok flag, a
        // reason, area and edge metrics, convexity, and orderedPoints, which the warp and the vote
        // use.
        val health = PolygonWarp.validate(detection.polygon, bitmap.width, bitmap.height)
        if (session != null) {
            session.saveText(
                "02c_polygon_geometry_check.json",
                "{\"ok\":${health.ok}," +
                    "\"reason\":\"${health.reason}\"," +
                    "\"areaRatio\":${"%.4f".format(health.areaRatio)}," +
                    "\"minEdge\":${"%.2f".format(health.minEdge)}," +
                    "\"maxEdge\":${"%.2f".format(health.maxEdge)}," +
                    "\"isConvex\":${health.isConvex}}",
            )
        }
        // The geometry metrics are copied into extraDebug, so the failure is visible in the result
        // even when no debug session exists.
        if (!health.ok) {
            return fallbackLocate(
                bitmap, templateRepository, session,
                reason = "polygon_invalid",
                extraDebug = mapOf(
                    "polygonReason" to health.reason,
                    "roiRect" to detection.rect,
                    "roiPolygon" to detection.polygon,
                    "roiConfidence" to detection.confidence,
                    "polygonAreaRatio" to health.areaRatio,
                    "polygonMinEdge" to health.minEdge,
                    "polygonMaxEdge" to health.maxEdge,
                    "polygonIsConvex" to health.isConvex,
                ),
            )
        }
        // A null warp result also falls back. No bitmap has been allocated yet on this path, so
        // nothing needs recycling.
        val warped = PolygonWarp.warp(bitmap, health.orderedPoints)
            ?: return fallbackLocate(
                bitmap, templateRepository, session,
                reason = "polygon_warp_failed",
                extraDebug = mapOf(
                    "roiRect" to detection.rect,
                    "roiPolygon" to detection.polygon,
                    "roiConfidence" to detection.confidence,
                ),
            )
        if (session != null) session.saveBitmap("03_warped_candidate.jpg", warped, 90)
        // normalizeUpright may return a new, rotated bitmap or the same one. The identity check
        // frees the pre-rotation bitmap only when a different one came back, so a bitmap still in
        // use is never recycled.
        val orientedWarp = PolygonWarp.normalizeUpright(warped)
        val upright = orientedWarp.bitmap
        if (upright !== warped) warped.recycle()
        if (session != null) session.saveBitmap("03b_warped_upright.jpg", upright, 90)
        if (session != null) {
            session.saveText(
                "03c_warp_orientation_check.json",
                "{\"rotationDegrees\":${orientedWarp.rotationDegrees}," +
                    "\"upperSmallBoxCount\":${orientedWarp.upperSmallBoxCount}," +
                    "\"lowerSmallBoxCount\":${orientedWarp.lowerSmallBoxCount}}",
            )
        }
        // Quality is measured on the upright image, so the counts and aspect ratio describe the
        // sheet in its normalized orientation.
        val warpQuality = PolygonWarp.assessWarpQuality(upright)
        if (session != null) {
            session.saveText(
                "02d_warp_quality_check.json",
                "{\"ok\":${warpQuality.ok}," +
                    "\"reason\":\"${warpQuality.reason}\"," +
                    "\"orientationRotationDegrees\":${orientedWarp.rotationDegrees}," +
                    "\"orientationUpperSmallBoxCount\":${orientedWarp.upperSmallBoxCount}," +
                    "\"orientationLowerSmallBoxCount\":${orientedWarp.lowerSmallBoxCount}," +
                    "\"cornerMarkerCount\":${warpQuality.cornerMarkerCount}," +
                    "\"requiredCornerMarkerCount\":${warpQuality.requiredCornerMarkerCount}," +
                    "\"edgeSupportCount\":${warpQuality.edgeSupportCount}," +
                    "\"requiredEdgeSupportCount\":${warpQuality.requiredEdgeSupportCount}," +
                    "\"darkRatio\":${"%.4f".format(warpQuality.darkRatio)}," +
                    "\"minDarkRatio\":${"%.4f".format(warpQuality.minDarkRatio)}," +
                    "\"blurScore\":${"%.2f".format(warpQuality.blurScore)}," +
                    "\"minBlurScore\":${"%.2f".format(warpQuality.minBlurScore)}," +
                    "\"smallBoxCount\":${warpQuality.smallBoxCount}," +
                    "\"aspectRatio\":${"%.4f".format(warpQuality.aspectRatio)}," +
                    "\"minAspectRatio\":${"%.4f".format(warpQuality.minAspectRatio)}," +
                    "\"maxAspectRatio\":${"%.4f".format(warpQuality.maxAspectRatio)}}",
            )
        }
        // upright is freed before falling back because the fallback works only on the original
        // frame.
        if (!warpQuality.ok) {
            upright.recycle()
            return fallbackLocate(
                bitmap, templateRepository, session,
                reason = "warp_quality_invalid",
                extraDebug = mapOf(
                    "warpQualityReason" to warpQuality.reason,
                    "roiRect" to detection.rect,
                    "roiPolygon" to detection.polygon,
                    "roiConfidence" to detection.confidence,
                    "orientationRotationDegrees" to orientedWarp.rotationDegrees,
                    "orientationUpperSmallBoxCount" to orientedWarp.upperSmallBoxCount,
                    "orientationLowerSmallBoxCount" to orientedWarp.lowerSmallBoxCount,
                    "cornerMarkerCount" to warpQuality.cornerMarkerCount,
                    "requiredCornerMarkerCount" to warpQuality.requiredCornerMarkerCount,
                    "edgeSupportCount" to warpQuality.edgeSupportCount,
                    "requiredEdgeSupportCount" to warpQuality.requiredEdgeSupportCount,
                    "warpDarkRatio" to warpQuality.darkRatio,
                    "warpMinDarkRatio" to warpQuality.minDarkRatio,
                    "warpBlurScore" to warpQuality.blurScore,
                    "warpMinBlurScore" to warpQuality.minBlurScore,
                    "smallBoxCount" to warpQuality.smallBoxCount,
                    "warpAspectRatio" to warpQuality.aspectRatio,
                    "warpMinAspectRatio" to warpQuality.minAspectRatio,
                    "warpMaxAspectRatio" to warpQuality.maxAspectRatio,
                ),
            )
        }
        // polygonPx holds the ordered corners in frame pixels, flattened as x0,y0,x1,y1 and so on.
        // averagePointDistance pairs corners by index, so the comparison relies on validate
        // returning the corners in the same order each frame.
        val qualityVote = updateQualityVote(
            QualityVoteCandidate(
                roiRect = detection.rect,
                polygonPx = health.orderedPoints.pointsToList(),
                warpWidth = upright.width,
                warpHeight = upright.height,
                aspectRatio = warpQuality.aspectRatio,
                smallBoxCount = warpQuality.smallBoxCount,
            ),
            bitmap.width,
            bitmap.height,
        )
        // In the JSON, -1 stands in for metrics that are null, which happens on the first frame of
        // a run or when voting is disabled.
        if (session != null) {
            session.saveText(
                "02e_quality_vote_check.json",
                "{\"ok\":${qualityVote.stable}," +
                    "\"stableFrames\":${qualityVote.stableFrames}," +
                    "\"requiredFrames\":${REQUIRED_QUALITY_STABLE_FRAMES}," +
                    "\"roiIou\":${qualityVote.roiIou ?: -1.0}," +
                    "\"polygonDrift\":${qualityVote.polygonDrift ?: -1.0}," +
                    "\"aspectDelta\":${qualityVote.aspectDelta ?: -1.0}," +
                    "\"sizeDelta\":${qualityVote.sizeDelta ?: -1.0}," +
                    "\"smallBoxDelta\":${qualityVote.smallBoxDelta ?: -1}}",
            )
        }
        // A frame that passed every geometric and quality check still yields detected = false
        // until enough consecutive frames agree. The vote state is kept for the next frame.
        if (requireStableQualityVote && !qualityVote.stable) {
            // The waiting result carries the rect and the confidence but no corners or preview.
            if (session != null) {
                session.appendLog(
                    "roiStage = quality_vote_waiting frames=${qualityVote.stableFrames}",
                )
                session.saveText(
                    "12_pipeline_status.json",
                    "{\"roiStage\":\"quality_vote_waiting\"," +
                        "\"stableFrames\":${qualityVote.stableFrames}," +
                        "\"requiredFrames\":${REQUIRED_QUALITY_STABLE_FRAMES}," +
                        "\"roiIou\":${qualityVote.roiIou ?: -1.0}," +
                        "\"polygonDrift\":${qualityVote.polygonDrift ?: -1.0}," +
                        "\"aspectDelta\":${qualityVote.aspectDelta ?: -1.0}," +
                        "\"sizeDelta\":${qualityVote.sizeDelta ?: -1.0}," +
                        "\"smallBoxDelta\":${qualityVote.smallBoxDelta ?: -1}}",
                )
            }
            // The warp from a waiting frame is discarded. A later stable frame produces its own
            // warp.
            upright.recycle()
            return FrameDetectionResult(
                detected = false,
                confidence = detection.confidence,
                roiRect = detection.rect,
                frameWidth = bitmap.width,
                frameHeight = bitmap.height,
                debug = mapOf(
                    "path" to "polygon_warp",
                    "reason" to "quality_vote_waiting",
                    "roiStage" to "quality_vote_waiting",
                    "qualityStableFrames" to qualityVote.stableFrames,
                    "qualityRequiredFrames" to REQUIRED_QUALITY_STABLE_FRAMES,
                    "qualityRoiIou" to qualityVote.roiIou,
                    "qualityPolygonDrift" to qualityVote.polygonDrift,
                    "qualityAspectDelta" to qualityVote.aspectDelta,
                    "qualitySizeDelta" to qualityVote.sizeDelta,
                    "qualitySmallBoxDelta" to qualityVote.smallBoxDelta,
                    "roiRect" to detection.rect,
                    "roiPolygon" to detection.polygon,
                    "roiConfidence" to detection.confidence,
                ),
            )
        }
        // Encoding failures are caught, logged and turned into null, and that null is handled
        // after the status dump below.
        val previewJpegBytes = runCatching {
            BitmapUtils.encodeJpeg(upright, 90)
        }.onFailure {
            Log.w("SheetDetector", "encode warped bitmap failed", it)
        }.getOrNull()
        // The pinned preview file gets the same bytes that are returned. A write failure is only
        // logged and does not change the result.
        if (session != null && previewJpegBytes != null) {
            runCatching {
                FileOutputStream(File(session.dir, "11_pinned_preview.jpg"))
                    .use { it.write(previewJpegBytes) }
            }.onFailure { Log.w("PipelineDebugDumper", "save 11_pinned_preview.jpg failed", it) }
        }
        // The success status is written before the encode check, so a frame whose encode failed
        // still logs polygon_warp_success with previewBytes=0.
        if (session != null) {
            session.appendLog(
                "roiStage = polygon_warp_success warp=${upright.width}x${upright.height} " +
                    "previewBytes=${previewJpegBytes?.size ?: 0}",
            )
            session.saveText(
                "12_pipeline_status.json",
                "{\"roiStage\":\"polygon_warp_success\"," +
                    "\"warpWidth\":${upright.width},\"warpHeight\":${upright.height}," +
                    "\"previewBytes\":${previewJpegBytes?.size ?: 0}," +
                    "\"areaRatio\":${"%.4f".format(health.areaRatio)}," +
                    "\"orientationRotationDegrees\":${orientedWarp.rotationDegrees}," +
                    "\"orientationUpperSmallBoxCount\":${orientedWarp.upperSmallBoxCount}," +
                    "\"orientationLowerSmallBoxCount\":${orientedWarp.lowerSmallBoxCount}," +
                    "\"cornerMarkerCount\":${warpQuality.cornerMarkerCount}," +
                    "\"requiredCornerMarkerCount\":${warpQuality.requiredCornerMarkerCount}," +
                    "\"edgeSupportCount\":${warpQuality.edgeSupportCount}," +
                    "\"requiredEdgeSupportCount\":${warpQuality.requiredEdgeSupportCount}," +
                    "\"blurScore\":${"%.2f".format(warpQuality.blurScore)}," +
                    "\"minBlurScore\":${"%.2f".format(warpQuality.minBlurScore)}," +
                    "\"smallBoxCount\":${warpQuality.smallBoxCount}," +
                    "\"qualityStableFrames\":${qualityVote.stableFrames}," +
                    "\"polygonOrderedPx\":" +
                    "[${health.orderedPoints.joinToString(",") { "${"%.2f".format(it.x)},${"%.2f".format(it.y)}" }}]}",
            )
        }
        // An encode failure returns not-detected without calling fallbackLocate, so the vote is
        // not reset. With the count already at 2 or more, the next in-tolerance frame can succeed
        // immediately.
        if (previewJpegBytes == null) {
            upright.recycle()
            return FrameDetectionResult(
                detected = false,
                confidence = detection.confidence,
                roiRect = detection.rect,
                frameWidth = bitmap.width,
                frameHeight = bitmap.height,
                debug = mapOf(
                    "path" to "polygon_warp",
                    "reason" to "encode_failed",
                    "roiRect" to detection.rect,
                    "roiPolygon" to detection.polygon,
                    "roiConfidence" to detection.confidence,
                ),
            )
        }
        // 把四点从源帧坐标映射到预览坐标系，按 x、y 交替展开。
        val previewPolygonXY = ArrayList<Double>(8)
        // Each ordered corner is mapped from frame pixels into the preview coordinate system. The
        // output has eight values and keeps the order of orderedPoints.
        for (pt in health.orderedPoints) {
            val mapped = PreviewCoordinateMapper.mapImagePointToPreview(pt, bitmap.width, bitmap.height)
            previewPolygonXY.add(mapped.first)
            previewPolygonXY.add(mapped.second)
        }
        upright.recycle()
        // Only the JPEG bytes leave this method. previewBitmap is null because upright is recycled
        // just above.
        return FrameDetectionResult(
            detected = true,
            confidence = detection.confidence,
            corners = previewPolygonXY,
            roiRect = detection.rect,
            previewBitmap = null,
            previewJpegBytes = previewJpegBytes,
            frameWidth = bitmap.width,
            frameHeight = bitmap.height,
            debug = mapOf(
                "path" to "polygon_warp",
                "roiStage" to "polygon_warp_success",
                "cornersSource" to "ncnn_mask_polygon",
                "roiRect" to detection.rect,
                "roiPolygon" to detection.polygon,
                "roiConfidence" to detection.confidence,
                "polygonAreaRatio" to health.areaRatio,
                "polygonMinEdge" to health.minEdge,
                "polygonMaxEdge" to health.maxEdge,
                "orientationRotationDegrees" to orientedWarp.rotationDegrees,
                "orientationUpperSmallBoxCount" to orientedWarp.upperSmallBoxCount,
                "orientationLowerSmallBoxCount" to orientedWarp.lowerSmallBoxCount,
                "cornerMarkerCount" to warpQuality.cornerMarkerCount,
                "requiredCornerMarkerCount" to warpQuality.requiredCornerMarkerCount,
                "edgeSupportCount" to warpQuality.edgeSupportCount,
                "requiredEdgeSupportCount" to warpQuality.requiredEdgeSupportCount,
                "warpDarkRatio" to warpQuality.darkRatio,
                "warpMinDarkRatio" to warpQuality.minDarkRatio,
                "warpBlurScore" to warpQuality.blurScore,
                "warpMinBlurScore" to warpQuality.minBlurScore,
                "smallBoxCount" to warpQuality.smallBoxCount,
                "warpAspectRatio" to warpQuality.aspectRatio,
                "warpMinAspectRatio" to warpQuality.minAspectRatio,
                "warpMaxAspectRatio" to warpQuality.maxAspectRatio,
                "qualityStableFrames" to qualityVote.stableFrames,
                "qualityRoiIou" to qualityVote.roiIou,
                "qualityPolygonDrift" to qualityVote.polygonDrift,
                "qualityAspectDelta" to qualityVote.aspectDelta,
                "qualitySizeDelta" to qualityVote.sizeDelta,
                "qualitySmallBoxDelta" to qualityVote.smallBoxDelta,
                "polygonOrderedPx" to health.orderedPoints.flatMap { listOf(it.x, it.y) },
            ),
        )
    }

    /**
     * Always resets the vote first, so after any failure the next good frame starts again at 1.
     * With REQUIRED_QUALITY_STABLE_FRAMES = 2, two consecutive good frames are needed before a
     * detection is reported. With fallback disabled, the rect and confidence are recovered from
     * extraDebug. With fallback enabled, the OpenCV result is returned with extra debug keys
     * merged in.
     */
    private fun fallbackLocate(
        bitmap: Bitmap,
        templateRepository: TemplateRepository,
        session: PipelineDebugDumper.Session?,
        reason: String,
        extraDebug: Map<String, Any?> = emptyMap(),
    ): FrameDetectionResult {
        resetQualityVote()
        if (session != null) {
            session.appendLog("roiStage = $reason fallback=${config.enableFallback}")
            session.saveText(
                "12_pipeline_status.json",
                "{\"roiStage\":\"$reason\",\"fallbackEnabled\":${config.enableFallback}}",
            )
        }
        if (!config.enableFallback) {
            // Falls back to 0.0 when the key is missing or its value is not a Double. ncnn_missing
            // passes no extraDebug, so it always reports confidence 0.0.
            val confidence = extraDebug["roiConfidence"] as? Double ?: 0.0
            // Gives an empty list when roiRect is absent, as it is for ncnn_missing.
            val rect = (extraDebug["roiRect"] as? List<Double>).orEmpty()
            return FrameDetectionResult(
                detected = false,
                confidence = confidence,
                roiRect = rect,
                frameWidth = bitmap.width,
                frameHeight = bitmap.height,
                debug = mapOf(
                    "path" to "polygon_warp",
                    "reason" to reason,
                    "fallbackEnabled" to false,
                ) + extraDebug,
            )
        }
        // The OpenCV locator gets the same frame and repository, and its detection fields are
        // returned unchanged.
        val fallback = openCvLocator.locateFrame(bitmap, templateRepository)
        return fallback.copy(
            debug = fallback.debug + mapOf("roiStage" to reason, "fallbackUsed" to true) + extraDebug,
        )
    }

    /**
     * Flattens points into x0,y0,x1,y1 and so on, the layout that averagePointDistance expects.
     */
    private fun List<Point>.pointsToList(): List<Double> =
        flatMap { listOf(it.x, it.y) }

    /**
     * Called only from fallbackLocate. After it, updateQualityVote takes the first-frame branch.
     */
    private fun resetQualityVote() {
        lastQualityVote = null
        qualityStableFrames = 0
    }

    // 连续帧的 ROI、多边形、宽高比、尺寸与小方框数都在容差内时累计稳定帧数。
    private fun updateQualityVote(
        candidate: QualityVoteCandidate,
        frameWidth: Int,
        frameHeight: Int,
    ): QualityVoteResult {
        // With voting disabled, each call stores the candidate, pins the count at the required
        // value and reports stable with null metrics. No comparison is made.
        if (!requireStableQualityVote) {
            lastQualityVote = candidate
            qualityStableFrames = REQUIRED_QUALITY_STABLE_FRAMES
            return QualityVoteResult(
                stable = true,
                stableFrames = qualityStableFrames,
                roiIou = null,
                polygonDrift = null,
                aspectDelta = null,
                sizeDelta = null,
                smallBoxDelta = null,
            )
        }
        // First frame after a reset or at startup: it is stored with count 1 and reported not
        // stable, since 1 is below the required 2.
        val last = lastQualityVote
        if (last == null) {
            lastQualityVote = candidate
            qualityStableFrames = 1
            return QualityVoteResult(
                stable = false,
                stableFrames = qualityStableFrames,
                roiIou = null,
                polygonDrift = null,
                aspectDelta = null,
                sizeDelta = null,
                smallBoxDelta = null,
            )
        }
        // IoU of the two rects. For [0,0,1,1] against [0.1,0,1,1], the intersection is 0.9 and the
        // union is 1.0, giving 0.9, which is below 0.92 and fails.
        val roiIou = iou(last.roiRect, candidate.roiRect)
        // The mean corner movement is divided by the frame diagonal. For a 1920x1080 frame the
        // diagonal is about 2202.9, so the 0.025 limit allows an average corner shift of about 55
        // px. coerceAtLeast guards against division by zero.
        val polygonDrift = averagePointDistance(last.polygonPx, candidate.polygonPx) /
            hypot(frameWidth.toDouble(), frameHeight.toDouble()).coerceAtLeast(1.0)
        // Relative change of the aspect ratio against the previous frame, with a floor of 1e-3 on
        // the divisor. From 0.70 to 0.73 gives about 0.043, which passes the 0.045 limit. From
        // 0.70 to 0.74 gives about 0.057, which fails.
        val aspectDelta = abs(last.aspectRatio - candidate.aspectRatio) /
            last.aspectRatio.coerceAtLeast(1e-3)
        // The larger of the relative width and height changes. A warp going from 1000x1400 to
        // 1050x1400 gives max(0.05, 0.0) = 0.05, which is within 0.06.
        val sizeDelta = max(
            abs(last.warpWidth - candidate.warpWidth) / last.warpWidth.toDouble().coerceAtLeast(1.0),
            abs(last.warpHeight - candidate.warpHeight) / last.warpHeight.toDouble().coerceAtLeast(1.0),
        )
        // An absolute difference in small-box counts, not a relative one.
        val smallBoxDelta = abs(last.smallBoxCount - candidate.smallBoxCount)
        // All five checks must hold at once, and any single one failing breaks the run.
        val inTolerance = roiIou >= MIN_QUALITY_ROI_IOU &&
            polygonDrift <= MAX_QUALITY_POLYGON_DRIFT &&
            aspectDelta <= MAX_QUALITY_ASPECT_DELTA &&
            sizeDelta <= MAX_QUALITY_SIZE_DELTA &&
            smallBoxDelta <= MAX_QUALITY_SMALL_BOX_DELTA
        // Out of tolerance sets the count to 1, not 0, because the current frame begins a new run.
        // The sequence good, good, bad, good gives counts 1, 2, 1, 2, so the result is stable on
        // the second and fourth frames.
        qualityStableFrames = if (inTolerance) qualityStableFrames + 1 else 1
        // The candidate always replaces the stored one, even when out of tolerance, so the next
        // comparison is against this frame.
        lastQualityVote = candidate
        return QualityVoteResult(
            stable = qualityStableFrames >= REQUIRED_QUALITY_STABLE_FRAMES,
            stableFrames = qualityStableFrames,
            roiIou = roiIou,
            polygonDrift = polygonDrift,
            aspectDelta = aspectDelta,
            sizeDelta = sizeDelta,
            smallBoxDelta = smallBoxDelta,
        )
    }

    /**
     * Returns Double.MAX_VALUE when the lists differ in length or have an odd length, and that
     * value always fails the drift limit. For two empty lists the result is 0/0.0, which is NaN,
     * and NaN also fails the <= comparison.
     */
    private fun averagePointDistance(first: List<Double>, second: List<Double>): Double {
        if (first.size != second.size || first.size % 2 != 0) return Double.MAX_VALUE
        var sum = 0.0
        for (i in first.indices step 2) {
            val dx = first[i] - second[i]
            val dy = first[i + 1] - second[i + 1]
            sum += hypot(dx, dy)
        }
        // Mean of the per-point Euclidean distances: the sum is divided by the number of x,y
        // pairs.
        return sum / (first.size / 2.0)
    }

    /**
     * Reads each list as left, top, right, bottom. It returns 0.0 when either list does not have
     * exactly four values or when the union area is not positive.
     */
    private fun iou(first: List<Double>, second: List<Double>): Double {
        if (first.size != 4 || second.size != 4) return 0.0
        val x1 = max(first[0], second[0])
        val y1 = max(first[1], second[1])
        val x2 = min(first[2], second[2])
        val y2 = min(first[3], second[3])
        // Negative overlap widths or heights are clamped to 0, so disjoint boxes give an
        // intersection of 0 and an IoU of 0.
        val inter = max(0.0, x2 - x1) * max(0.0, y2 - y1)
        // Inverted rects count as zero area instead of negative area.
        val areaFirst = max(0.0, first[2] - first[0]) * max(0.0, first[3] - first[1])
        val areaSecond = max(0.0, second[2] - second[0]) * max(0.0, second[3] - second[1])
        val union = areaFirst + areaSecond - inter
        return if (union <= 0.0) 0.0 else inter / union
    }

    /**
     * Per-frame measurements kept between calls for comparison with the next frame.
     */
    private data class QualityVoteCandidate(
        val roiRect: List<Double>,
        val polygonPx: List<Double>,
        val warpWidth: Int,
        val warpHeight: Int,
        val aspectRatio: Double,
        val smallBoxCount: Int,
    )

    /**
     * Null metrics mean no comparison was made, either on the first frame of a run or with voting
     * disabled.
     */
    private data class QualityVoteResult(
        val stable: Boolean,
        val stableFrames: Int,
        val roiIou: Double?,
        val polygonDrift: Double?,
        val aspectDelta: Double?,
        val sizeDelta: Double?,
        val smallBoxDelta: Int?,
    )

    companion object {
        /**
         * Units of the limits below: IoU is a fraction of the union, drift is a fraction of the
         * frame diagonal, aspect and size deltas are relative to the previous frame, and small-box
         * delta is an absolute count.
         */
        private const val REQUIRED_QUALITY_STABLE_FRAMES = 2
        private const val MIN_QUALITY_ROI_IOU = 0.92
        private const val MAX_QUALITY_POLYGON_DRIFT = 0.025
        private const val MAX_QUALITY_ASPECT_DELTA = 0.045
        private const val MAX_QUALITY_SIZE_DELTA = 0.06
        private const val MAX_QUALITY_SMALL_BOX_DELTA = 8
    }
}
