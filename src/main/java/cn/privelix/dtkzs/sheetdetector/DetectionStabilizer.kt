/*
 * Turns a stream of per-frame detection results into smoothed geometry plus a stable flag, keeping
 * counters and last-seen shapes between calls. The stabilize method is the per-frame entry point.
 * It resets on missing or weak input, then picks one of three paths by which arrays are filled:
 * ROI rectangle only, four outer corners, or corners plus marker centers. The marker path hands
 * packed points and a carried state array to SharedSheetCore. The ROI and corner paths blend new
 * points toward the previous smoothed ones when drift is small, compare bounding-box IoU with the
 * last frame, and count consecutive passing frames until REQUIRED_STABLE_FRAMES is reached.
 */
package cn.privelix.dtkzs.sheetdetector

import android.util.Log

import cn.privelix.dtkzs.sheetdetector.model.FrameDetectionResult

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 每帧输出稳定：
 * - NCNN 未输出或置信度过低：硬复位
 * - 输入 ROI-only：平滑并稳定 ROI
 * - 输入普通四角识别：只稳定普通四角，不稳定外检 marker
 * - 输入外检 marker：corners 与 markerCenters 一起交给 SharedSheetCore 稳定
 */
internal class DetectionStabilizer {
    /**
     * Shared by every path: each shouldLogStability call advances it, so the 12-call logging
     * rhythm spans all paths together.
     */
    private var logCounter = 0
    /**
     * Opaque state returned by SharedSheetCore and passed back on the next marker frame; the empty
     * array is what reset leaves for a fresh start.
     */
    private var sharedState = DoubleArray(0)
    private var stableFrames = 0
    private var roiStableFrames = 0
    /**
     * Starts at 5, one past the gap limit, so after a reset the first ROI-only frame already
     * clears corner and marker history.
     */
    private var framesSinceMarkerResult = MAX_MARKER_RESULT_GAP + 1
    private var lastRect: List<Double>? = null
    private var smoothedCorners: List<Double>? = null
    private var smoothedMarkerCenters: List<Double>? = null
    private var smoothedRoiRect: List<Double>? = null

    fun stabilize(result: FrameDetectionResult): FrameDetectionResult {
        // Passes when detected and either 8 corner values (four x,y points) or 4 ROI values exist;
        // for example, no corners plus a 4-value ROI continues on to the ROI-only path.
        if (!result.detected || (result.corners.size != 8 && result.roiRect.size != 4)) {
            Log.d("Stabilizer", "RESET: detected=${result.detected} corners=${result.corners.size} markers=${result.markerCenters.size} roi=${result.roiRect.size}")
            reset()
            return result.copy(stable = false)
        }
        // Confidence from 0.25 up to just under 0.30 survives this check but fails
        // STABLE_CONFIDENCE and RECOVERY_CONFIDENCE, so counters drop to 0 unless the history is
        // empty.
        if (result.confidence < MIN_CONFIDENCE) {
            Log.d("Stabilizer", "RESET: confidence=${result.confidence} < $MIN_CONFIDENCE")
            reset()
            return result.copy(stable = false)
        }
        // ROI-only：只平滑并稳定 NCNN ROI。
        if (result.corners.size != 8) return stabilizeRoiOnly(result)
        // 普通四角：只稳定 corners，不稳定 marker，也不要求 markerStable。
        if (result.markerCenters.size != 8) return stabilizeCornersOnly(result)
        // 外检 marker：corners 与 markerCenters 打包后交给 SharedSheetCore 稳定，
        // 返回的状态前 8 个值为 corners，8..15 为 markerCenters，16 为稳定帧数，17 为稳定标志。

        val output = SharedSheetCore.stabilize(
            (result.corners + result.markerCenters).toDoubleArray(),
            sharedState,
            result.confidence,
        )
        // Stored before the size check; a malformed output is wiped by reset on the next line, so
        // the following call starts from an empty state.
        sharedState = output
        if (output.size != 18) {
            reset()
            return result.copy(stable = false)
        }

        // The frame count comes back as a Double and is truncated to Int.
        stableFrames = output[16].toInt()
        // Marks a marker result as just seen, so the ROI-only path keeps corner history for up to
        // 4 following frames.
        framesSinceMarkerResult = 0
        return result.copy(
            corners = output.take(8),
            markerCenters = sharedState.slice(8..15),
            stable = sharedState[17] == 1.0,
            debug = result.debug + mapOf("stableFrames" to stableFrames),
        )
    }

