package cn.privelix.dtkzs.sheetdetector.util

import android.graphics.Bitmap

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Checks, warps, uprights and grades the sheet polygon of one NCNN ROI detection, so that
 * RoiAwareSheetLocator only hands on a warp that looks like a printed answer sheet.
 */
object PolygonWarp {
    /**
     * orderedPoints are the polygon's corners in frame pixels, top-left, top-right, bottom-right,
     * bottom-left; empty when the polygon did not have four corners.
     */
    data class PolygonHealth(
        val ok: Boolean,
        val reason: String,
        val orderedPoints: List<Point>,
        val areaRatio: Double,
        val minEdge: Double,
        val maxEdge: Double,
        val isConvex: Boolean,
    )

    /**
     * bitmap is the input itself when rotationDegrees is 0. The box counts are taken before the
     * half turn that evens them out.
     */
    data class UprightWarp(
        val bitmap: Bitmap,
        val rotationDegrees: Int,
        val upperSmallBoxCount: Int,
        val lowerSmallBoxCount: Int,
    )

    /**
     * Each measure comes with the limit it was held to; reason names the first that failed.
     */
    data class WarpQuality(
        val ok: Boolean,
        val reason: String,
        val cornerMarkerCount: Int,
        val requiredCornerMarkerCount: Int,
        val edgeSupportCount: Int,
        val requiredEdgeSupportCount: Int,
        val darkRatio: Double,
        val minDarkRatio: Double,
        val blurScore: Double,
        val minBlurScore: Double,
        val smallBoxCount: Int,
        val aspectRatio: Double,
        val minAspectRatio: Double,
        val maxAspectRatio: Double,
    )

    /**
     * The polygon holds four x, y pairs normalised to the frame. They are scaled to pixels and
     * ordered by x + y (top-left smallest, bottom-right largest) and y - x for the other two.
     */
    fun validate(polygon: List<Double>, frameWidth: Int, frameHeight: Int): PolygonHealth {
        if (polygon.size != 8 || frameWidth <= 0 || frameHeight <= 0) {
            return PolygonHealth(false, "polygon_missing", emptyList(), 0.0, 0.0, 0.0, false)
        }
        val points = (0 until 4).map { Point(polygon[it * 2] * frameWidth, polygon[it * 2 + 1] * frameHeight) }
        val topLeft = points.minBy { it.x + it.y }
        val bottomRight = points.maxBy { it.x + it.y }
        val rest = points.filter { it !== topLeft && it !== bottomRight }
        val ordered = if (rest.size == 2) {
            listOf(topLeft, rest.minBy { it.y - it.x }, bottomRight, rest.maxBy { it.y - it.x })
        } else {
            points
        }
        val edges = ordered.indices.map { i ->
            val next = ordered[(i + 1) % 4]
            hypot(next.x - ordered[i].x, next.y - ordered[i].y)
        }
        val contour = MatOfPoint(*ordered.toTypedArray())
        val isConvex = Imgproc.isContourConvex(contour)
        val areaRatio = Imgproc.contourArea(contour) / (frameWidth.toDouble() * frameHeight)
        contour.release()
        val minEdge = edges.min()
        val maxEdge = edges.max()
        val reason = when {
            rest.size != 2 || !isConvex -> "polygon_not_convex"
            areaRatio < MIN_POLYGON_AREA_RATIO -> "polygon_too_small"
            minEdge < MIN_EDGE_RATIO * minOf(frameWidth, frameHeight) -> "polygon_edge_too_short"
            maxEdge / minEdge > MAX_EDGE_SPREAD -> "polygon_edges_uneven"
            else -> "ok"
        }
        return PolygonHealth(reason == "ok", reason, ordered, areaRatio, minEdge, maxEdge, isConvex)
    }

