/*
 * Finds an answer card in a camera frame and returns its corner quad in frame coordinates,
 * optional corner-marker centers, a perspective-corrected padded preview and a confidence.
 * detectFromBgr tries up to three downscaled working copies, largest first, and keeps the first
 * scale that succeeds. At each scale, detectAtScale finds a bright paper quad and warps it flat.
 * It then finds the card quad inside that warp, warps once more only to search four dark corner
 * markers, and builds the standard sheet from the card quad. Points return to the frame through
 * stored inverse perspective matrices and division by the working scale.
 */
package cn.privelix.dtkzs.sheetdetector

import android.graphics.Bitmap
import android.graphics.PointF
import cn.privelix.dtkzs.sheetdetector.util.BitmapUtils
import cn.privelix.dtkzs.sheetdetector.util.PipelineDebugDumper
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * A non-positive expectedAspectRatio is replaced by DEFAULT_CARD_ASPECT_RATIO in detectFromBgr.
 * minStandardOutputLongSide must not exceed maxStandardOutputLongSide, because the output builders
 * pass both to coerceIn, which throws IllegalArgumentException when the lower bound is above the
 * upper one. With generatePreviewImage false no bitmap or JPEG is made, but the standard sheet is
 * still warped, and a failed warp still ends the scale with null. An instance holds no mutable
 * state between calls.
 */
