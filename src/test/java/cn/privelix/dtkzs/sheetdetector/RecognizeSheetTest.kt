/*
 * Checks one-shot sheet recognition on photos drawn with OpenCV. drawSheetPhoto paints a grey
 * table, and optionally a white framed card with four ArUco markers placed by putMarker, writes
 * the file and returns where the markers landed. The first test sends that file to recognizeSheet
 * after init, then compares the corners and the warp size. The second runs runBatchDebug over a
 * sheet, an empty table and a non-image, then reads its JSON report. putMarker is shared with
 * SheetDetectorLiveTest.
 */
package cn.privelix.dtkzs.sheetdetector

import android.graphics.BitmapFactory
import cn.privelix.dtkzs.await
import cn.privelix.dtkzs.launchMain
import cn.privelix.dtkzs.runBatchDebug
import cn.privelix.dtkzs.sheetdetector.util.OpenCvInit
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.opencv.aruco.Aruco
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner

/**
 * Draws a 1600x1000 photo of a white 1.82:1 sheet with a black frame and the ArUco 4x4 markers
 * 0, 1, 2, 3 at its top-left, top-right, bottom-left and bottom-right, on a grey table; without
 * [sheet] only the table. Returns the marker centres in photo pixels, by id.
 */
fun drawSheetPhoto(file: File, sheet: Boolean = true): List<Point> {
    // OpenCV's native code has to be loaded before the first Mat is built, so this comes before
    // any drawing.
    OpenCvInit.ensureReady()
    // Mat takes rows then columns, so the photo is 1600 wide and 1000 high.
    val photo = Mat(1000, 1600, CvType.CV_8UC3, Scalar(70.0, 80.0, 90.0))
    // Marker centres in card coordinates, indexed by id; each sits 120 px in from its two nearest
    // card edges, e.g. id 3 at (1080, 540) on the 1200 x 660 card.
    val centers = listOf(Point(120.0, 120.0), Point(1080.0, 120.0), Point(120.0, 540.0), Point(1080.0, 540.0))
    if (sheet) {
        // A submat shares pixels with photo, so painting card paints the photo; 1200 x 660 gives
        // the 1.82:1 ratio, and the offset (200, 170) is added back on return.
        val card = photo.submat(Rect(200, 170, 1200, 660))
        card.setTo(Scalar.all(255.0))
        // The frame is inset 20 px on every side: 1179 and 639 lie 20 px in from the card's last
        // column 1199 and last row 659.
        Imgproc.rectangle(card, Point(20.0, 20.0), Point(1179.0, 639.0), Scalar.all(0.0), 8)
        // The index doubles as the marker id, and subtracting half the 120 px side centres each
        // marker: id 0 covers 60..180 on both axes.
        centers.forEachIndexed { id, center -> putMarker(card, id, center.x.toInt() - 60, center.y.toInt() - 60, 120) }
    }
    Imgcodecs.imwrite(file.path, photo)
    // Shifts each centre into photo pixels, e.g. id 3 becomes (1280, 710); the centres come back
    // even when no sheet was drawn.
    return centers.map { Point(it.x + 200, it.y + 170) }
}

/** Draws ArUco 4x4 marker [id], [side] px wide, with its top-left corner at [x], [y] of [image]. */
fun putMarker(image: Mat, id: Int, x: Int, y: Int, side: Int) {
    val marker = Mat()
    Aruco.drawMarker(Aruco.getPredefinedDictionary(Aruco.DICT_4X4_50), id, side, marker)
    // copyTo needs matching channels, so the grey marker is turned into BGR when the target is a
    // colour image.
    if (image.channels() == 3) Imgproc.cvtColor(marker, marker, Imgproc.COLOR_GRAY2BGR)
    // The Rect must lie inside image; copying into the submat writes straight into image.
    marker.copyTo(image.submat(Rect(x, y, side, side)))
}

@RunWith(RobolectricTestRunner::class)
class RecognizeSheetTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun recognizeSheetWarpsAPhotoAndFailsOnAMissingFile() {
        // launchMain gives the activity controller and a messenger that plays the Dart side of the
        // channels.
        val (controller, dart) = launchMain()
        val channel = "cn.privelix.dtkzs/sheet_detector"
        dart.call(channel, "init", emptyMap<String, Any>()).await()
        val photo = File(folder.root, "sheet.jpg")
        val markers = drawSheetPhoto(photo)
        val reply = dart.call(channel, "recognizeSheet", mapOf("imagePath" to photo.path)).await().value as Map<*, *>
        // Corners arrive as eight preview-normalised numbers. Marker 0, drawn at (320, 290) in the
        // photo, is expected at (290 / 1000, 1 − 320 / 1600) = (0.29, 0.8), within 0.005.
        assertEquals(true, reply["success"])
        // Markers 0, 1, 3, 2 in turn, each turned a quarter into the portrait preview.
        val expected = listOf(0, 1, 3, 2).flatMap { listOf(markers[it].y / 1000, 1 - markers[it].x / 1600) }
        (reply["corners"] as List<*>).zip(expected).forEach { (corner, value) ->
            assertEquals(value, corner as Double, 0.005)
        }
        val warp = BitmapFactory.decodeFile(reply["warpPath"] as String)
        // 1400 x 770 keeps the card's 1200 : 660 ratio of about 1.82.
        assertEquals(1400, warp.width)
        assertEquals(770, warp.height)
        // A path that does not exist gets a reply with success false, not a channel error.
        val missing = dart.call(channel, "recognizeSheet", mapOf("imagePath" to File(folder.root, "none.jpg").path))
        assertEquals(false, (missing.await().value as Map<*, *>)["success"])
        controller.pause().stop().destroy()
    }

    @Test
    fun batchDebugReportsEachImageAndFinishes() {
        val input = folder.newFolder("photos")
        // The a_, b_ and c_ names match results 0, 1 and 2 as the assertions below read them.
        drawSheetPhoto(File(input, "a_sheet.jpg"))
        drawSheetPhoto(File(input, "b_table.jpg"), sheet = false)
        File(input, "c_broken.jpg").writeText("not a picture")
        val report = File(folder.root, "out/report.json")
        runBatchDebug(input, report, 60_000)
        val json = JSONObject(report.readText())
        // Three images were read; only the drawn sheet was detected, and it also counted as
        // stable.
        assertEquals(listOf(3, 1, 1), listOf("imageCount", "detectedCount", "stableCount").map(json::getInt))
        val results = json.getJSONArray("results")
        val sheet = results.getJSONObject(0)
        // Eight numbers: x and y for each of the four corners.
        assertTrue(sheet.getBoolean("stable") && sheet.getJSONArray("corners").length() == 8)
        val preview = File(sheet.getString("previewPath"))
        assertEquals(File(report.parentFile, "sheet_batch_previews"), preview.parentFile)
        assertTrue(BitmapFactory.decodeFile(preview.path).width > 0)
        assertEquals(false, results.getJSONObject(1).getBoolean("detected"))
        // The text file saved under a .jpg name is reported with the error bitmap_decode_failed.
        assertEquals("bitmap_decode_failed", results.getJSONObject(2).getString("error"))
    }
}