    fun reset() {
        sharedState = DoubleArray(0)
        stableFrames = 0
        roiStableFrames = 0
        framesSinceMarkerResult = MAX_MARKER_RESULT_GAP + 1
        lastRect = null
        smoothedCorners = null
        smoothedMarkerCenters = null
        smoothedRoiRect = null
    }

    fun currentStableFrames(): Int = stableFrames

    /**
     * Scores a frame against the previous rect, smoothed corners and smoothed markers. It writes
     * only lastRect and stableFrames and leaves both smoothed lists unchanged.
     */
    private fun updateStable(
        corners: List<Double>,
        markerCenters: List<Double>,
        confidence: Double,
    ): StabilityMetrics {
        val currentRect = corners.boundingRect()
        val previousRect = lastRect
        val previousCorners = smoothedCorners
        val previousMarkers = smoothedMarkerCenters
        val rectIou = previousRect?.let { iou(it, currentRect) }
        val cornerDistance = previousCorners?.averagePointDistance(corners)
        val markerDistance = previousMarkers?.averagePointDistance(markerCenters)
        val stableNow = previousRect != null &&
            previousCorners != null &&
            previousMarkers != null &&
            confidence >= STABLE_CONFIDENCE &&
            (rectIou ?: 0.0) >= MIN_STABLE_IOU &&
            (cornerDistance ?: Double.MAX_VALUE) <= MAX_STABLE_CORNER_DRIFT &&
            (markerDistance ?: Double.MAX_VALUE) <= MAX_STABLE_MARKER_DRIFT

        val recoverableNow = previousRect != null &&
            previousCorners != null &&
            previousMarkers != null &&
            confidence >= RECOVERY_CONFIDENCE &&
            (rectIou ?: 0.0) >= RECOVERY_IOU &&
            (markerDistance ?: Double.MAX_VALUE) <= RECOVERY_MARKER_DRIFT

        // Missing history starts the count at 1. A strict pass extends the run. A recovery-only
        // pass restarts at 1. Anything else gives 0, so stable needs two consecutive counted
        // frames.
        stableFrames = when {
            previousRect == null || previousCorners == null || previousMarkers == null -> 1
            stableNow -> stableFrames + 1
            recoverableNow -> 1
            else -> 0
        }

        lastRect = currentRect
        if (shouldLogStability(stableFrames)) {
            Log.d("Stabilizer", "frames=$stableFrames stable=${stableFrames >= REQUIRED_STABLE_FRAMES} conf=${"%.2f".format(confidence)} iou=${"%.3f".format(rectIou ?: -1.0)} cDrift=${"%.4f".format(cornerDistance ?: -1.0)} mDrift=${"%.4f".format(markerDistance ?: -1.0)}")
        }
        return StabilityMetrics(
            stable = stableFrames >= REQUIRED_STABLE_FRAMES,
            rectIou = rectIou,
            cornerDistance = cornerDistance,
            markerDistance = markerDistance,
        )
    }

    private fun stabilizeRoiOnly(result: FrameDetectionResult): FrameDetectionResult {
        val previousRoi = smoothedRoiRect
        val roiDrift = previousRoi?.averagePointDistance(result.roiRect)
        // Drift of 0.16 or more keeps the raw ROI. Otherwise the new ROI gets weight 0.32 once the
        // corner count is stable, or 0.45 before that; a previous 0.50 and a current 0.60 at
        // weight 0.32 gives 0.532.
        val stableRoi = if (previousRoi != null && roiDrift!! < MAX_BLEND_ROI_DISTANCE) {
            blendPoints(previousRoi, result.roiRect, if (stableFrames >= REQUIRED_STABLE_FRAMES) 0.32 else 0.45)
        } else {
            result.roiRect
        }
        // Compares the blended ROI with the last smoothed ROI, then stores it as the new smoothed
        // ROI.
        val rectIou = updateRoiStableFrames(stableRoi, result.confidence)
        // Counts ROI-only frames since the last marker result; the fifth such frame makes it 5 > 4
        // and drops corner history, so corners restart from count 1.
        if (++framesSinceMarkerResult > MAX_MARKER_RESULT_GAP) {
            stableFrames = 0
            lastRect = null
            smoothedCorners = null
            smoothedMarkerCenters = null
        }
        if (shouldLogStability(roiStableFrames)) {
            val stable = roiStableFrames >= REQUIRED_STABLE_FRAMES
            Log.d("Stabilizer", "roiOnly frames=$roiStableFrames stable=$stable conf=${"%.2f".format(result.confidence)} iou=${"%.3f".format(rectIou ?: -1.0)} markerGap=$framesSinceMarkerResult")
        }
        return result.copy(
            roiRect = stableRoi,
            stable = roiStableFrames >= REQUIRED_STABLE_FRAMES,
            debug = result.debug + mapOf(
                "stableFrames" to roiStableFrames,
                "markerStableFrames" to stableFrames,
                "rectIou" to rectIou,
                "stabilizedBy" to "ncnn_roi",
                "roiOnlyStable" to (roiStableFrames >= REQUIRED_STABLE_FRAMES),
            ),
        )
    }