class AnswerSheetCornerDetector(
    private val expectedAspectRatio: Double = DEFAULT_CARD_ASPECT_RATIO,
    private val minStandardOutputLongSide: Int = MIN_STANDARD_OUTPUT_LONG_SIDE,
    private val maxStandardOutputLongSide: Int = MAX_STANDARD_OUTPUT_LONG_SIDE,
    private val generatePreviewImage: Boolean = true
) {
    /**
     * Result in original frame pixels. cardQuadOnFrame passes through orderPoints, so it runs
     * top-left, top-right, bottom-right, bottom-left. markerCentersOnFrame is either empty or four
     * points in marker order: top-left, top-right, bottom-left, bottom-right, which differs from
     * the quad order. confidence is clamped to 0..1. Because this is a data class holding a
     * ByteArray, equality compares previewJpegBytes by reference, not by content.
     */
    data class DetectionResult(
        val frameWidth: Int,
        val frameHeight: Int,
        val cardQuadOnFrame: List<PointF>,
        val markerCentersOnFrame: List<PointF>,
        val previewBitmap: Bitmap?,
        val previewJpegBytes: ByteArray? = null,
        val confidence: Double,
        val debug: Map<String, Any?> = emptyMap()
    )

    /**
     * Output of warpByQuad. image is the flattened quad, and inversePerspective maps points of
     * that image back into the source image. The receiver owns both Mats and must release them.
     */
    private data class WarpResult(
        val image: Mat,
        val inversePerspective: Mat
    )

    /**
     * A candidate quadrilateral with a score in 0..1. The holder owns quad and must release it;
     * detectAtScale does so in its finally blocks.
     */
    private data class ScoredQuadrilateral(
        val quad: MatOfPoint2f,
        val score: Double
    )

    /**
     * Four corner-marker hits from detectCornerMarkers, index-aligned across the three lists in
     * the order top-left, top-right, bottom-left, bottom-right.
     */
    private data class MarkerDetection(
        val centers: List<Point>,
        val scores: List<Double>,
        val radii: List<Double>
    ) {
        /**
         * Mean of the per-marker scores clamped to 0..1, and 0.0 when there are no scores; for
         * example scores 0.5, 0.6, 0.7 and 0.8 give 0.65.
         */
        val confidence: Double
            get() = if (scores.isEmpty()) 0.0 else scores.average().coerceIn(0.0, 1.0)
    }

    /**
     * Converts an Android bitmap to a BGR Mat and runs the shared pipeline. Utils.bitmapToMat
     * yields RGBA, so the RGBA-to-BGR step is needed for the BGR-based grayscale calls further
     * down. Both temporary Mats are released in finally, also when detection throws, and the
     * result keeps no reference to them.
     */
    fun detect(inputBitmap: Bitmap): DetectionResult? {
        val sourceRgba = Mat()
        val sourceBgr = Mat()
        return try {
            Utils.bitmapToMat(inputBitmap, sourceRgba)
            Imgproc.cvtColor(sourceRgba, sourceBgr, Imgproc.COLOR_RGBA2BGR)
            detectFromBgr(sourceBgr)
        } finally {
            sourceRgba.release()
            sourceBgr.release()
        }
    }

    /**
     * Entry for frames that are already BGR Mats. The caller keeps ownership: the Mat is read and,
     * at full scale, copied, but never released here.
     */
    fun detectBgrFrame(sourceBgr: Mat): DetectionResult? {
        return detectFromBgr(sourceBgr)
    }

    /**
     * Tries each working scale in turn and returns the first non-null result, so smaller scales
     * run only after larger ones fail; null means every scale failed.
     */
    private fun detectFromBgr(sourceBgr: Mat): DetectionResult? {
        val originalW = sourceBgr.cols()
        val originalH = sourceBgr.rows()
        // The fallback keeps later ratio divisions and log-ratio terms away from zero or negative
        // values.
        val effectiveAspectRatio = if (expectedAspectRatio > 0.0) expectedAspectRatio else DEFAULT_CARD_ASPECT_RATIO

        // buildWorkingScales yields at most three scales, descending and without duplicates.
        for (workingScale in buildWorkingScales(originalW, originalH)) {
            val workingBgr = Mat()
            // A scale within 0.001 of 1.0 counts as full size and is copied rather than resampled;
            // INTER_AREA is used for shrinking. Example: a 4000x3000 frame at scale 0.4 becomes
            // 1600x1200.
            if (workingScale < 0.999) {
                Imgproc.resize(
                    sourceBgr,
                    workingBgr,
                    Size(sourceBgr.cols() * workingScale, sourceBgr.rows() * workingScale),
                    0.0,
                    0.0,
                    Imgproc.INTER_AREA
                )
            } else {
                // Copies rather than aliasing, so releasing workingBgr in finally cannot free the
                // caller's frame.
                sourceBgr.copyTo(workingBgr)
            }

            try {
                val result = detectAtScale(
                    workingBgr = workingBgr,
                    workingScale = workingScale,
                    originalWidth = originalW,
                    originalHeight = originalH,
                    effectiveAspectRatio = effectiveAspectRatio
                )
                // A null at this scale moves on to the next, smaller scale.
                if (result != null) return result
            } finally {
                // Released after each scale whether it returned, failed or threw; results carry
                // only coordinates and newly made bitmaps, never this Mat.
                workingBgr.release()
            }
        }

        return null
    }

    /**
     * Runs the full pipeline on one working image. The card quad is searched in the paper warp and
     * the markers in the card warp, so every point must travel back through the matching inverse
     * matrices in reverse order. When a card quad is found, this method returns from the inner try
     * whatever buildCardQuadDetection yields. The paper-marker block further down runs only when
     * no card quad was found; it feeds debug output and then returns null.
     */
    private fun detectAtScale(
        workingBgr: Mat,
        workingScale: Double,
        originalWidth: Int,
        originalHeight: Int,
        effectiveAspectRatio: Double
    ): DetectionResult? {
        // Null when no dump session is active; every debug call below is skipped by a null check,
        // so detection behaves the same without it.
        val debug = PipelineDebugDumper.current()
        val scaleTag = PipelineDebugDumper.fmt(workingScale)

        // Paper quad in working-image coordinates. The contour fallback returns its points in
        // approximation order, which works because warpByQuad reorders them.
        val paperDetection = detectPaperQuad(workingBgr, effectiveAspectRatio)
        if (paperDetection == null) {
            debug?.appendLog("scale=$scaleTag paperDetection = null (paper quad pipeline failed)")
            debug?.saveMatBgr("04a_working_bgr_s$scaleTag.jpg", workingBgr, quality = 80)
            return null
        }

        // Debug only: logs the paper score and corners and draws the quad over the working image.
        debug?.let { dumper ->
            val quadPoints = paperDetection.quad.toList()
            dumper.appendLog(
                "scale=$scaleTag paperDetection score=${"%.3f".format(paperDetection.score)} " +
                    "points=${quadPoints.joinToString { p -> "(" + "%.1f".format(p.x) + "," + "%.1f".format(p.y) + ")" }}"
            )
            PipelineDebugDumper.saveMatWithQuad(
                dumper,
                "04_paper_quad_overlay_s$scaleTag.jpg",
                workingBgr,
                quadPoints,
                Scalar(0.0, 255.0, 0.0)
            )
        }

        // Flattens the paper quad, with the output size taken from its longest opposite edges, so
        // the card search below works on an upright, roughly front-on image.
        val paperWarp = warpByQuad(workingBgr, paperDetection.quad)
        debug?.saveMatBgr("05_paper_warp_s$scaleTag.jpg", paperWarp.image, quality = 88)
        try {
            // The card quad is in paper-warp coordinates, not working-image ones.
            val cardDetection = detectCardQuad(paperWarp.image, effectiveAspectRatio)
            if (cardDetection == null) {
                debug?.appendLog("scale=$scaleTag cardDetection = null (no inner card quad)")
            }

            if (cardDetection != null) {
                val cardQuadPoints = cardDetection.quad.toList()
                debug?.let { dumper ->
                    dumper.appendLog(
                        "scale=$scaleTag cardDetection score=${"%.3f".format(cardDetection.score)} " +
                            "points=${cardQuadPoints.joinToString { p -> "(" + "%.1f".format(p.x) + "," + "%.1f".format(p.y) + ")" }}"
                    )
                    PipelineDebugDumper.saveMatWithQuad(
                        dumper,
                        "06_card_quad_overlay_s$scaleTag.jpg",
                        paperWarp.image,
                        cardQuadPoints,
                        Scalar(255.0, 0.0, 0.0)
                    )
                }

                // Second warp of the card region; it is used only for the marker search below,
                // never for the output image.
                val cardWarp = warpByQuad(paperWarp.image, cardDetection.quad)
                debug?.saveMatBgr("07_card_warp_s$scaleTag.jpg", cardWarp.image, quality = 88)
                try {
                    val cardMarkerDetection = detectCornerMarkers(cardWarp.image)
                    if (cardMarkerDetection == null) {
                        debug?.appendLog("scale=$scaleTag cardMarkerDetection on cardWarp = null")
                    }
                    // Markers count only if detection returned four of them and their layout
                    // passes isPlausibleMarkerLayout against the card-warp size; otherwise the
                    // flag is false.
                    val cardMarkerPlausible = cardMarkerDetection?.let {
                        isPlausibleMarkerLayout(
                            centers = it.centers,
                            radii = it.radii,
                            width = cardWarp.image.cols(),
                            height = cardWarp.image.rows()
                        )
                    } ?: false

                    // Debug only: draws and logs the markers, then records that the final corners
                    // come from the outer card quad.
                    debug?.let { dumper ->
                        if (cardMarkerDetection != null) {
                            PipelineDebugDumper.saveMatWithCircles(
                                dumper,
                                "08_card_markers_overlay_s$scaleTag.jpg",
                                cardWarp.image,
                                cardMarkerDetection.centers,
                                cardMarkerDetection.radii,
                                Scalar(0.0, 255.0, 255.0)
                            )
                            dumper.appendLog(
                                "scale=$scaleTag cardMarker plausible=$cardMarkerPlausible " +
                                    "centers=${cardMarkerDetection.centers.joinToString { p -> "(" + "%.1f".format(p.x) + "," + "%.1f".format(p.y) + ")" }} " +
                                    "radii=${cardMarkerDetection.radii.joinToString { r -> "%.1f".format(r) }} " +
                                    "scores=${cardMarkerDetection.scores.joinToString { s -> "%.2f".format(s) }}"
                            )
                        }
                        dumper.appendLog("scale=$scaleTag cardMarker usedAsAuxiliary=true finalCornersSource=outer_card_quad")
                    }

                    // Markers only contribute reported centers; the output corners always come from the card quad.
                    val cardDetectionInputMarkers = if (cardMarkerPlausible && cardMarkerDetection != null) {
                        cardMarkerDetection.centers.map { center ->
                            perspectivePoint(cardWarp.inversePerspective, center)
                        }
                    } else {
                        emptyList()
                    }

                    // Converts a paper-warp point to the original frame. The inverse paper
                    // perspective gives working-image coordinates, and division by workingScale
                    // undoes the resize. Example: at scale 0.4, working point (320, 200) becomes
                    // frame point (800, 500).
                    val mapToFrame: (Point) -> PointF = { pointOnPaper ->
                        val pointOnWorking = perspectivePoint(paperWarp.inversePerspective, pointOnPaper)
                        PointF(
                            (pointOnWorking.x / workingScale).toFloat(),
                            (pointOnWorking.y / workingScale).toFloat()
                        )
                    }

                    // Weighted blend of the two quad scores, leaning toward the card. Example:
                    // paper 0.80 and card 0.70 give 0.336 + 0.406 = 0.742.
                    val confidence = (paperDetection.score * 0.42 + cardDetection.score * 0.58).coerceIn(0.0, 1.0)
                    // The standard sheet is warped from the paper-warp image, using the card quad
                    // in paper-warp coordinates. cardWarp is only used to look for markers. A null
                    // here ends this scale with null.
                    return buildCardQuadDetection(
                        cardSourceImage = paperWarp.image,
                        cardQuadOnSource = cardQuadPoints,
                        markerCentersOnSource = cardDetectionInputMarkers,
                        effectiveAspectRatio = effectiveAspectRatio,
                        mapCardPointToFrame = mapToFrame,
                        confidence = confidence,
                        originalWidth = originalWidth,
                        originalHeight = originalHeight,
                        debug = mapOf(
                            "workingScale" to workingScale,
                            "paperScore" to paperDetection.score,
                            "cardScore" to cardDetection.score,
                            "markerScore" to cardMarkerDetection?.confidence,
                            "markerScores" to cardMarkerDetection?.scores,
                            "markerRadii" to cardMarkerDetection?.radii,
                            "markerPlausible" to cardMarkerPlausible,
                            "markerSource" to "auxiliaryCardWarpOnly",
                            "previewPath" to "outer_card_quad",
                            "refinedByCardQuad" to true,
                            "refinedByMarkers" to false
                        )
                    )
                } finally {
                    // Runs even after the return above, so the card quad and both card-warp Mats
                    // never outlive this scale.
                    cardDetection.quad.release()
                    cardWarp.image.release()
                    cardWarp.inversePerspective.release()
                }
            }

            // Reached only when no card quad was found. This marker result is logged and drawn but
            // never used in a return value.
            val paperMarkerDetection = detectCornerMarkers(paperWarp.image)
            if (paperMarkerDetection == null) {
                debug?.appendLog("scale=$scaleTag paperMarkerDetection on paperWarp = null (fallback path)")
            }
            val paperMarkerPlausible = paperMarkerDetection?.let {
                isPlausibleMarkerLayout(
                    centers = it.centers,
                    radii = it.radii,
                    width = paperWarp.image.cols(),
                    height = paperWarp.image.rows()
                )
            } ?: false

            debug?.let { dumper ->
                if (paperMarkerDetection != null) {
                    PipelineDebugDumper.saveMatWithCircles(
                        dumper,
                        "08b_paper_markers_overlay_s$scaleTag.jpg",
                        paperWarp.image,
                        paperMarkerDetection.centers,
                        paperMarkerDetection.radii,
                        Scalar(0.0, 200.0, 255.0)
                    )
                    dumper.appendLog(
                        "scale=$scaleTag paperMarker plausible=$paperMarkerPlausible " +
                            "centers=${paperMarkerDetection.centers.joinToString { p -> "(" + "%.1f".format(p.x) + "," + "%.1f".format(p.y) + ")" }} " +
                            "radii=${paperMarkerDetection.radii.joinToString { r -> "%.1f".format(r) }} " +
                            "scores=${paperMarkerDetection.scores.joinToString { s -> "%.2f".format(s) }}"
                    )
                    dumper.appendLog("scale=$scaleTag paperMarker usedAsAuxiliary=true finalCornersSource=outer_card_quad")
                }
            }
        } finally {
            // Outer cleanup for the paper stage. It runs on every exit, including the return from
            // inside the card branch.
            paperDetection.quad.release()
            paperWarp.image.release()
            paperWarp.inversePerspective.release()
        }

        return null
    }

    /**
     * Aims for working long sides of 1600, 1280 and 960 px and never upscales. Example: a
     * 4000x3000 frame gives 0.4, 0.32 and 0.24; a 1000x800 frame gives 1.0, 1.0 and 0.96, which
     * distinct cuts to 1.0 and 0.96. The coerceAtLeast keeps an empty image from dividing by zero.
     */
    private fun buildWorkingScales(width: Int, height: Int): List<Double> {
        val longSide = maxOf(width, height).toDouble().coerceAtLeast(1.0)
        return listOf(
            minOf(1.0, MAX_WORKING_SIDE / longSide),
            minOf(1.0, MID_WORKING_SIDE / longSide),
            minOf(1.0, MIN_WORKING_SIDE / longSide)
        ).distinct()
    }

    /**
     * Prefers the brightness-based paper detector and uses the contour search only when it finds
     * nothing; the two detectors' scores are never compared.
     */
    private fun detectPaperQuad(
        image: Mat,
        effectiveAspectRatio: Double
    ): ScoredQuadrilateral? {
        val brightPaper = detectBrightPaperQuad(image, effectiveAspectRatio)
        if (brightPaper != null) {
            return brightPaper
        }
        return detectPaperQuadByContours(image, effectiveAspectRatio)
    }

    /**
     * Contour fallback for the paper. It builds three binary views of the blurred grayscale: an
     * Otsu threshold, the same after a 9x9 closing, and closed Canny edges. findBestQuadrilateral
     * then picks the best convex four-sided contour across all of them. Only contours of at least
     * 5% of the image area count; for 1600x900 that is 72,000 px².
     */
    private fun detectPaperQuadByContours(
        image: Mat,
        effectiveAspectRatio: Double
    ): ScoredQuadrilateral? {
        val gray = Mat()
        val blur = Mat()
        val binaryNormal = Mat()
        val binaryCleaned = Mat()
        val edges = Mat()
        val edgesClosed = Mat()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(9.0, 9.0))

        try {
            Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY)
            Imgproc.GaussianBlur(gray, blur, Size(5.0, 5.0), 0.0)

            Imgproc.threshold(blur, binaryNormal, 0.0, 255.0, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU)
            Imgproc.morphologyEx(binaryNormal, binaryCleaned, Imgproc.MORPH_CLOSE, kernel)

            Imgproc.Canny(blur, edges, 70.0, 180.0)
            // Closing joins broken edge segments so the paper outline can form one closed contour;
            // the raw edges Mat is only an intermediate.
            Imgproc.morphologyEx(edges, edgesClosed, Imgproc.MORPH_CLOSE, kernel)

            val minArea = image.cols() * image.rows() * 0.05
            return findBestQuadrilateral(
                binaryImages = listOf(binaryNormal, binaryCleaned, edgesClosed),
                minArea = minArea,
                expectedAspectRatio = effectiveAspectRatio
            )
        } finally {
            gray.release()
            blur.release()
            binaryNormal.release()
            binaryCleaned.release()
            edges.release()
            edgesClosed.release()
            kernel.release()
        }
    }

    /**
     * Paper detector that looks for the largest bright region. The blurred gray image is stretched
     * to 0..255, split by Otsu, closed twice and opened once with a 9x9 kernel, and the outer
     * contours become candidates. Each of the ten largest is replaced by its minimum-area rotated
     * rectangle, filtered by area, aspect and fill, and scored. The winning quad is ordered
     * top-left, top-right, bottom-right, bottom-left; the result is null if no contour survives.
     */
    private fun detectBrightPaperQuad(
        image: Mat,
        effectiveAspectRatio: Double
    ): ScoredQuadrilateral? {
        val gray = Mat()
        val blurred = Mat()
        val normalized = Mat()
        val highlightMask = Mat()
        val closedMask = Mat()
        val openedMask = Mat()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(9.0, 9.0))
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        return try {
            Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY)
            Imgproc.GaussianBlur(gray, blurred, Size(5.0, 5.0), 0.0)
            // Min-max stretching widens the gap between paper and background before Otsu on
            // low-contrast frames.
            Core.normalize(blurred, normalized, 0.0, 255.0, Core.NORM_MINMAX)
            Imgproc.threshold(normalized, highlightMask, 0.0, 255.0, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU)
            // Two closing passes fill print and marks inside the paper; the opening that follows
            // removes small bright specks that would otherwise form separate contours.
            Imgproc.morphologyEx(highlightMask, closedMask, Imgproc.MORPH_CLOSE, kernel, Point(-1.0, -1.0), 2)
            Imgproc.morphologyEx(closedMask, openedMask, Imgproc.MORPH_OPEN, kernel)

            // findContours gets a clone, so openedMask stays as it was whatever the OpenCV version
            // does to its input.
            val contourMask = openedMask.clone()
            try {
                Imgproc.findContours(
                    contourMask,
                    contours,
                    hierarchy,
                    Imgproc.RETR_EXTERNAL,
                    Imgproc.CHAIN_APPROX_SIMPLE
                )
            } finally {
                contourMask.release()
            }

            val imageArea = (image.cols() * image.rows()).toDouble().coerceAtLeast(1.0)
            var bestScore = Double.NEGATIVE_INFINITY
            var bestQuad: MatOfPoint2f? = null

            // Sorted by area, largest first, and capped at ten; contours past the cap are still
            // released in the outer finally.
            for (contour in contours.sortedWith { left, right ->
                Imgproc.contourArea(right).compareTo(Imgproc.contourArea(left))
            }.take(10)) {
                val area = Imgproc.contourArea(contour)
                // Area floor of 12% of the image; for 1600x900 a contour must cover at least
                // 172,800 px².
                if (area < imageArea * 0.12) {
                    contour.release()
                    continue
                }

                val contour2f = MatOfPoint2f(*contour.toArray())
                val rotatedRect = Imgproc.minAreaRect(contour2f)
                val corners = arrayOfNulls<Point>(4)
                rotatedRect.points(corners)
                val quadPoints = corners.filterNotNull().toTypedArray()
                if (quadPoints.size != 4) {
                    contour2f.release()
                    contour.release()
                    continue
                }

                // Width and height are the longer of each pair of opposite sides. aspectDistance
                // compares the long-to-short ratio with the expected ratio, so portrait and
                // landscape paper score alike. Example: 900x500 against 1.82 gives about |1.80 −
                // 1.82| = 0.02.
                val ordered = orderPoints(quadPoints)
                val widthTop = distance(ordered[0], ordered[1])
                val widthBottom = distance(ordered[2], ordered[3])
                val width = maxOf(widthTop, widthBottom).coerceAtLeast(1.0)
                val heightLeft = distance(ordered[0], ordered[3])
                val heightRight = distance(ordered[1], ordered[2])
                val height = maxOf(heightLeft, heightRight).coerceAtLeast(1.0)
                val aspectDistance = kotlin.math.abs(maxOf(width / height, height / width) - effectiveAspectRatio)
                if (aspectDistance > 0.60) {
                    contour2f.release()
                    contour.release()
                    continue
                }

                // Rectangularity is contour area over rotated-rectangle area; below 0.58 the blob
                // is too ragged to be a sheet.
                val rectangularity = (area / maxOf(width * height, 1.0)).coerceIn(0.0, 1.0)
                if (rectangularity < 0.58) {
                    contour2f.release()
                    contour.release()
                    continue
                }

                val areaScore = (area / imageArea).coerceIn(0.0, 1.0)
                val aspectScore = (1.0 - (aspectDistance / 0.60)).coerceIn(0.0, 1.0)
                // Area dominates the score. Example: area share 0.50, rectangularity 0.90 and
                // aspectDistance 0.12 (aspectScore 0.80) give 0.30 + 0.18 + 0.16 = 0.64. Ties keep
                // the earlier, larger contour because the comparison is strict.
                val score = (areaScore * 0.60 + rectangularity * 0.20 + aspectScore * 0.20).coerceIn(0.0, 1.0)

                if (score > bestScore) {
                    // The previous best quad is released when it is replaced, so at most one
                    // candidate Mat stays alive.
                    bestQuad?.release()
                    bestQuad = MatOfPoint2f(*ordered)
                    bestScore = score
                }

                contour2f.release()
                contour.release()
            }

            bestQuad?.let { ScoredQuadrilateral(it, bestScore.coerceIn(0.0, 1.0)) }
        } finally {
            contours.forEach { it.release() }
            gray.release()
            blurred.release()
            normalized.release()
            highlightMask.release()
            closedMask.release()
            openedMask.release()
            kernel.release()
            hierarchy.release()
        }
    }

    /**
     * Tries the black-hat border detector first and falls back to threshold-based contours only
     * when it returns null.
     */
    private fun detectCardQuad(
        paperImage: Mat,
        effectiveAspectRatio: Double
    ): ScoredQuadrilateral? {
        val borderedCard = detectFocusedInnerCardQuad(paperImage, effectiveAspectRatio)
        if (borderedCard != null) {
            return borderedCard
        }
        return detectCardQuadByBinary(paperImage, effectiveAspectRatio)
    }

    /**
     * Fallback card detector on the paper warp. After histogram equalization it builds an inverted
     * adaptive threshold (block 31, offset 12) with and without a 7x7 closing, a closed inverted
     * Otsu threshold and closed Canny edges, so dark card lines become white foreground.
     * findBestQuadrilateral scans these in that order and keeps the strictly highest score, so
     * ties favour the earlier image.
     */
    private fun detectCardQuadByBinary(
        paperImage: Mat,
        effectiveAspectRatio: Double
    ): ScoredQuadrilateral? {
        val gray = Mat()
        val equalized = Mat()
        val adaptive = Mat()
        val adaptiveRefined = Mat()
        val otsu = Mat()
        val otsuRefined = Mat()
        val edges = Mat()
        val edgesRefined = Mat()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(7.0, 7.0))

        return try {
            Imgproc.cvtColor(paperImage, gray, Imgproc.COLOR_BGR2GRAY)
            Imgproc.equalizeHist(gray, equalized)

            Imgproc.adaptiveThreshold(
                equalized,
                adaptive,
                255.0,
                Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                Imgproc.THRESH_BINARY_INV,
                31,
                12.0
            )
            Imgproc.morphologyEx(adaptive, adaptiveRefined, Imgproc.MORPH_CLOSE, kernel)

            Imgproc.threshold(equalized, otsu, 0.0, 255.0, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU)
            Imgproc.morphologyEx(otsu, otsuRefined, Imgproc.MORPH_CLOSE, kernel)

            Imgproc.Canny(equalized, edges, 60.0, 150.0)
            Imgproc.morphologyEx(edges, edgesRefined, Imgproc.MORPH_CLOSE, kernel)

            // Area floor of 3% of the paper warp; a 1000x550 warp needs 16,500 px².
            val minArea = paperImage.cols() * paperImage.rows() * 0.03
            findBestQuadrilateral(
                binaryImages = listOf(adaptiveRefined, adaptive, otsuRefined, edgesRefined),
                minArea = minArea,
                expectedAspectRatio = effectiveAspectRatio
            )
        } finally {
            gray.release()
            equalized.release()
            adaptive.release()
            adaptiveRefined.release()
            otsu.release()
            otsuRefined.release()
            edges.release()
            edgesRefined.release()
            kernel.release()
        }
    }

    /**
     * Black-hat with a large kernel picks out dark structures narrower than the kernel against
     * bright paper. Otsu and two closings then join them into solid regions. The black-hat kernel is
     * 6% of the shorter side (at least 31 px); the clean kernel is 3% (at least 15 px).
     */
    private fun detectFocusedInnerCardQuad(
        image: Mat,
        effectiveAspectRatio: Double
    ): ScoredQuadrilateral? {
        val gray = Mat()
        val blackHat = Mat()
        val thresh = Mat()
        val cleaned = Mat()

        // Kernel sizes scale with the image through dynamicRectKernel. Example: for a 1000x600
        // paper warp the black-hat kernel is 36, made 37 px, and the clean kernel 18, made 19 px,
        // both forced odd.
        val blackHatKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, dynamicRectKernel(image, 0.06, 31))

        val cleanKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, dynamicRectKernel(image, 0.03, 15))

        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()

        return try {
            Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY)
            Imgproc.morphologyEx(gray, blackHat, Imgproc.MORPH_BLACKHAT, blackHatKernel)
            Imgproc.threshold(blackHat, thresh, 0.0, 255.0, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU)
            thresh.copyTo(cleaned)
            // In-place closing with two iterations; cleaned was filled by copyTo first, so thresh
            // stays unchanged.
            Imgproc.morphologyEx(cleaned, cleaned, Imgproc.MORPH_CLOSE, cleanKernel, Point(-1.0, -1.0), 2)

            val contourMask = cleaned.clone()
            try {
                Imgproc.findContours(contourMask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            } finally {
                contourMask.release()
            }

            val imageArea = (image.cols() * image.rows()).toDouble().coerceAtLeast(1.0)
            var bestScore = Double.NEGATIVE_INFINITY
            var bestQuad: MatOfPoint2f? = null

            // Candidates need at least 8% of the image area, a long-to-short ratio within 1.5..2.3
            // and a fill of at least 0.70 within their rotated rectangle.
            for (contour in contours) {
                val area = Imgproc.contourArea(contour)
                if (area < imageArea * 0.08) {
                    contour.release()
                    continue
                }

                val contour2f = MatOfPoint2f(*contour.toArray())
                val rotatedRect = Imgproc.minAreaRect(contour2f)
                val corners = arrayOfNulls<Point>(4)
                rotatedRect.points(corners)
                val quadPoints = corners.filterNotNull().toTypedArray()

                if (quadPoints.size != 4) {
                    contour2f.release()
                    contour.release()
                    continue
                }

                val ordered = orderPoints(quadPoints)
                val width = maxOf(distance(ordered[0], ordered[1]), distance(ordered[2], ordered[3])).coerceAtLeast(1.0)
                val height = maxOf(distance(ordered[0], ordered[3]), distance(ordered[1], ordered[2])).coerceAtLeast(1.0)
                val aspectCandidate = maxOf(width / height, height / width)

                if (aspectCandidate !in 1.5..2.3) {
                    contour2f.release()
                    contour.release()
                    continue
                }

                val fillRatio = (area / maxOf(width * height, 1.0)).coerceIn(0.0, 1.0)
                if (fillRatio < 0.70) {
                    contour2f.release()
                    contour.release()
                    continue
                }

                // centerOffset adds the horizontal and vertical distances of the quad centre from
                // the image centre, each as a fraction of that dimension; a centred card scores 0
                // here.
                val centerX = ordered.map { it.x }.average()
                val centerY = ordered.map { it.y }.average()
                val normalizedOffsetX = kotlin.math.abs(centerX - image.cols() / 2.0) / image.cols().coerceAtLeast(1)
                val normalizedOffsetY = kotlin.math.abs(centerY - image.rows() / 2.0) / image.rows().coerceAtLeast(1)
                val centerOffset = normalizedOffsetX + normalizedOffsetY
                val aspectDistance = kotlin.math.abs(aspectCandidate - effectiveAspectRatio)

                // Additive score clamped to 0..1. Example: area share 0.40, fill 0.90,
                // centerOffset 0.05 and aspectDistance 0.10 give 0.40 + 0.36 − 0.015 − 0.06 =
                // 0.685. Because of the clamp, large, well-filled cards can all reach 1.0, and the
                // strict comparison then keeps the first one found.
                val score = ((area / imageArea).coerceIn(0.0, 1.0) + fillRatio * 0.40 - centerOffset * 0.30 - aspectDistance * 0.60).coerceIn(0.0, 1.0)
                if (score > bestScore) {
                    bestQuad?.release()
                    bestQuad = MatOfPoint2f(*ordered)
                    bestScore = score
                }

                contour2f.release()
                contour.release()
            }

            bestQuad?.let { ScoredQuadrilateral(it, bestScore.coerceIn(0.0, 1.0)) }
        } finally {
            contours.forEach { it.release() }
            gray.release()
            blackHat.release()
            thresh.release()
            cleaned.release()
            blackHatKernel.release()
            cleanKernel.release()
            hierarchy.release()
        }
    }

    /**
     * Scans every contour of every binary image, nested ones included, and keeps the best convex
     * four-sided polygon. Each contour above minArea is simplified with approxPolyDP; only results
     * with exactly four vertices that form a convex shape are scored. The returned points stay in
     * approximation order, and callers needing a fixed order pass them through orderPoints or
     * warpByQuad. The previous best is released on replacement, so only the winner survives.
     */
    private fun findBestQuadrilateral(
        binaryImages: List<Mat>,
        minArea: Double,
        expectedAspectRatio: Double? = null
    ): ScoredQuadrilateral? {
        var bestScore = Double.NEGATIVE_INFINITY
        var bestQuad: MatOfPoint2f? = null

        for (binary in binaryImages) {
            val contours = ArrayList<MatOfPoint>()
            val hierarchy = Mat()
            // findContours works on a clone, so the caller's binary Mat stays untouched.
            val binaryClone = binary.clone()
            try {
                Imgproc.findContours(
                    binaryClone,
                    contours,
                    hierarchy,
                    Imgproc.RETR_LIST,
                    Imgproc.CHAIN_APPROX_SIMPLE
                )
            } finally {
                binaryClone.release()
            }

            try {
                val imageArea = (binary.cols() * binary.rows()).toDouble().coerceAtLeast(1.0)
                for (contour in contours) {
                    val area = Imgproc.contourArea(contour)
                    if (area < minArea) {
                        contour.release()
                        continue
                    }

                    val contour2f = MatOfPoint2f(*contour.toArray())
                    val perimeter = Imgproc.arcLength(contour2f, true)
                    val approx = MatOfPoint2f()
                    // Epsilon is 1.8% of the perimeter, so a 2000 px outline may deviate 36 px
                    // from its polygon. That is enough to fold slightly curved or noisy sheet
                    // edges into four corners.
                    Imgproc.approxPolyDP(contour2f, approx, perimeter * 0.018, true)

                    if (approx.rows() == 4) {
                        val points = approx.toArray()
                        // isContourConvex runs on an integer point set built from the approximated
                        // points, which is released right away.
                        val intPoints = MatOfPoint(*points)
                        val isConvex = Imgproc.isContourConvex(intPoints)
                        intPoints.release()

                        if (isConvex) {
                            val score = scoreQuadrilateral(
                                points = points,
                                contourArea = area,
                                imageArea = imageArea,
                                expectedAspectRatio = expectedAspectRatio
                            )
                            if (score > bestScore) {
                                bestQuad?.release()
                                bestQuad = MatOfPoint2f(*points)
                                bestScore = score
                            }
                        }
                    }

                    approx.release()
                    contour2f.release()
                    contour.release()
                }
            } finally {
                hierarchy.release()
            }
        }

        return bestQuad?.let { ScoredQuadrilateral(it, bestScore.coerceIn(0.0, 1.0)) }
    }

    /**
     * Scores a quad on three terms in 0..1. areaScore is contour area over image area, and
     * rectangleFill is contour area over the product of the longer opposite sides. aspectScore is
     * 1 / (1 + 3|ln(r / expected)|), or a flat 0.5 when no positive ratio is given; the log makes
     * too-wide and too-narrow shapes score alike. Example: r = 1.60 against 1.82 gives |ln 0.879|
     * ≈ 0.128, so aspectScore ≈ 0.72.
     */
    private fun scoreQuadrilateral(
        points: Array<Point>,
        contourArea: Double,
        imageArea: Double,
        expectedAspectRatio: Double? = null
    ): Double {
        val ordered = orderPoints(points)
        val widthTop = distance(ordered[0], ordered[1])
        val widthBottom = distance(ordered[3], ordered[2])
        val heightLeft = distance(ordered[0], ordered[3])
        val heightRight = distance(ordered[1], ordered[2])

        val width = maxOf(widthTop, widthBottom).coerceAtLeast(1.0)
        val height = maxOf(heightLeft, heightRight).coerceAtLeast(1.0)
        val aspectCandidate = maxOf(width / height, height / width)

        val areaScore = (contourArea / imageArea).coerceIn(0.0, 1.0)
        val rectangleFill = (contourArea / (width * height)).coerceIn(0.0, 1.0)
        val aspectScore = if (expectedAspectRatio != null && expectedAspectRatio > 0.0) {
            1.0 / (1.0 + kotlin.math.abs(kotlin.math.ln(aspectCandidate / expectedAspectRatio)) * 3.0)
        } else {
            0.5
        }

        // The weights 0.55, 0.25 and 0.20 sum to 1. Example: area 0.40, fill 0.90 and aspect 0.72
        // give 0.22 + 0.225 + 0.144 = 0.589.
        return (areaScore * 0.55 + rectangleFill * 0.25 + aspectScore * 0.20).coerceIn(0.0, 1.0)
    }

    /**
     * Builds a result from four markers instead of a card quad. sheetCornersFromMarkers extends
     * the markers to the template crop rectangle, isRefinedCardCoveragePlausible checks that
     * rectangle against the source, and rectifyCardByMarkers produces the sheet image; any null or
     * failed check returns null. Corners and marker centers both go through mapMarkerPointToFrame.
     * The merged debug map sets previewPath to standardized_marker_sheet, replacing any caller
     * value for that key.
     */
    private fun buildRefinedDetection(
        markerSourceImage: Mat,
        markerDetection: MarkerDetection,
        effectiveAspectRatio: Double,
        mapMarkerPointToFrame: (Point) -> PointF,
        confidence: Double,
        originalWidth: Int,
        originalHeight: Int,
        debug: Map<String, Any?>
    ): DetectionResult? {
        val debugSession = PipelineDebugDumper.current()
        val estimatedSheetCornersOnSource = sheetCornersFromMarkers(
            markerCentersOnSource = markerDetection.centers,
            markerRadiiOnSource = markerDetection.radii
        )
        if (estimatedSheetCornersOnSource == null) {
            debugSession?.appendLog("buildRefinedDetection: sheetCornersFromMarkers returned null")
            return null
        }

        val coveragePlausible = isRefinedCardCoveragePlausible(
            corners = estimatedSheetCornersOnSource,
            width = markerSourceImage.cols(),
            height = markerSourceImage.rows()
        )
        // Coverage figures are recomputed here only for the log; the decision itself comes from
        // isRefinedCardCoveragePlausible.
        debugSession?.let { dumper ->
            val width = markerSourceImage.cols().toDouble().coerceAtLeast(1.0)
            val height = markerSourceImage.rows().toDouble().coerceAtLeast(1.0)
            val minX = estimatedSheetCornersOnSource.minOf { it.x }.coerceIn(0.0, width)
            val maxX = estimatedSheetCornersOnSource.maxOf { it.x }.coerceIn(0.0, width)
            val minY = estimatedSheetCornersOnSource.minOf { it.y }.coerceIn(0.0, height)
            val maxY = estimatedSheetCornersOnSource.maxOf { it.y }.coerceIn(0.0, height)
            val coverageW = (maxX - minX) / width
            val coverageH = (maxY - minY) / height
            val coverageArea = ((maxX - minX) * (maxY - minY)) / (width * height)
            dumper.appendLog(
                "buildRefinedDetection coverage plausible=$coveragePlausible " +
                    "w=${"%.3f".format(coverageW)} h=${"%.3f".format(coverageH)} area=${"%.3f".format(coverageArea)}"
            )
            PipelineDebugDumper.saveMatWithQuad(
                dumper,
                "09_card_destination_corners_on_source.jpg",
                markerSourceImage,
                estimatedSheetCornersOnSource,
                Scalar(0.0, 0.0, 255.0)
            )
        }
        if (!coveragePlausible) {
            return null
        }

        // The sheet image is warped from the markers directly, not from the estimated corners; the
        // two computations share only markerCropSpec.
        val rectifiedImage = rectifyCardByMarkers(
            cardImage = markerSourceImage,
            markerCenters = markerDetection.centers,
            markerRadii = markerDetection.radii,
            effectiveAspectRatio = effectiveAspectRatio
        )
        if (rectifiedImage == null) {
            debugSession?.appendLog("buildRefinedDetection: rectifyCardByMarkers returned null")
            return null
        }
        debugSession?.saveMatBgr("10_refined_card_warp.jpg", rectifiedImage, quality = 92)

        return try {
            val cardCornersOnFrame = estimatedSheetCornersOnSource.map(mapMarkerPointToFrame)
            val markerCentersOnFrame = markerDetection.centers.map(mapMarkerPointToFrame)
            // normalizePreview always returns a new Mat, released in the inner finally, while
            // rectifiedImage is released in the outer one.
            val previewMat = if (generatePreviewImage) normalizePreview(rectifiedImage) else null
            try {
                var previewBitmap: Bitmap? = null
                var previewJpegBytes: ByteArray? = null
                if (previewMat != null) {
                    // OpenCV holds BGR while an ARGB_8888 bitmap expects RGBA, so the colour
                    // conversion must come before Utils.matToBitmap.
                    previewBitmap = Bitmap.createBitmap(previewMat.cols(), previewMat.rows(), Bitmap.Config.ARGB_8888)
                    val previewRgba = Mat()
                    try {
                        Imgproc.cvtColor(previewMat, previewRgba, Imgproc.COLOR_BGR2RGBA)
                        Utils.matToBitmap(previewRgba, previewBitmap)
                    } finally {
                        previewRgba.release()
                    }
                    previewJpegBytes = BitmapUtils.encodeJpeg(previewBitmap, quality = 92)
                }

                return DetectionResult(
                    frameWidth = originalWidth,
                    frameHeight = originalHeight,
                    cardQuadOnFrame = cardCornersOnFrame,
                    markerCentersOnFrame = markerCentersOnFrame,
                    previewBitmap = previewBitmap,
                    previewJpegBytes = previewJpegBytes,
                    confidence = confidence.coerceIn(0.0, 1.0),
                    debug = debug + mapOf(
                        "previewPath" to "standardized_marker_sheet",
                        "previewGenerated" to generatePreviewImage,
                        "previewWidth" to previewMat?.cols(),
                        "previewHeight" to previewMat?.rows()
                    )
                )
            } finally {
                previewMat?.release()
            }
        } finally {
            rectifiedImage.release()
        }
    }

    /**
     * Builds the returned result from the card quad. The quad is ordered top-left, top-right,
     * bottom-right, bottom-left, and generateStandardSheetImage warps the whole card into a
     * padded, white-bordered image that becomes the optional preview. Corners and marker centers
     * are mapped to the frame only after the warp succeeds. A quad of any size other than four, or
     * a failed warp, returns null.
     */
    private fun buildCardQuadDetection(
        cardSourceImage: Mat,
        cardQuadOnSource: List<Point>,
        markerCentersOnSource: List<Point> = emptyList(),
        effectiveAspectRatio: Double,
        mapCardPointToFrame: (Point) -> PointF,
        confidence: Double,
        originalWidth: Int,
        originalHeight: Int,
        debug: Map<String, Any?>
    ): DetectionResult? {
        val debugSession = PipelineDebugDumper.current()
        if (cardQuadOnSource.size != 4) {
            debugSession?.appendLog("buildCardQuadDetection: card quad size invalid (${cardQuadOnSource.size})")
            return null
        }
        // Ordering first makes the warp targets and the returned frame corners follow the same
        // corner order.
        val orderedCardQuadOnSource = orderPoints(cardQuadOnSource.toTypedArray()).toList()
        debugSession?.let { dumper ->
            PipelineDebugDumper.saveMatWithQuad(
                dumper,
                "09_card_destination_corners_on_source.jpg",
                cardSourceImage,
                orderedCardQuadOnSource,
                Scalar(0.0, 0.0, 255.0)
            )
        }

        val generatedStandardSheet = generateStandardSheetImage(
            sourceImage = cardSourceImage,
            sheetCorners = orderedCardQuadOnSource,
            targetAspectRatio = effectiveAspectRatio
        )
        if (generatedStandardSheet == null) {
            debugSession?.appendLog("buildCardQuadDetection: generateStandardSheetImage returned null")
            return null
        }
        debugSession?.appendLog("buildCardQuadDetection: keep full outer card; do not crop QR corner markers")
        debugSession?.saveMatBgr("10_refined_card_warp.jpg", generatedStandardSheet, quality = 92)

        return try {
            // Portrait sheets are rotated to landscape by normalizePreview; the returned frame
            // corners are not rotated with them.
            val previewMat = if (generatePreviewImage) normalizePreview(generatedStandardSheet) else null
            try {
                var previewBitmap: Bitmap? = null
                var previewJpegBytes: ByteArray? = null
                if (previewMat != null) {
                    previewBitmap = Bitmap.createBitmap(previewMat.cols(), previewMat.rows(), Bitmap.Config.ARGB_8888)
                    val previewRgba = Mat()
                    try {
                        Imgproc.cvtColor(previewMat, previewRgba, Imgproc.COLOR_BGR2RGBA)
                        Utils.matToBitmap(previewRgba, previewBitmap)
                    } finally {
                        previewRgba.release()
                    }
                    // The JPEG is encoded from the bitmap, so both hold the same pixels, at
                    // quality 92.
                    previewJpegBytes = BitmapUtils.encodeJpeg(previewBitmap, quality = 92)
                }

                val cardCornersOnFrame = orderedCardQuadOnSource.map(mapCardPointToFrame)
                val markerCentersOnFrame = markerCentersOnSource.map(mapCardPointToFrame)
                return DetectionResult(
                    frameWidth = originalWidth,
                    frameHeight = originalHeight,
                    cardQuadOnFrame = cardCornersOnFrame,
                    markerCentersOnFrame = markerCentersOnFrame,
                    previewBitmap = previewBitmap,
                    previewJpegBytes = previewJpegBytes,
                    confidence = confidence.coerceIn(0.0, 1.0),
                    debug = debug + mapOf(
                        "previewGenerated" to generatePreviewImage,
                        "previewWidth" to previewMat?.cols(),
                        "previewHeight" to previewMat?.rows()
                    )
                )
            } finally {
                previewMat?.release()
            }
        } finally {
            generatedStandardSheet.release()
        }
    }

    /**
     * Crops a fixed inner rectangle set by the INNER_CARD_CROP ratios. It returns the same Mat,
     * not a copy, when the image is under 120 px on a side or the crop would keep less than 65% of
     * the width or 55% of the height; otherwise it returns a new clone, so callers must compare
     * before releasing. Example: 1000x550 gives left 35, top 94, right 965 and bottom 512, a
     * 930x418 crop that passes both limits.
     */
    private fun cropInsideOuterBorder(cardImage: Mat): Mat {
        val width = cardImage.cols()
        val height = cardImage.rows()
        if (width < 120 || height < 120) {
            return cardImage
        }

        val left = (width * INNER_CARD_CROP_LEFT_RATIO).roundToInt().coerceIn(0, width - 2)
        val top = (height * INNER_CARD_CROP_TOP_RATIO).roundToInt().coerceIn(0, height - 2)
        // right and bottom are forced at least one pixel past left and top, so the crop rectangle
        // is never empty.
        val right = (width * INNER_CARD_CROP_RIGHT_RATIO).roundToInt().coerceIn(left + 1, width)
        val bottom = (height * INNER_CARD_CROP_BOTTOM_RATIO).roundToInt().coerceIn(top + 1, height)

        val cropWidth = right - left
        val cropHeight = bottom - top
        if (cropWidth < width * 0.65 || cropHeight < height * 0.55) {
            return cardImage
        }

        PipelineDebugDumper.current()?.appendLog(
            "cropInsideOuterBorder rect=[$left,$top,$right,$bottom] " +
                "(${cropWidth}x${cropHeight} from ${width}x${height})"
        )
        return Mat(cardImage, Rect(left, top, cropWidth, cropHeight)).clone()
    }

    /**
     * Checks that four estimated corners sit inside the image, with a slack of 3.5% of each
     * dimension. Their clamped bounding box must also cover at least 58% of the width, 42% of the
     * height and 26% of the area. Example: on 1000x600 a corner may lie up to 35 px left of x = 0
     * or 21 px above y = 0, and a 700x300 box covers 0.70, 0.50 and 0.35, which passes.
     */
    private fun isRefinedCardCoveragePlausible(
        corners: List<Point>,
        width: Int,
        height: Int
    ): Boolean {
        if (corners.size != 4 || width <= 0 || height <= 0) {
            return false
        }

        val widthD = width.toDouble()
        val heightD = height.toDouble()
        val minX = corners.minOf { it.x }.coerceIn(0.0, widthD)
        val maxX = corners.maxOf { it.x }.coerceIn(0.0, widthD)
        val minY = corners.minOf { it.y }.coerceIn(0.0, heightD)
        val maxY = corners.maxOf { it.y }.coerceIn(0.0, heightD)

        val marginX = widthD * MAX_REFINED_CARD_OUT_OF_FRAME_RATIO
        val marginY = heightD * MAX_REFINED_CARD_OUT_OF_FRAME_RATIO
        val fitsInFrame = corners.all { point ->
            !(point.x < -marginX ||
                point.x > widthD + marginX ||
                point.y < -marginY ||
                point.y > heightD + marginY)
        }
        if (!fitsInFrame) {
            return false
        }

        val widthCoverage = (maxX - minX) / widthD
        val heightCoverage = (maxY - minY) / heightD
        // Area coverage is the product of the two clamped ratios, so it measures the bounding box,
        // not the quad itself.
        val areaCoverage = widthCoverage * heightCoverage
        return widthCoverage >= MIN_REFINED_CARD_WIDTH_COVERAGE &&
            heightCoverage >= MIN_REFINED_CARD_HEIGHT_COVERAGE &&
            areaCoverage >= MIN_REFINED_CARD_AREA_COVERAGE
    }

    /**
     * Expects four markers in the order top-left, top-right, bottom-left, bottom-right, as
     * detectCornerMarkers emits them; each rejection is logged. Checks: strict left-right and
     * top-bottom order; each centre in its own quadrant outside a central band; each within 0.16
     * of its template position; average spans of at least 40% of the width and 35% of the height;
     * smallest radius at least 0.55 of the largest; average radius at least 2.6% of the shorter
     * side; span ratio within e^0.75 (about 2.1 times) of the template ratio.
     */
    private fun isPlausibleMarkerLayout(
        centers: List<Point>,
        radii: List<Double>,
        width: Int,
        height: Int
    ): Boolean {
        val debugSession = PipelineDebugDumper.current()
        // Local helper, so each early return logs its reason and yields false in one expression.
        fun reject(reason: String): Boolean {
            debugSession?.appendLog("isPlausibleMarkerLayout reject: $reason (w=$width h=$height)")
            return false
        }

        if (centers.size != 4 || width <= 0 || height <= 0) return reject("centers/size invalid (${centers.size},$width,$height)")
        if (radii.size != 4) return reject("radii size != 4 (${radii.size})")
        val tl = centers[0]
        val tr = centers[1]
        val bl = centers[2]
        val br = centers[3]

        if (tl.x >= tr.x || bl.x >= br.x) return reject("x ordering broken")
        if (tl.y >= bl.y || tr.y >= br.y) return reject("y ordering broken")

        val normalized = centers.map { center ->
            Pair(center.x / width, center.y / height)
        }
        val tlN = normalized[0]
        val trN = normalized[1]
        val blN = normalized[2]
        val brN = normalized[3]

        // Quadrant test on normalized coordinates: left markers need x ≤ 0.48 and right markers x
        // ≥ 0.52, with the same limits for y, so no marker may sit in the central band.
        if (tlN.first > 0.48 || tlN.second > 0.48) return reject("tl out of quadrant tl=(${"%.2f".format(tlN.first)},${"%.2f".format(tlN.second)})")
        if (trN.first < 0.52 || trN.second > 0.48) return reject("tr out of quadrant tr=(${"%.2f".format(trN.first)},${"%.2f".format(trN.second)})")
        if (blN.first > 0.48 || blN.second < 0.52) return reject("bl out of quadrant bl=(${"%.2f".format(blN.first)},${"%.2f".format(blN.second)})")
        if (brN.first < 0.52 || brN.second < 0.52) return reject("br out of quadrant br=(${"%.2f".format(brN.first)},${"%.2f".format(brN.second)})")

        if (kotlin.math.abs(tlN.first - MARKER_LEFT_X) > 0.16 || kotlin.math.abs(tlN.second - MARKER_TOP_Y) > 0.16) {
            return reject("tl tolerance miss tl=(${"%.2f".format(tlN.first)},${"%.2f".format(tlN.second)})")
        }
        if (kotlin.math.abs(trN.first - MARKER_RIGHT_X) > 0.16 || kotlin.math.abs(trN.second - MARKER_TOP_Y) > 0.16) {
            return reject("tr tolerance miss tr=(${"%.2f".format(trN.first)},${"%.2f".format(trN.second)})")
        }
        if (kotlin.math.abs(blN.first - MARKER_LEFT_X) > 0.16 || kotlin.math.abs(blN.second - MARKER_BOTTOM_Y) > 0.16) {
            return reject("bl tolerance miss bl=(${"%.2f".format(blN.first)},${"%.2f".format(blN.second)})")
        }
        if (kotlin.math.abs(brN.first - MARKER_RIGHT_X) > 0.16 || kotlin.math.abs(brN.second - MARKER_BOTTOM_Y) > 0.16) {
            return reject("br tolerance miss br=(${"%.2f".format(brN.first)},${"%.2f".format(brN.second)})")
        }

        val topWidth = distance(tl, tr)
        val bottomWidth = distance(bl, br)
        val leftHeight = distance(tl, bl)
        val rightHeight = distance(tr, br)
        val avgWidth = (topWidth + bottomWidth) / 2.0
        val avgHeight = (leftHeight + rightHeight) / 2.0
        // Example: on a 1000x550 warp the averaged horizontal span must reach 400 px and the
        // vertical one 192.5 px.
        if (avgWidth < width * 0.40 || avgHeight < height * 0.35) {
            return reject("span too small avgW/W=${"%.2f".format(avgWidth / width)} avgH/H=${"%.2f".format(avgHeight / height)}")
        }

        val maxRadius = radii.maxOrNull() ?: return reject("no max radius")
        val minRadius = radii.minOrNull() ?: return reject("no min radius")
        if (minRadius < maxRadius * 0.55) return reject("radius mismatch min=${"%.1f".format(minRadius)} max=${"%.1f".format(maxRadius)}")
        val avgRadius = radii.average()
        // Example: on a 1000x550 warp the average radius must be at least 14.3 px.
        val minRadiusThreshold = minOf(width, height) * 0.026
        if (avgRadius < minRadiusThreshold) return reject("avg radius too small avg=${"%.1f".format(avgRadius)} threshold=${"%.1f".format(minRadiusThreshold)}")

        val markerAspectRatio = avgWidth / avgHeight.coerceAtLeast(1.0)
        // Ratio of horizontal to vertical marker-center span on the card template
        val expectedMarkerAspectRatio = (MARKER_RIGHT_X - MARKER_LEFT_X) / (MARKER_BOTTOM_Y - MARKER_TOP_Y)
        // The log distance makes the check symmetric: a measured ratio half or double the expected
        // one gives |ln 2| ≈ 0.69, which is still within 0.75.
        val aspectDistance = kotlin.math.abs(kotlin.math.ln(markerAspectRatio / expectedMarkerAspectRatio))
        if (aspectDistance > 0.75) return reject("aspect mismatch markerAR=${"%.2f".format(markerAspectRatio)} expected=${"%.2f".format(expectedMarkerAspectRatio)} diff=${"%.2f".format(aspectDistance)}")

        return true
    }

    /**
     * Warps a quad to an axis-aligned rectangle. Points are reordered first, so any input order
     * works. Output width is the longer of the top and bottom edges and height the longer of the
     * left and right edges, each at least 1 px. Targets run to (width − 1, height − 1), so corners
     * land on the last pixel. Example: edges of 800 and 780 wide and 450 and 440 tall give an
     * 800x450 image. Only the inverse transform is returned, owned by the caller.
     */
    private fun warpByQuad(source: Mat, quad: MatOfPoint2f): WarpResult {
        val points = orderPoints(quad.toArray())
        val widthA = distance(points[2], points[3])
        val widthB = distance(points[1], points[0])
        val heightA = distance(points[1], points[2])
        val heightB = distance(points[0], points[3])

        val outputWidth = maxOf(widthA, widthB).roundToInt().coerceAtLeast(1)
        val outputHeight = maxOf(heightA, heightB).roundToInt().coerceAtLeast(1)

        val sourcePoints = MatOfPoint2f(*points)
        val targetPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point((outputWidth - 1).toDouble(), 0.0),
            Point((outputWidth - 1).toDouble(), (outputHeight - 1).toDouble()),
            Point(0.0, (outputHeight - 1).toDouble())
        )

        val transform = Imgproc.getPerspectiveTransform(sourcePoints, targetPoints)
        val inverseTransform = Imgproc.getPerspectiveTransform(targetPoints, sourcePoints)
        val warped = Mat()
        Imgproc.warpPerspective(source, warped, transform, Size(outputWidth.toDouble(), outputHeight.toDouble()))

        sourcePoints.release()
        targetPoints.release()
        transform.release()
        return WarpResult(image = warped, inversePerspective = inverseTransform)
    }

    /**
     * Maps a marker set through a perspective matrix. Each radius is re-estimated as the mean
     * distance from the mapped centre to the mapped points one radius to the right and one radius
     * below, since a homography can stretch each axis differently. Missing radii default to 1.0
     * and smaller ones are raised to 1.0; scores pass through unchanged.
     */
    private fun mapMarkerDetection(
        markerDetection: MarkerDetection,
        perspective: Mat
    ): MarkerDetection {
        val mappedCenters = ArrayList<Point>()
        val mappedRadii = ArrayList<Double>()
        for (index in markerDetection.centers.indices) {
            val center = markerDetection.centers[index]
            val radius = markerDetection.radii.getOrElse(index) { 1.0 }.coerceAtLeast(1.0)
            val mappedCenter = perspectivePoint(perspective, center)
            val rightPoint = perspectivePoint(perspective, Point(center.x + radius, center.y))
            val downPoint = perspectivePoint(perspective, Point(center.x, center.y + radius))
            mappedCenters.add(mappedCenter)
            mappedRadii.add((distance(mappedCenter, rightPoint) + distance(mappedCenter, downPoint)) / 2.0)
        }
        return MarkerDetection(
            centers = mappedCenters,
            scores = markerDetection.scores,
            radii = mappedRadii
        )
    }

    /**
     * Searches each corner of the card image for one marker. Images under 120 px on a side return
     * null. The first corner without a marker ends the search with null, so a result always has
     * four entries in the order top-left, top-right, bottom-left, bottom-right. Example: a 900x500
     * image gives 288x160 regions and radii from 6 to 30 px.
     */
    private fun detectCornerMarkers(cardImage: Mat): MarkerDetection? {
        val gray = Mat()
        val enhancedGray = Mat()
        return try {
            Imgproc.cvtColor(cardImage, gray, Imgproc.COLOR_BGR2GRAY)
            // The equalized image feeds only the Hough passes; the square and contour searches
            // read the plain grayscale.
            Imgproc.equalizeHist(gray, enhancedGray)

            val width = gray.cols()
            val height = gray.rows()
            if (width < 120 || height < 120) {
                return null
            }

            // Each corner search region covers 32% of the image side
            val roiWidth = (width * 0.32).roundToInt().coerceIn(80, width)
            val roiHeight = (height * 0.32).roundToInt().coerceIn(80, height)
            // maxRadius stays at least 6 px above minRadius, so the radius range never collapses
            // on small images.
            val minRadius = maxOf(6, (minOf(width, height) * 0.012).roundToInt())
            val maxRadius = maxOf(minRadius + 6, (minOf(width, height) * 0.060).roundToInt())

            // Corner regions overlap only when the 80 px minimum pushes a region past half a side,
            // which happens for sides under 160 px.
            val cornerRegions = listOf(
                CornerRegion(name = "tl", left = 0, top = 0, right = roiWidth, bottom = roiHeight),
                CornerRegion(name = "tr", left = width - roiWidth, top = 0, right = width, bottom = roiHeight),
                CornerRegion(name = "bl", left = 0, top = height - roiHeight, right = roiWidth, bottom = height),
                CornerRegion(name = "br", left = width - roiWidth, top = height - roiHeight, right = width, bottom = height)
            )

            val centers = ArrayList<Point>()
            val scores = ArrayList<Double>()
            val radii = ArrayList<Double>()
            for (region in cornerRegions) {
                val detection = detectCornerMarkerInRegion(
                    gray = gray,
                    enhancedGray = enhancedGray,
                    region = region,
                    fullWidth = width,
                    fullHeight = height,
                    minRadius = minRadius,
                    maxRadius = maxRadius
                ) ?: return null
                centers.add(detection.center)
                scores.add(detection.score)
                radii.add(detection.radius)
            }

            MarkerDetection(centers = centers, scores = scores, radii = radii)
        } finally {
            gray.release()
            enhancedGray.release()
        }
    }

    /**
     * Finds the best marker candidate in one corner region. Four sources fill a shared list in
     * fixed order: square blobs, Hough on the equalized region, Hough on its blurred copy, and
     * round contours. addUniqueCandidate drops near-duplicates of earlier entries, so earlier
     * sources win overlaps. Each candidate is scored against the expected template position, and
     * the best must reach MIN_MARKER_SCORE or null is returned. The winning centre is shifted by
     * the region origin into full-image coordinates.
     */
    private fun detectCornerMarkerInRegion(
        gray: Mat,
        enhancedGray: Mat,
        region: CornerRegion,
        fullWidth: Int,
        fullHeight: Int,
        minRadius: Int,
        maxRadius: Int
    ): CornerDetection? {
        // submat returns views that share pixel data with the full images; releasing them in
        // finally frees only the headers.
        val grayRoi = gray.submat(region.top, region.bottom, region.left, region.right)
        val enhancedRoi = enhancedGray.submat(region.top, region.bottom, region.left, region.right)
        val blurredRoi = Mat()
        return try {
            Imgproc.GaussianBlur(enhancedRoi, blurredRoi, Size(7.0, 7.0), 1.5)

            val candidates = ArrayList<CircleCandidate>()
            collectSquareMarkerCandidates(
                roiGray = grayRoi,
                minRadius = minRadius,
                maxRadius = maxRadius,
                outCandidates = candidates
            )
            collectHoughCandidates(
                source = enhancedRoi,
                minRadius = minRadius,
                maxRadius = maxRadius,
                outCandidates = candidates
            )
            collectHoughCandidates(
                source = blurredRoi,
                minRadius = minRadius,
                maxRadius = maxRadius,
                outCandidates = candidates
            )
            collectContourCandidates(
                roiGray = grayRoi,
                minRadius = minRadius,
                maxRadius = maxRadius,
                outCandidates = candidates
            )

            if (candidates.isEmpty()) {
                return null
            }

            val expectedCenter = expectedMarkerPoint(
                region = region,
                fullWidth = fullWidth,
                fullHeight = fullHeight
            )

            var bestCandidate: CircleCandidate? = null
            var bestScore = Double.NEGATIVE_INFINITY
            for (candidate in candidates) {
                val score = scoreCornerCandidate(
                    roiGray = grayRoi,
                    candidate = candidate,
                    expected = expectedCenter,
                    maxRadius = maxRadius
                )
                // The strict comparison keeps the earliest of equally scored candidates.
                if (score > bestScore) {
                    bestScore = score
                    bestCandidate = candidate
                }
            }

            val winningCandidate = bestCandidate ?: return null
            if (bestScore < MIN_MARKER_SCORE) {
                return null
            }

            CornerDetection(
                center = Point(
                    region.left + winningCandidate.center.x,
                    region.top + winningCandidate.center.y
                ),
                score = bestScore.coerceIn(0.0, 1.0),
                radius = winningCandidate.radius
            )
        } finally {
            grayRoi.release()
            enhancedRoi.release()
            blurredRoi.release()
        }
    }

    /**
     * Template marker position for the region's corner, in region coordinates. Names tl and bl
     * pick the left column and every other name the right; tl and tr pick the top row and every
     * other name the bottom. Example: a full width of 900 and a right region starting at x = 612
     * give x = 0.9302 × 899 − 612 ≈ 224.2.
     */
    private fun expectedMarkerPoint(
        region: CornerRegion,
        fullWidth: Int,
        fullHeight: Int
    ): Point {
        val normalizedX = when (region.name) {
            "tl", "bl" -> MARKER_LEFT_X
            else -> MARKER_RIGHT_X
        }
        val normalizedY = when (region.name) {
            "tl", "tr" -> MARKER_TOP_Y
            else -> MARKER_BOTTOM_Y
        }

        return Point(
            normalizedX * (fullWidth - 1) - region.left,
            normalizedY * (fullHeight - 1) - region.top
        )
    }

    /**
     * Runs HoughCircles three times. Each pass uses a coarser accumulator (dp 1.1, 1.25, 1.4), a
     * lower Canny high threshold (param1) and a lower vote threshold (param2), so later passes
     * catch weaker circles. Centres must be at least max(14, 1.8 × minRadius) px apart; with
     * minRadius 6 that is 14 px. Each circle found goes through addUniqueCandidate.
     */
    private fun collectHoughCandidates(
        source: Mat,
        minRadius: Int,
        maxRadius: Int,
        outCandidates: MutableList<CircleCandidate>
    ) {
        val passConfigs = listOf(
            HoughConfig(dp = 1.1, param1 = 120.0, param2 = 18.0),
            HoughConfig(dp = 1.25, param1 = 90.0, param2 = 14.0),
            HoughConfig(dp = 1.4, param1 = 75.0, param2 = 10.0)
        )

        for (config in passConfigs) {
            val circles = Mat()
            try {
                Imgproc.HoughCircles(
                    source,
                    circles,
                    Imgproc.HOUGH_GRADIENT,
                    config.dp,
                    maxOf(14.0, minRadius * 1.8),
                    config.param1,
                    config.param2,
                    minRadius,
                    maxRadius
                )
                // HoughCircles fills a single row with one (x, y, radius) triple per column;
                // missing or short entries are skipped.
                for (circleIndex in 0 until circles.cols()) {
                    val data = circles.get(0, circleIndex) ?: continue
                    if (data.size < 3) continue
                    addUniqueCandidate(
                        outCandidates,
                        CircleCandidate(
                            center = Point(data[0], data[1]),
                            radius = data[2]
                        )
                    )
                }
            } finally {
                circles.release()
            }
        }
    }

    /**
     * Collects solid dark blobs, square ones included, that Hough may miss. An inverted adaptive
     * threshold (block 31, offset 7) makes dark areas white, and a closing fills gaps. Each outer
     * contour's bounding box must then pass: long-to-short ratio at most 1.55, half the longer
     * side within 0.8 × minRadius to 2.2 × maxRadius, and box area between 0.4% and 18% of the
     * region. Example: a 40x40 box in a 288x160 region has radius 20 and area share 0.035.
     */
    private fun collectSquareMarkerCandidates(
        roiGray: Mat,
        minRadius: Int,
        maxRadius: Int,
        outCandidates: MutableList<CircleCandidate>
    ) {
        val binary = Mat()
        val cleaned = Mat()
        val hierarchy = Mat()
        val contours = ArrayList<MatOfPoint>()
        // Odd closing kernel of 4.5% of the shorter region side, at least 5. Example: a 288x160
        // region gives 160 × 0.045 = 7.2, rounded to 7, which is already odd.
        val kernelSize = maxOf(5, (minOf(roiGray.cols(), roiGray.rows()) * 0.045).roundToInt())
            .let { if (it % 2 == 0) it + 1 else it }
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(kernelSize.toDouble(), kernelSize.toDouble()))
        return try {
            Imgproc.adaptiveThreshold(
                roiGray,
                binary,
                255.0,
                Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                Imgproc.THRESH_BINARY_INV,
                31,
                7.0
            )
            Imgproc.morphologyEx(binary, cleaned, Imgproc.MORPH_CLOSE, kernel)

            val contourMask = cleaned.clone()
            try {
                Imgproc.findContours(
                    contourMask,
                    contours,
                    hierarchy,
                    Imgproc.RETR_EXTERNAL,
                    Imgproc.CHAIN_APPROX_SIMPLE
                )
            } finally {
                contourMask.release()
            }

            val searchArea = (roiGray.cols() * roiGray.rows()).toDouble().coerceAtLeast(1.0)
            for (contour in contours) {
                val rect = Imgproc.boundingRect(contour)
                val width = rect.width.toDouble()
                val height = rect.height.toDouble()
                val area = width * height
                val diameter = maxOf(width, height)
                val aspectRatio = width / height.coerceAtLeast(1.0)
                val normalizedAspect = if (aspectRatio >= 1.0) aspectRatio else 1.0 / aspectRatio
                val estimatedRadius = diameter * 0.50
                val center = Point(rect.x + width * 0.50, rect.y + height * 0.50)
                val areaRatio = area / searchArea

                val probablySquareMarker = normalizedAspect <= 1.55 &&
                    estimatedRadius in (minRadius * 0.80)..(maxRadius * 2.20) &&
                    areaRatio in 0.004..0.18

                if (probablySquareMarker) {
                    addUniqueCandidate(
                        outCandidates,
                        CircleCandidate(center = center, radius = estimatedRadius)
                    )
                }

                contour.release()
            }
        } finally {
            binary.release()
            cleaned.release()
            hierarchy.release()
            kernel.release()
        }
    }

    /**
     * Collects roughly round dark contours. After an inverted adaptive threshold (block 31, offset
     * 8) and a 3x3 elliptical opening that removes specks, every contour, nested ones included, is
     * tested. It is kept when its circularity 4πA/P² is at least 0.55, its area lies between
     * 0.35πminR² and 1.7πmaxR², and its enclosing radius lies within minRadius..maxRadius. A
     * circle has circularity 1 and a square about 0.785, so filled squares pass too.
     */
    private fun collectContourCandidates(
        roiGray: Mat,
        minRadius: Int,
        maxRadius: Int,
        outCandidates: MutableList<CircleCandidate>
    ) {
        val thresh = Mat()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(3.0, 3.0))
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        try {
            Imgproc.adaptiveThreshold(
                roiGray,
                thresh,
                255.0,
                Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                Imgproc.THRESH_BINARY_INV,
                31,
                8.0
            )
            Imgproc.morphologyEx(thresh, thresh, Imgproc.MORPH_OPEN, kernel)

            val contourMask = thresh.clone()
            try {
                Imgproc.findContours(
                    contourMask,
                    contours,
                    hierarchy,
                    Imgproc.RETR_LIST,
                    Imgproc.CHAIN_APPROX_SIMPLE
                )
            } finally {
                contourMask.release()
            }

            for (contour in contours) {
                val area = Imgproc.contourArea(contour)
                val contour2f = MatOfPoint2f(*contour.toArray())
                val perimeter = Imgproc.arcLength(contour2f, true)
                // A zero perimeter would divide by zero in the circularity formula.
                if (perimeter <= 0.0) {
                    contour2f.release()
                    contour.release()
                    continue
                }
                val circularity = (4.0 * kotlin.math.PI * area) / (perimeter * perimeter)
                val center = Point()
                val radiusArray = FloatArray(1)
                // minEnclosingCircle writes the centre into the given Point and the radius into
                // the one-element array.
                Imgproc.minEnclosingCircle(contour2f, center, radiusArray)
                contour2f.release()

                val radius = radiusArray[0].toDouble()
                val minAreaThreshold = kotlin.math.PI * minRadius * minRadius * 0.35
                val maxAreaThreshold = kotlin.math.PI * maxRadius * maxRadius * 1.70
                val radiusInRange = radius in minRadius.toDouble()..maxRadius.toDouble()

                if (circularity >= 0.55 && area in minAreaThreshold..maxAreaThreshold && radiusInRange) {
                    addUniqueCandidate(
                        outCandidates,
                        CircleCandidate(center = center, radius = radius)
                    )
                }

                contour.release()
            }
        } finally {
            thresh.release()
            kernel.release()
            hierarchy.release()
        }
    }

    /**
     * Adds a candidate unless an existing one lies closer than max(6, 0.6 × the smaller radius).
     * Example: radii of 20 and 25 give a 12 px limit, so centres 10 px apart count as the same
     * marker and the new one is dropped.
     */
    private fun addUniqueCandidate(
        candidates: MutableList<CircleCandidate>,
        candidate: CircleCandidate
    ) {
        val alreadyExists = candidates.any {
            distance(it.center, candidate.center) < maxOf(6.0, minOf(it.radius, candidate.radius) * 0.60)
        }
        if (!alreadyExists) {
            candidates.add(candidate)
        }
    }

    /**
     * Scores a candidate from region pixels and position. Location falls linearly with distance
     * from the expected point, relative to the region diagonal. Brightness terms sample a dark
     * core disk (0.42 r), a light ring (0.24..0.55 r) and a dark outer band (0.72..1.08 r), and
     * radiusScore favours larger circles up to maxRadius. The weights sum to 1. Example: core mean
     * 40, ring 200, outer 80, location 0.90 and radius 20 of 30 give 0.270 + 0.063 + 0.069 + 0.324
     * + 0.093 ≈ 0.82.
     */
    private fun scoreCornerCandidate(
        roiGray: Mat,
        candidate: CircleCandidate,
        expected: Point,
        maxRadius: Int
    ): Double {
        val center = candidate.center
        // Example: a 288x160 region has a diagonal of about 329 px, so a candidate 33 px from the
        // expected point gets a location score of 0.90.
        val diagonal = distance(Point(0.0, 0.0), Point(roiGray.cols().toDouble(), roiGray.rows().toDouble()))
            .coerceAtLeast(1.0)
        val locationScore = (1.0 - (distance(center, expected) / diagonal)).coerceIn(0.0, 1.0)

        val coreRadius = candidate.radius * 0.42
        val ringOuterRadius = candidate.radius * 0.55
        val ringInnerRadius = candidate.radius * 0.24
        val outsideOuterRadius = candidate.radius * 1.08
        val outsideInnerRadius = candidate.radius * 0.72

        val coreMean = sampleCircularMean(roiGray, center, coreRadius)
        val ringMean = sampleAnnulusMean(roiGray, center, ringOuterRadius, ringInnerRadius)
        val outsideMean = sampleAnnulusMean(roiGray, center, outsideOuterRadius, outsideInnerRadius)

        val coreDarkness = 1.0 - (coreMean / 255.0)
        val ringLightness = ringMean / 255.0
        val outsideDarkness = 1.0 - (outsideMean / 255.0)
        val radiusScore = (candidate.radius / maxRadius).coerceIn(0.0, 1.0)

        val score =
            coreDarkness * 0.32 +
                ringLightness * 0.08 +
                outsideDarkness * 0.10 +
                locationScore * 0.36 +
                radiusScore * 0.14

        return score.coerceIn(0.0, 1.0)
    }

    /**
     * Mean gray value inside a filled circle. The mask covers the whole region, drawing clips the
     * circle at the image border, and the radius is rounded with a floor of 1 px.
     */
    private fun sampleCircularMean(
        gray: Mat,
        center: Point,
        radius: Double
    ): Double {
        val mask = Mat.zeros(gray.rows(), gray.cols(), CvType.CV_8UC1)
        return try {
            Imgproc.circle(
                mask,
                center,
                radius.roundToInt().coerceAtLeast(1),
                Scalar(255.0),
                -1
            )
            Core.mean(gray, mask).`val`[0]
        } finally {
            mask.release()
        }
    }

    /**
     * Mean gray value in a ring: the outer disk is drawn white and then the inner disk black, so
     * the order of the two draws matters. When the rounded inner radius is not below the outer
     * one, the ring is empty.
     */
    private fun sampleAnnulusMean(
        gray: Mat,
        center: Point,
        outerRadius: Double,
        innerRadius: Double
    ): Double {
        val mask = Mat.zeros(gray.rows(), gray.cols(), CvType.CV_8UC1)
        return try {
            Imgproc.circle(
                mask,
                center,
                outerRadius.roundToInt().coerceAtLeast(1),
                Scalar(255.0),
                -1
            )
            Imgproc.circle(
                mask,
                center,
                innerRadius.roundToInt().coerceAtLeast(1),
                Scalar(0.0),
                -1
            )
            Core.mean(gray, mask).`val`[0]
        } finally {
            mask.release()
        }
    }

    /**
     * Estimates sheet corners in source coordinates from four markers. A homography maps the
     * template marker positions to the detected centres, with the markers reordered from top-left,
     * top-right, bottom-left, bottom-right into clockwise order to match the template points. The
     * crop rectangle from markerCropSpec is then pushed through it, giving corners clockwise from
     * top-left. Any exception from the transform yields null, and all Mats are released either
     * way.
     */
    private fun sheetCornersFromMarkers(
        markerCentersOnSource: List<Point>,
        markerRadiiOnSource: List<Double>
    ): List<Point>? {
        if (markerCentersOnSource.size != 4) return null
        val crop = markerCropSpec(markerCentersOnSource, markerRadiiOnSource) ?: return null

        // Map the normalized template marker layout onto the detected marker centers
        val normalizedPoints = MatOfPoint2f(
            Point(MARKER_LEFT_X, MARKER_TOP_Y),
            Point(MARKER_RIGHT_X, MARKER_TOP_Y),
            Point(MARKER_RIGHT_X, MARKER_BOTTOM_Y),
            Point(MARKER_LEFT_X, MARKER_BOTTOM_Y)
        )
        val markerPoints = MatOfPoint2f(
            markerCentersOnSource[0],
            markerCentersOnSource[1],
            markerCentersOnSource[3],
            markerCentersOnSource[2]
        )
        val normalizedToSource = Imgproc.getPerspectiveTransform(normalizedPoints, markerPoints)
        val sheetPoints = MatOfPoint2f(
            Point(crop.left, crop.top),
            Point(crop.right, crop.top),
            Point(crop.right, crop.bottom),
            Point(crop.left, crop.bottom)
        )
        val sourcePoints = MatOfPoint2f()
        return try {
            // perspectiveTransform fills sourcePoints, and toList copies the points out before the
            // Mat is released in finally.
            Core.perspectiveTransform(sheetPoints, sourcePoints, normalizedToSource)
            sourcePoints.toList()
        } catch (_: Throwable) {
            null
        } finally {
            normalizedPoints.release()
            markerPoints.release()
            normalizedToSource.release()
            sheetPoints.release()
            sourcePoints.release()
        }
    }

    /**
     * Returns a new Mat in every case: landscape or square images are cloned and portrait ones
     * rotated 90° clockwise, so the caller must release the result.
     */
    private fun normalizePreview(cardImage: Mat): Mat {
        return if (cardImage.cols() >= cardImage.rows()) {
            cardImage.clone()
        } else {
            val rotated = Mat()
            Core.rotate(cardImage, rotated, Core.ROTATE_90_CLOCKWISE)
            rotated
        }
    }

    /**
     * Warps the marker region to a standard rectangle. The target aspect is the crop's normalized
     * width over height, times the card aspect, clamped to 1.2..3.2. The long side is the source
     * long side clamped to the configured output range, and markers land where the crop places
     * them. Example: a 0.92 × 0.70 crop with ratio 1.82 gives 2.39, and a 900 px source is raised
     * to 1440, so the output is 1440x602. Areas outside the source fill white, and a failed warp
     * returns null.
     */
    private fun rectifyCardByMarkers(
        cardImage: Mat,
        markerCenters: List<Point>,
        markerRadii: List<Double>,
        effectiveAspectRatio: Double
    ): Mat? {
        if (markerCenters.size != 4) return null

        val crop = markerCropSpec(markerCenters, markerRadii) ?: return null
        val markerCropAspectRatio = (crop.width * effectiveAspectRatio) / crop.height
        val baseLongSide = maxOf(cardImage.cols(), cardImage.rows())
            .coerceIn(minStandardOutputLongSide, maxStandardOutputLongSide)

        val clampedAspectRatio = markerCropAspectRatio.coerceIn(1.2, 3.2)
        val outputWidth: Int
        val outputHeight: Int
        if (clampedAspectRatio >= 1.0) {
            outputWidth = baseLongSide
            outputHeight = maxOf(1, (outputWidth / clampedAspectRatio).roundToInt())
        } else {
            outputHeight = baseLongSide
            outputWidth = maxOf(1, (outputHeight * clampedAspectRatio).roundToInt())
        }

        // Marker positions relative to the crop rectangle, in 0..1, which are then scaled to the
        // last pixel index of the output.
        val normalizedLeft = (MARKER_LEFT_X - crop.left) / crop.width
        val normalizedRight = (MARKER_RIGHT_X - crop.left) / crop.width
        val normalizedTop = (MARKER_TOP_Y - crop.top) / crop.height
        val normalizedBottom = (MARKER_BOTTOM_Y - crop.top) / crop.height

        val targetLeft = normalizedLeft * (outputWidth - 1)
        val targetRight = normalizedRight * (outputWidth - 1)
        val targetTop = normalizedTop * (outputHeight - 1)
        val targetBottom = normalizedBottom * (outputHeight - 1)

        val sourcePoints = MatOfPoint2f(
            markerCenters[0],
            markerCenters[1],
            markerCenters[3],
            markerCenters[2]
        )
        val targetPoints = MatOfPoint2f(
            Point(targetLeft, targetTop),
            Point(targetRight, targetTop),
            Point(targetRight, targetBottom),
            Point(targetLeft, targetBottom)
        )
        val transform = Imgproc.getPerspectiveTransform(sourcePoints, targetPoints)
        val warped = Mat()
        return try {
            Imgproc.warpPerspective(
                cardImage,
                warped,
                transform,
                Size(outputWidth.toDouble(), outputHeight.toDouble()),
                Imgproc.INTER_LINEAR,
                Core.BORDER_CONSTANT,
                Scalar(255.0, 255.0, 255.0)
            )
            warped
        } catch (_: Throwable) {
            warped.release()
            null
        } finally {
            sourcePoints.release()
            targetPoints.release()
            transform.release()
        }
    }

    /**
     * Warps four sheet corners into a padded, white-bordered rectangle of the target aspect; a
     * ratio below 1 puts the long side on the height. The long side is the source long side
     * clamped to the configured range, and padding is 3.8% of the short side clamped to 28..96 px
     * on every side. Example: a 1200x700 source with ratio 1.82 gives a base of 1440, height 792
     * and padding 30, so a 1500x852 image with the card spanning (30, 30) to (1469, 821).
     */
    private fun generateStandardSheetImage(
        sourceImage: Mat,
        sheetCorners: List<Point>,
        targetAspectRatio: Double
    ): Mat? {
        if (sheetCorners.size != 4) return null
        val orderedCorners = orderPoints(sheetCorners.toTypedArray())
        val baseLongSide = maxOf(sourceImage.cols(), sourceImage.rows())
            .coerceIn(minStandardOutputLongSide, maxStandardOutputLongSide)
        val width: Int
        val height: Int
        if (targetAspectRatio >= 1.0) {
            width = baseLongSide
            height = maxOf(1, (width / targetAspectRatio).roundToInt())
        } else {
            height = baseLongSide
            width = maxOf(1, (height * targetAspectRatio).roundToInt())
        }
        val basePadding = (minOf(width, height) * STANDARD_OUTPUT_PADDING_RATIO)
            .roundToInt()
            .coerceIn(MIN_STANDARD_PADDING, MAX_STANDARD_PADDING)
        val horizontalPadding = basePadding
        val verticalPadding = basePadding
        // Padding is always at least 28 px here, so each output side is the sheet size plus two
        // paddings.
        val outputWidth = maxOf(width, width + horizontalPadding * 2)
        val outputHeight = maxOf(height, height + verticalPadding * 2)

        val sourcePoints = MatOfPoint2f(*orderedCorners)
        val targetPoints = MatOfPoint2f(
            Point(horizontalPadding.toDouble(), verticalPadding.toDouble()),
            Point((outputWidth - horizontalPadding - 1).toDouble(), verticalPadding.toDouble()),
            Point((outputWidth - horizontalPadding - 1).toDouble(), (outputHeight - verticalPadding - 1).toDouble()),
            Point(horizontalPadding.toDouble(), (outputHeight - verticalPadding - 1).toDouble())
        )
        val transform = Imgproc.getPerspectiveTransform(sourcePoints, targetPoints)
        val output = Mat()
        return try {
            Imgproc.warpPerspective(
                sourceImage,
                output,
                transform,
                Size(outputWidth.toDouble(), outputHeight.toDouble()),
                Imgproc.INTER_LINEAR,
                Core.BORDER_CONSTANT,
                Scalar(255.0, 255.0, 255.0)
            )
            output
        } catch (_: Throwable) {
            output.release()
            null
        } finally {
            sourcePoints.release()
            targetPoints.release()
            transform.release()
        }
    }

    /**
     * Computes the crop rectangle around the template markers in normalized template units, with
     * centres in the order top-left, top-right, bottom-left, bottom-right. The marker radius is
     * turned into template units via the measured pixel span, enlarged by MARKER_CROP_RADIUS_SCALE
     * and clamped to 0.024..0.105 per axis. Example: a radius of 20 over an 800 px span gives
     * 0.025 × 0.861 × 1.36 ≈ 0.029, so the crop runs from about 0.04 to 0.96 horizontally.
     */
    private fun markerCropSpec(
        markerCenters: List<Point>,
        markerRadii: List<Double>
    ): MarkerCropSpec? {
        if (markerCenters.size != 4 || markerRadii.size != 4) return null

        val topWidth = distance(markerCenters[0], markerCenters[1])
        val bottomWidth = distance(markerCenters[2], markerCenters[3])
        val leftHeight = distance(markerCenters[0], markerCenters[2])
        val rightHeight = distance(markerCenters[1], markerCenters[3])
        val markerWidthPx = (topWidth + bottomWidth) / 2.0
        val markerHeightPx = (leftHeight + rightHeight) / 2.0
        // Averages the two horizontal and the two vertical centre spans; spans of 1 px or less
        // reject the layout.
        if (markerWidthPx <= 1.0 || markerHeightPx <= 1.0) return null

        val averageDetectedRadius = markerRadii.average().coerceAtLeast(1.0)
        // Normalized horizontal and vertical spans between marker centers on the card template
        val markerSpanWidthNorm = MARKER_RIGHT_X - MARKER_LEFT_X
        val markerSpanHeightNorm = MARKER_BOTTOM_Y - MARKER_TOP_Y
        val estimatedMarkerHalfWidthNorm = (averageDetectedRadius / markerWidthPx) * markerSpanWidthNorm * MARKER_CROP_RADIUS_SCALE
        val estimatedMarkerHalfHeightNorm = (averageDetectedRadius / markerHeightPx) * markerSpanHeightNorm * MARKER_CROP_RADIUS_SCALE

        val cropHalfWidth = estimatedMarkerHalfWidthNorm.coerceIn(0.024, 0.105)
        val cropHalfHeight = estimatedMarkerHalfHeightNorm.coerceIn(0.024, 0.105)

        val crop = MarkerCropSpec(
            left = (MARKER_LEFT_X - cropHalfWidth).coerceAtLeast(0.0),
            top = (MARKER_TOP_Y - cropHalfHeight).coerceAtLeast(0.0),
            right = (MARKER_RIGHT_X + cropHalfWidth).coerceAtMost(1.0),
            bottom = (MARKER_BOTTOM_Y + cropHalfHeight).coerceAtMost(1.0)
        )

        // After clamping to 0..1, a rectangle with either side of 0.20 or less is rejected.
        if (crop.width <= 0.20 || crop.height <= 0.20) return null
        return crop
    }

    /**
     * Trims dark bands along the edges. From each side it steps inward while the mean of the row
     * or column stays below 168, up to 12% of that dimension. It returns the same Mat, not a copy,
     * when the image is under 40 px on a side, nothing was trimmed, or the rest would be under 72%
     * of either dimension. Otherwise it returns a new clone, so callers must compare before
     * releasing.
     */
    private fun trimDarkBorder(cardImage: Mat): Mat {
        val gray = Mat()
        return try {
            Imgproc.cvtColor(cardImage, gray, Imgproc.COLOR_BGR2GRAY)
            val width = gray.cols()
            val height = gray.rows()
            if (width < 40 || height < 40) return cardImage

            val maxTrimWidth = (width * 0.12).roundToInt().coerceAtLeast(1)
            val maxTrimHeight = (height * 0.12).roundToInt().coerceAtLeast(1)
            val darkThreshold = 168.0

            var left = 0
            while (left < maxTrimWidth && edgeMean(gray, left, vertical = true) < darkThreshold) {
                left++
            }

            var right = width - 1
            // Each side stops at its own limit; a dark band wider than 12% simply stops the scan
            // at the cap.
            while ((width - 1) - right < maxTrimWidth && edgeMean(gray, right, vertical = true) < darkThreshold) {
                right--
            }

            var top = 0
            while (top < maxTrimHeight && edgeMean(gray, top, vertical = false) < darkThreshold) {
                top++
            }

            var bottom = height - 1
            while ((height - 1) - bottom < maxTrimHeight && edgeMean(gray, bottom, vertical = false) < darkThreshold) {
                bottom--
            }

            val cropWidth = right - left + 1
            val cropHeight = bottom - top + 1
            if (left == 0 && top == 0 && right == width - 1 && bottom == height - 1) {
                return cardImage
            }
            if (cropWidth < width * 0.72 || cropHeight < height * 0.72) {
                return cardImage
            }

            val cropRect = Rect(left, top, cropWidth, cropHeight)
            Mat(cardImage, cropRect).clone()
        } finally {
            gray.release()
        }
    }

    /**
     * Mean gray value of one column (vertical true) or one row. col and row return views, so
     * releasing the slice frees only its header.
     */
    private fun edgeMean(
        gray: Mat,
        index: Int,
        vertical: Boolean
    ): Double {
        val slice = if (vertical) gray.col(index) else gray.row(index)
        return try {
            Core.mean(slice).`val`[0]
        } finally {
            slice.release()
        }
    }

    /**
     * Maps one point through a 3x3 perspective matrix with Core.perspectiveTransform, which
     * divides by the homogeneous coordinate.
     */
    private fun perspectivePoint(matrix: Mat, point: Point): Point {
        val src = MatOfPoint2f(point)
        val dst = MatOfPoint2f()
        Core.perspectiveTransform(src, dst, matrix)
        val firstPoint = dst.toArray().first()
        src.release()
        dst.release()
        return firstPoint
    }

    /**
     * Orders four points as top-left, top-right, bottom-right, bottom-left. The smallest x + y is
     * top-left and the largest bottom-right; of the other two, the smaller y − x is top-right.
     * Example: (10,10), (100,12), (98,60) and (8,58) have sums 20, 112, 158 and 66; y − x is −88
     * for (100,12) and 50 for (8,58). The remaining points are picked by value comparison, so the
     * input must hold four distinct points.
     */
    private fun orderPoints(points: Array<Point>): Array<Point> {
        val sortedBySum = points.sortedWith(Comparator { a, b -> (a.x + a.y).compareTo(b.x + b.y) })
        val topLeft = sortedBySum.first()
        val bottomRight = sortedBySum.last()

        val remaining = points.filter { it != topLeft && it != bottomRight }
        val topRight = remaining.minByOrNull { it.y - it.x } ?: remaining.first()
        val bottomLeft = remaining.maxByOrNull { it.y - it.x } ?: remaining.last()
        return arrayOf(topLeft, topRight, bottomRight, bottomLeft)
    }

    private fun distance(first: Point, second: Point): Double {
        val dx = first.x - second.x
        val dy = first.y - second.y
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Square kernel sized as a share of the shorter image side, raised to the minimum and made odd
     * so it has a centre pixel. Example: a shorter side of 600 at 0.06 gives 36, returned as 37.
     */
    private fun dynamicRectKernel(image: Mat, ratio: Double, minimum: Int): Size {
        val side = maxOf(minimum, (minOf(image.cols(), image.rows()).coerceAtLeast(1) * ratio).roundToInt())
        val oddSide = if (side % 2 == 0) side + 1 else side
        return Size(oddSide.toDouble(), oddSide.toDouble())
    }

    /**
     * One corner's winning marker: centre in full-image coordinates, score clamped to 0..1, and
     * radius in pixels.
     */
    private data class CornerDetection(
        val center: Point,
        val score: Double,
        val radius: Double
    )

    /**
     * Corner search rectangle in pixels, with right and bottom exclusive as submat expects; name
     * selects the template corner in expectedMarkerPoint.
     */
    private data class CornerRegion(
        val name: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int
    )

    /**
     * Per-pass HoughCircles settings: accumulator resolution ratio, upper Canny threshold and
     * accumulator vote threshold.
     */
    private data class HoughConfig(
        val dp: Double,
        val param1: Double,
        val param2: Double
    )

    /**
     * A possible marker centre and radius, in region coordinates until detectCornerMarkerInRegion
     * shifts the winner.
     */
    private data class CircleCandidate(
        val center: Point,
        val radius: Double
    )

    /**
     * Crop rectangle in normalized template coordinates, each edge within 0..1; width and height
     * are derived, not stored.
     */
    private data class MarkerCropSpec(
        val left: Double,
        val top: Double,
        val right: Double,
        val bottom: Double
    ) {
        val width: Double
            get() = right - left

        val height: Double
            get() = bottom - top
    }

    companion object {
        /**
         * Default long-to-short card ratio, used when the constructor gets a non-positive ratio.
         */
        const val DEFAULT_CARD_ASPECT_RATIO = 1.818815331010453

        /**
         * Target long sides for the working images that buildWorkingScales tries, largest first.
         */
        private const val MAX_WORKING_SIDE = 1600.0
        private const val MID_WORKING_SIDE = 1280.0
        private const val MIN_WORKING_SIDE = 960.0
        /**
         * Default clamp range for the long side of generated sheet images.
         */
        private const val MIN_STANDARD_OUTPUT_LONG_SIDE = 1440
        private const val MAX_STANDARD_OUTPUT_LONG_SIDE = 2200
        /**
         * Padding as a share of the shorter output side, clamped to the two pixel limits below.
         */
        private const val STANDARD_OUTPUT_PADDING_RATIO = 0.038
        private const val MIN_STANDARD_PADDING = 28
        private const val MAX_STANDARD_PADDING = 96
        /**
         * Limits for isRefinedCardCoveragePlausible: allowed out-of-frame slack and minimum width,
         * height and area coverage.
         */
        private const val MAX_REFINED_CARD_OUT_OF_FRAME_RATIO = 0.035
        private const val MIN_REFINED_CARD_WIDTH_COVERAGE = 0.58
        private const val MIN_REFINED_CARD_HEIGHT_COVERAGE = 0.42
        private const val MIN_REFINED_CARD_AREA_COVERAGE = 0.26
        /**
         * Minimum candidate score in detectCornerMarkerInRegion; below it the corner counts as
         * having no marker.
         */
        private const val MIN_MARKER_SCORE = 0.38
        /**
         * Marker centre positions on the card template, as fractions of its width and height;
         * every marker check, expected point and crop is derived from them.
         */
        private const val MARKER_LEFT_X = 0.06919540229885057
        private const val MARKER_RIGHT_X = 0.9301915708812262
        private const val MARKER_TOP_Y = 0.2203484320557491
        private const val MARKER_BOTTOM_Y = 0.8713588850174216
        /**
         * Enlargement of the detected marker radius when markerCropSpec sizes the crop margin.
         */
        private const val MARKER_CROP_RADIUS_SCALE = 1.36
        /**
         * Fixed inner-crop edges for cropInsideOuterBorder, as fractions of width and height.
         */
        private const val INNER_CARD_CROP_LEFT_RATIO = 0.035
        private const val INNER_CARD_CROP_TOP_RATIO = 0.17
        private const val INNER_CARD_CROP_RIGHT_RATIO = 0.965
        private const val INNER_CARD_CROP_BOTTOM_RATIO = 0.93
    }
}