    /**
     * Warps the four ordered points onto a canvas as wide as the longer horizontal edge and as high
     * as the longer vertical edge. Null when the points cannot span a canvas.
     */
    fun warp(bitmap: Bitmap, orderedPoints: List<Point>): Bitmap? {
        if (orderedPoints.size != 4) return null
        val (tl, tr, br, bl) = orderedPoints
        val width = max(hypot(tr.x - tl.x, tr.y - tl.y), hypot(br.x - bl.x, br.y - bl.y)).roundToInt()
        val height = max(hypot(bl.x - tl.x, bl.y - tl.y), hypot(br.x - tr.x, br.y - tr.y)).roundToInt()
        if (width < 2 || height < 2) return null
        val source = Mat()
        val warped = Mat()
        val src = MatOfPoint2f(tl, tr, br, bl)
        val dst = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(width - 1.0, 0.0),
            Point(width - 1.0, height - 1.0),
            Point(0.0, height - 1.0),
        )
        val transform = Imgproc.getPerspectiveTransform(src, dst)
        return try {
            Utils.bitmapToMat(bitmap, source)
            Imgproc.warpPerspective(source, warped, transform, Size(width.toDouble(), height.toDouble()))
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { Utils.matToBitmap(warped, it) }
        } finally {
            listOf(source, warped, src, dst, transform).forEach { it.release() }
        }
    }

    /**
     * The sheet is landscape with its answer boxes below the title band: a portrait warp is turned
     * a quarter, and one with more small boxes in its upper half than its lower half a half turn.
     */
    fun normalizeUpright(bitmap: Bitmap): UprightWarp {
        val gray = grayOf(bitmap)
        var rotation = 0
        if (gray.rows() > gray.cols()) {
            rotation = 90
            val turned = Mat()
            Core.rotate(gray, turned, Core.ROTATE_90_CLOCKWISE)
            turned.copyTo(gray)
            turned.release()
        }
        val boxes = smallBoxCenters(gray)
        val upper = boxes.count { it.y < gray.rows() / 2.0 }
        val lower = boxes.size - upper
        gray.release()
        if (upper > lower) rotation += 180
        return UprightWarp(BitmapUtils.rotate(bitmap, rotation), rotation, upper, lower)
    }

    /**
     * Grades the upright warp by its aspect, sharpness (variance of the Laplacian), share of ink,
     * dark corner markers and printed lines along its borders.
     */
    fun assessWarpQuality(bitmap: Bitmap): WarpQuality {
        val gray = grayOf(bitmap)
        val aspectRatio = gray.cols().toDouble() / gray.rows().coerceAtLeast(1)
        val laplacian = Mat()
        Imgproc.Laplacian(gray, laplacian, CvType.CV_64F)
        val mean = MatOfDouble()
        val deviation = MatOfDouble()
        Core.meanStdDev(laplacian, mean, deviation)
        val blurScore = deviation.get(0, 0)[0].let { it * it }
        val ink = Mat()
        Imgproc.threshold(gray, ink, DARK_LEVEL, 255.0, Imgproc.THRESH_BINARY_INV)
        val darkRatio = Core.countNonZero(ink) / (gray.total().toDouble().coerceAtLeast(1.0))
        val cornerMarkerCount = cornerMarkerCount(ink)
        val edgeSupportCount = edgeSupportCount(gray)
        val smallBoxCount = smallBoxCenters(gray).size
        listOf(gray, laplacian, mean, deviation, ink).forEach { it.release() }
        val reason = when {
            aspectRatio < MIN_ASPECT_RATIO || aspectRatio > MAX_ASPECT_RATIO -> "aspect_out_of_range"
            blurScore < MIN_BLUR_SCORE -> "too_blurry"
            darkRatio < MIN_DARK_RATIO -> "too_little_ink"
            cornerMarkerCount < REQUIRED_CORNER_MARKERS -> "corner_markers_missing"
            edgeSupportCount < REQUIRED_EDGE_SUPPORT -> "edge_support_missing"
            else -> "ok"
        }
        return WarpQuality(
            ok = reason == "ok",
            reason = reason,
            cornerMarkerCount = cornerMarkerCount,
            requiredCornerMarkerCount = REQUIRED_CORNER_MARKERS,
            edgeSupportCount = edgeSupportCount,
            requiredEdgeSupportCount = REQUIRED_EDGE_SUPPORT,
            darkRatio = darkRatio,
            minDarkRatio = MIN_DARK_RATIO,
            blurScore = blurScore,
            minBlurScore = MIN_BLUR_SCORE,
            smallBoxCount = smallBoxCount,
            aspectRatio = aspectRatio,
            minAspectRatio = MIN_ASPECT_RATIO,
            maxAspectRatio = MAX_ASPECT_RATIO,
        )
    }

    private fun grayOf(bitmap: Bitmap): Mat {
        val rgba = Mat()
        val gray = Mat()
        Utils.bitmapToMat(bitmap, rgba)
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
        rgba.release()
        return gray
    }

    /**
     * Centres of the printed answer boxes: four-sided outlines of 1.2 % to 6 % of the long side
     * and roughly square.
     */
    private fun smallBoxCenters(gray: Mat): List<Point> {
        val binary = Mat()
        Imgproc.adaptiveThreshold(
            gray, binary, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 25, 10.0,
        )
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        val longSide = max(gray.cols(), gray.rows()).toDouble()
        val centers = contours.mapNotNull { contour ->
            val curve = MatOfPoint2f(*contour.toArray())
            val approx = MatOfPoint2f()
            Imgproc.approxPolyDP(curve, approx, 0.08 * Imgproc.arcLength(curve, true), true)
            val box: Rect = Imgproc.boundingRect(contour)
            val square = approx.rows() == 4 &&
                box.width in (0.012 * longSide).toInt()..(0.06 * longSide).toInt() &&
                box.height.toDouble() / box.width in 0.6..1.6
            listOf(curve, approx, contour).forEach { it.release() }
            if (square) Point(box.x + box.width / 2.0, box.y + box.height / 2.0) else null
        }
        binary.release()
        hierarchy.release()
        return centers
    }

    /**
     * A corner region (the outer third of each side, where the sheet's round markers sit) holds a
     * marker when a dark blob there fills most of its roughly square bounding box.
     */
    private fun cornerMarkerCount(ink: Mat): Int {
        val regionWidth = max(1, ink.cols() / 3)
        val regionHeight = max(1, ink.rows() / 3)
        val minSide = max(4, minOf(ink.cols(), ink.rows()) / 60)
        return listOf(
            Rect(0, 0, regionWidth, regionHeight),
            Rect(ink.cols() - regionWidth, 0, regionWidth, regionHeight),
            Rect(ink.cols() - regionWidth, ink.rows() - regionHeight, regionWidth, regionHeight),
            Rect(0, ink.rows() - regionHeight, regionWidth, regionHeight),
        ).count { region ->
            val patch = ink.submat(region).clone()
            val contours = ArrayList<MatOfPoint>()
            val hierarchy = Mat()
            Imgproc.findContours(patch, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            val found = contours.any { contour ->
                val box = Imgproc.boundingRect(contour)
                box.width >= minSide && box.height >= minSide &&
                    box.height.toDouble() / box.width in 0.6..1.6 &&
                    Imgproc.contourArea(contour) >= 0.6 * box.area()
            }
            contours.forEach { it.release() }
            listOf(patch, hierarchy).forEach { it.release() }
            found
        }
    }

    /**
     * A border is supported when Canny edges in the band along it (6 % deep) cover at least
     * 60 % of its length, as the printed frame or the paper edge does.
     */
    private fun edgeSupportCount(gray: Mat): Int {
        val edges = Mat()
        Imgproc.Canny(gray, edges, 50.0, 150.0)
        val bandX = max(1, (edges.cols() * 0.06).roundToInt())
        val bandY = max(1, (edges.rows() * 0.06).roundToInt())
        val bands = listOf(
            Rect(0, 0, edges.cols(), bandY) to 0,
            Rect(0, edges.rows() - bandY, edges.cols(), bandY) to 0,
            Rect(0, 0, bandX, edges.rows()) to 1,
            Rect(edges.cols() - bandX, 0, bandX, edges.rows()) to 1,
        )
        val supported = bands.count { (band, across) ->
            val profile = Mat()
            Core.reduce(edges.submat(band), profile, across, Core.REDUCE_MAX)
            val coverage = Core.countNonZero(profile) / profile.total().toDouble()
            profile.release()
            coverage >= 0.6
        }
        edges.release()
        return supported
    }

    private const val MIN_POLYGON_AREA_RATIO = 0.08
    private const val MIN_EDGE_RATIO = 0.1
    private const val MAX_EDGE_SPREAD = 4.0
    private const val DARK_LEVEL = 96.0
    private const val MIN_DARK_RATIO = 0.01
    private const val MIN_BLUR_SCORE = 40.0
    private const val MIN_ASPECT_RATIO = 1.45
    private const val MAX_ASPECT_RATIO = 2.2
    private const val REQUIRED_CORNER_MARKERS = 3
    private const val REQUIRED_EDGE_SUPPORT = 2
}