    private fun stabilizeCornersOnly(result: FrameDetectionResult): FrameDetectionResult {
        val previousCorners = smoothedCorners
        // With no history, drift is MAX_VALUE, which skips blending and fails the drift threshold
        // below.
        val cornerDrift = previousCorners?.averagePointDistance(result.corners) ?: Double.MAX_VALUE
        // Blends only below 0.18 drift, giving the new corners weight 0.35 when stable and 0.48
        // otherwise, so a settled quad moves more slowly.
        val stableCorners = if (previousCorners != null && cornerDrift < MAX_BLEND_CORNER_DISTANCE) {
            blendPoints(previousCorners, result.corners, if (stableFrames >= REQUIRED_STABLE_FRAMES) 0.35 else 0.48)
        } else {
            result.corners
        }
        // IoU uses the bounding box of the blended corners, not of the raw detection.
        val currentRect = stableCorners.boundingRect()
        val previousRect = lastRect
        val rectIou = previousRect?.let { iou(it, currentRect) }
        // 普通四角路径不使用 marker grid 稳定：
        // 只在置信度、外接矩形 IoU 和四角漂移都通过时累计稳定帧。
        stableFrames = when {
            previousRect == null || previousCorners == null -> 1
            result.confidence >= STABLE_CONFIDENCE && (rectIou ?: 0.0) >= MIN_STABLE_IOU && cornerDrift <= MAX_STABLE_CORNER_DRIFT -> stableFrames + 1
            result.confidence >= RECOVERY_CONFIDENCE && (rectIou ?: 0.0) >= RECOVERY_IOU -> 1
            else -> 0
        }

        lastRect = currentRect
        smoothedCorners = stableCorners
        // Corner-only frames carry no marker history.
        smoothedMarkerCenters = null
        framesSinceMarkerResult++
        val roiIou = if (result.roiRect.size == 4) updateRoiStableFrames(result.roiRect, result.confidence) else null
        val cornerStable = stableFrames >= REQUIRED_STABLE_FRAMES && result.confidence >= STABLE_CONFIDENCE
        val roiStable = roiStableFrames >= REQUIRED_STABLE_FRAMES && result.confidence >= STABLE_CONFIDENCE
        // Either a corner run or an ROI run suffices. Confidence is checked again because the
        // counters may have been built on earlier frames.
        val stableNow = cornerStable || roiStable

        if (shouldLogStability(stableFrames)) {
            Log.d("Stabilizer", "cornersOnly frames=$stableFrames stable=$stableNow conf=${"%.2f".format(result.confidence)} iou=${"%.3f".format(rectIou ?: -1.0)} cDrift=${"%.4f".format(cornerDrift)}")
        }

        return result.copy(
            corners = stableCorners,
            stable = stableNow,
            debug = result.debug + mapOf(
                "stableFrames" to stableFrames,
                "roiStableFrames" to roiStableFrames,
                "rectIou" to rectIou,
                "roiIou" to roiIou,
                "cornerDistance" to cornerDrift,
                "markerDistance" to null,
                "stableReason" to when {
                    cornerStable -> "outer_card_quad_geometry"
                    roiStable -> "roi_stable_geometry"
                    else -> "outer_card_quad_waiting"
                },
                "stabilizedBy" to "outer_card_quad",
            ),
        )
    }

    /**
     * Stores the given rectangle as the smoothed ROI without blending. A wrong size clears the ROI
     * run and returns null IoU.
     */
    private fun updateRoiStableFrames(roiRect: List<Double>, confidence: Double): Double? {
        if (roiRect.size != 4) {
            roiStableFrames = 0
            smoothedRoiRect = null
            return null
        }
        val previous = smoothedRoiRect
        val rectIou = previous?.let { iou(it, roiRect) }
        roiStableFrames = when {
            previous == null -> 1
            // ROI frames need IoU ≥ 0.80, stricter than the 0.70 used for corner boxes.
            confidence >= STABLE_CONFIDENCE && (rectIou ?: 0.0) >= MIN_STABLE_ROI_IOU -> roiStableFrames + 1
            confidence >= RECOVERY_CONFIDENCE && (rectIou ?: 0.0) >= RECOVERY_IOU -> 1
            else -> 0
        }
        smoothedRoiRect = roiRect
        return rectIou
    }

