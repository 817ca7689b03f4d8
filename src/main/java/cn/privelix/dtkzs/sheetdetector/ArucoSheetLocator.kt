/*
 * Finds an answer sheet in a camera frame from four ArUco markers and returns a
 * perspective-corrected JPEG of it. Both entry points, one taking a Bitmap and one a BGR Mat,
 * build a grayscale copy and pass both images to locate. locate needs ids 0 to 3 and puts their
 * centers in canvas-corner order. It then sizes a canvas from the template's aspect ratio, warps
 * and encodes the frame, and maps the same centers into preview coordinates. Each method releases
 * the Mats it allocates in a finally block, and fastPreview selects a smaller canvas and a lower
 * JPEG quality.
 */
package cn.privelix.dtkzs.sheetdetector

import android.graphics.Bitmap

import cn.privelix.dtkzs.sheetdetector.model.DetectorConfig
import cn.privelix.dtkzs.sheetdetector.model.FrameDetectionResult
import cn.privelix.dtkzs.sheetdetector.util.BitmapUtils
import cn.privelix.dtkzs.sheetdetector.util.OpenCvInit

import kotlin.math.max
import kotlin.math.roundToInt

import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/** Orders the four ArUco markers as src 0/1/3/2 and warps to a model-preferred canvas. */
class ArucoSheetLocator(
    private val config: DetectorConfig,
    private val fastPreview: Boolean = false,
) : SheetLocator, FrameMatLocator {

    private val detector = ArucoMarkerDetector()

    override fun locateFrame(bitmap: Bitmap, templateRepository: TemplateRepository): FrameDetectionResult {
        // When OpenCV is not ready, the method returns a not-detected result that still carries
        // the frame size.
        if (!OpenCvInit.ensureReady()) return emptyResult(bitmap.width, bitmap.height, "opencv_not_ready")
        val bgr = Mat()
        val gray = Mat()
        return try {
            val rgba = Mat()
            Utils.bitmapToMat(bitmap, rgba)
            Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR)
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            rgba.release()
            // bgr and gray are released in finally once locate returns, which is possible because
            // the result keeps only encoded JPEG bytes and plain coordinates.
            locate(bgr, gray, bitmap.width, bitmap.height, templateRepository)
        } finally {
            bgr.release()
            gray.release()
        }
    }

    /**
     * The caller owns frameBgr and it is never released here; only the grayscale copy made here is
     * freed.
     */
    override fun locateFrameMat(frameBgr: Mat, templateRepository: TemplateRepository): FrameDetectionResult {
        if (!OpenCvInit.ensureReady()) return emptyResult(frameBgr.cols(), frameBgr.rows(), "opencv_not_ready")
        val gray = Mat()
        return try {
            Imgproc.cvtColor(frameBgr, gray, Imgproc.COLOR_BGR2GRAY)
            locate(frameBgr, gray, frameBgr.cols(), frameBgr.rows(), templateRepository)
        } finally {
            gray.release()
        }
    }

    private fun locate(
        bgr: Mat,
        gray: Mat,
        frameWidth: Int,
        frameHeight: Int,
        templateRepository: TemplateRepository,
    ): FrameDetectionResult {
        val markers = detector.detect(gray)
        val byId = markers.associateBy { it.id }
        val foundIds = byId.keys.sorted()
        // Any missing id ends detection early, with the ids that were found kept in debug.
        // associateBy keeps only the last marker for a duplicated id.
        REQUIRED_IDS.forEach { id ->
            if (!byId.containsKey(id)) {
                return emptyResult(frameWidth, frameHeight, "aruco_markers_incomplete").copy(
                    debug = mapOf(
                        "path" to "aruco",
                        "reason" to "aruco_markers_incomplete",
                        "foundIds" to foundIds,
                        "requiredIds" to REQUIRED_IDS.toList(),
                    ),
                )
            }
        }
        // Ids 0, 1, 3 and 2 land on the destination corners top-left, top-right, bottom-right and
        // bottom-left, so id 3 is the corner diagonally across from id 0.
        val ordered = listOf(
            byId.getValue(0).centerOnFrame,
            byId.getValue(1).centerOnFrame,
            byId.getValue(3).centerOnFrame,
            byId.getValue(2).centerOnFrame,
        )
        // Used when the repository's ratio is zero or negative.
        val modelAspect = templateRepository.expectedAspectRatio.takeIf { it > 0.0 }
            ?: AnswerSheetCornerDetector.DEFAULT_CARD_ASPECT_RATIO
        // The canvas follows the template's width-to-height ratio rather than the marker spacing,
        // so the output always has the model's proportions.
        val (canvasWidth, canvasHeight) = canvasSize(modelAspect, if (fastPreview) PREVIEW_LONG_SIDE else STILL_LONG_SIDE)
        val warpedJpeg = warpToCanvas(bgr, ordered, canvasWidth, canvasHeight)
        val previewQuad = buildList {
            ordered.forEach { point ->
                val mapped = PreviewCoordinateMapper.mapImagePointToPreview(point, frameWidth, frameHeight)
                add(mapped.first)
                add(mapped.second)
            }
        }
        // Confidence is the mean of the four marker scores, clamped to the range 0 to 1.
        val score = REQUIRED_IDS.map { byId.getValue(it).score }.average().coerceIn(0.0, 1.0)
        return FrameDetectionResult(
            detected = true,
            confidence = score,
            corners = previewQuad,
            markerCenters = previewQuad,
            previewJpegBytes = warpedJpeg,
            frameWidth = frameWidth,
            frameHeight = frameHeight,
            debug = mapOf(
                "path" to "aruco",
                "foundIds" to foundIds,
                "hamming" to REQUIRED_IDS.map { byId.getValue(it).hamming },
                "canvas" to listOf(canvasWidth, canvasHeight),
                "expectedAspectRatio" to modelAspect,
            ),
        )
    }

    private fun warpToCanvas(bgr: Mat, sheetQuad: List<org.opencv.core.Point>, outW: Int, outH: Int): ByteArray {
        val src = MatOfPoint2f(sheetQuad[0], sheetQuad[1], sheetQuad[2], sheetQuad[3])
        // Destination corners sit at outW-1 and outH-1, so the sheet corners land exactly on the
        // last pixel row and column.
        val dst = MatOfPoint2f(
            org.opencv.core.Point(0.0, 0.0),
            org.opencv.core.Point((outW - 1).toDouble(), 0.0),
            org.opencv.core.Point((outW - 1).toDouble(), (outH - 1).toDouble()),
            org.opencv.core.Point(0.0, (outH - 1).toDouble()),
        )
        val transform = Imgproc.getPerspectiveTransform(src, dst)
        val warpedBgr = Mat()
        val warpedRgba = Mat()
        return try {
            Imgproc.warpPerspective(bgr, warpedBgr, transform, Size(outW.toDouble(), outH.toDouble()))
            Imgproc.cvtColor(warpedBgr, warpedRgba, Imgproc.COLOR_BGR2RGBA)
            val bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(warpedRgba, bitmap)
            // Quality is 85 for preview and 92 otherwise, and the temporary bitmap is recycled as
            // soon as encoding finishes.
            BitmapUtils.encodeJpeg(bitmap, quality = if (fastPreview) 85 else 92).also { bitmap.recycle() }
        } finally {
            src.release()
            dst.release()
            transform.release()
            warpedBgr.release()
            warpedRgba.release()
        }
    }

    /**
     * For aspect 0.7 and a long side of 1400, the canvas is 980 by 1400. For aspect 1.4 it is 1400
     * by 1000. Each side is at least 1.
     */
    private fun canvasSize(aspect: Double, longSide: Int): Pair<Int, Int> =
        if (aspect >= 1.0) longSide to max(1, (longSide / aspect).roundToInt())
        else max(1, (longSide * aspect).roundToInt()) to longSide

    /**
     * Failure results carry no corners or image, only the frame size and a reason in debug.
     */
    private fun emptyResult(width: Int, height: Int, reason: String) = FrameDetectionResult(
        detected = false,
        confidence = 0.0,
        frameWidth = width,
        frameHeight = height,
        debug = mapOf("path" to "aruco", "reason" to reason),
    )

    private companion object {
        const val PREVIEW_LONG_SIDE = 720
        const val STILL_LONG_SIDE = 1400
        // These ids are checked for presence, and their scores and hamming values are reported in
        // this order.
        val REQUIRED_IDS = listOf(0, 1, 2, 3)
    }
}