    /**
     * Mean Euclidean distance over paired x,y points. For (0,0),(0.3,0.4) against (0,0.1),(0,0),
     * the distances are 0.1 and 0.5, giving a mean of 0.3. Mismatched or odd lengths return
     * MAX_VALUE, which fails every drift threshold.
     */
    private fun List<Double>.averagePointDistance(other: List<Double>): Double {
        if (size != other.size || size % 2 != 0) return Double.MAX_VALUE
        var distance = 0.0
        for (pointIndex in 0 until size step 2) {
            val dx = this[pointIndex] - other[pointIndex]
            val dy = this[pointIndex + 1] - other[pointIndex + 1]
            distance += sqrt(dx * dx + dy * dy)
        }
        return distance / (size / 2.0)
    }

    /**
     * Reads the first 8 values as four points and returns the axis-aligned box as [left, top,
     * right, bottom].
     */
    private fun List<Double>.boundingRect(): List<Double> {
        val left = min(min(this[0], this[2]), min(this[4], this[6]))
        val top = min(min(this[1], this[3]), min(this[5], this[7]))
        val right = max(max(this[0], this[2]), max(this[4], this[6]))
        val bottom = max(max(this[1], this[3]), max(this[5], this[7]))
        return listOf(left, top, right, bottom)
    }

    private data class StabilityMetrics(
        val stable: Boolean,
        val rectIou: Double?,
        val cornerDistance: Double?,
        val markerDistance: Double?,
    )

    /**
     * Linear interpolation per value; previous must have at least as many values as current.
     */
    private fun blendPoints(previous: List<Double>, current: List<Double>, currentWeight: Double): List<Double> {
        val previousWeight = 1.0 - currentWeight
        return current.indices.map { index ->
            previous[index] * previousWeight + current[index] * currentWeight
        }
    }

    /**
     * Boxes are [left, top, right, bottom]. For [0,0,1,1] and [0.5,0,1.5,1], the intersection is
     * 0.5 and the union is 1.5, giving an IoU of 0.333. Inverted or zero-area boxes give 0.
     */
    private fun iou(first: List<Double>, second: List<Double>): Double {
        val left = max(first[0], second[0])
        val top = max(first[1], second[1])
        val right = min(first[2], second[2])
        val bottom = min(first[3], second[3])
        val intersection = max(0.0, right - left) * max(0.0, bottom - top)
        val firstArea = max(0.0, first[2] - first[0]) * max(0.0, first[3] - first[1])
        val secondArea = max(0.0, second[2] - second[0]) * max(0.0, second[3] - second[1])
        val union = firstArea + secondArea - intersection
        return if (union <= 0.0) 0.0 else intersection / union
    }

    /**
     * Logs on every 12th call overall, or whenever a count is exactly 2, the first stable frame.
     */
    private fun shouldLogStability(frameCount: Int): Boolean = logCounter++ % STABILIZER_LOG_INTERVAL == 0 || frameCount == REQUIRED_STABLE_FRAMES

    companion object {
        /**
         * Recovery confidence equals stable confidence, so the recovery branches differ only by
         * looser IoU and drift limits.
         */
        private const val REQUIRED_STABLE_FRAMES = 2
        private const val STABLE_CONFIDENCE = 0.30
        private const val MIN_CONFIDENCE = 0.25
        private const val MIN_STABLE_IOU = 0.70
        private const val MIN_STABLE_ROI_IOU = 0.80
        private const val RECOVERY_CONFIDENCE = 0.30
        private const val RECOVERY_IOU = 0.58
        private const val MAX_STABLE_CORNER_DRIFT = 0.08
        private const val MAX_STABLE_MARKER_DRIFT = 0.07
        private const val RECOVERY_MARKER_DRIFT = 0.10
        private const val MAX_BLEND_CORNER_DISTANCE = 0.18
        private const val MAX_BLEND_MARKER_DISTANCE = 0.14
        private const val MAX_BLEND_ROI_DISTANCE = 0.16
        private const val STABILIZER_LOG_INTERVAL = 12
        private const val MAX_MARKER_RESULT_GAP = 4
        private const val REQUIRED_ROI_FRAMES_FOR_MARKER_STABLE = 2
    }
}
