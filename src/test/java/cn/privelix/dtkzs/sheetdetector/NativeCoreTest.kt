/*
 * Checks the native sheet reader in four parts. recognizeTemplate is called through the
 * sheet_detector channel on a photo drawn here, and ArucoMarkerDetector runs at several scales.
 * SharedSheetCore.stabilize runs on packed point arrays, and AnswerFillClassifier picks answers
 * from fill levels. drawSheet paints a white sheet with four markers and ellipse bubbles, and
 * returns the template map that recognizeTemplate expects, with rectangles given without the
 * margin. OpenCV is loaded before each test.
 */
package cn.privelix.dtkzs.sheetdetector

import cn.privelix.dtkzs.await
import cn.privelix.dtkzs.launchMain
import cn.privelix.dtkzs.sheetdetector.util.OpenCvInit
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner

/** The native core: the recognizeTemplate job as the app runs it, then detect, stabilize and classify. */
@RunWith(RobolectricTestRunner::class)
class NativeCoreTest {
    @Before
    fun loadOpenCv() = assertTrue(OpenCvInit.ensureReady())

    @Test
    fun recognizeTemplateReadsDrawnPhoto() {
        val (controller, dart) = launchMain()
        // There are four questions, answered A, C, nothing and AC, and four student-number rows
        // for 2, 0, 5 and 1.
        val (sheet, template) = drawSheet(listOf("A", "C", "", "AC"), "2051")
        // The sheet, 1.3 times larger and turned 6 degrees, lies on a grey desk.
        val photo = Mat(1500, 2000, CvType.CV_8UC3, Scalar(90.0, 110.0, 100.0))
        val turn = Imgproc.getRotationMatrix2D(Point(sheet.cols() / 2.0, sheet.rows() / 2.0), 6.0, 1.3)
        // Shifts the turned sheet 250 right and 300 down so that all of it lands inside the 2000 x
        // 1500 photo.
        turn.put(0, 2, turn.get(0, 2)[0] + 250.0)
        turn.put(1, 2, turn.get(1, 2)[0] + 300.0)
        // BORDER_TRANSPARENT keeps the grey desk wherever the warped sheet does not reach.
        Imgproc.warpAffine(sheet, photo, turn, photo.size(), Imgproc.INTER_LINEAR, Core.BORDER_TRANSPARENT)
        fun recognize(image: Mat): Map<*, *> {
            // Writes a temporary JPEG, because recognizeTemplate takes an image path.
            val file = File.createTempFile("photo", ".jpg").apply { deleteOnExit() }
            Imgcodecs.imwrite(file.path, image)
            val arguments = mapOf("imagePath" to file.path, "template" to template)
            return dart.call("cn.privelix.dtkzs/sheet_detector", "recognizeTemplate", arguments).await().value as Map<*, *>
        }

        val reply = recognize(photo)
        assertEquals(true, reply["success"])
        val answers = (reply["answers"] as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("A", "C", "", "AC"), answers.map { it["answer"] })
        // The first option rect comes back exactly as drawn, in template pixels, despite the
        // photo's scale and turn.
        assertEquals(mapOf("x" to 150, "y" to 100, "width" to 40, "height" to 24), (answers[0]["optionRects"] as List<*>)[0])
        assertEquals("2051", reply["studentNo"])
        val warp = Imgcodecs.imdecode(MatOfByte(*(reply["warpJpeg"] as ByteArray)), Imgcodecs.IMREAD_COLOR)
        // The warp is in the template's 1000 x 600 frame, with the marker centres at its corners.
        assertEquals(Size(1000.0, 600.0), warp.size())
        assertEquals(listOf(1000, 600), listOf(reply["warpWidth"], reply["warpHeight"]))

        val blank = recognize(Mat(600, 800, CvType.CV_8UC3, Scalar.all(255.0)))
        // A blank page fails with the markers-incomplete reason and nothing else in the reply.
        assertEquals(mapOf("success" to false, "reason" to "aruco_markers_incomplete"), blank)
        controller.pause().stop().destroy()
    }

    @Test
    fun detectFindsMarkersAtEveryScale() {
        val gray = Mat(600, 800, CvType.CV_8UC1, Scalar.all(255.0))
        // The expected corners below put each marker's top-left at the given point, with a side of
        // 120 pixels.
        putMarker(gray, 0, 100, 100, 120)
        putMarker(gray, 3, 500, 300, 120)
        val drawn = listOf(0 to Point(100.0, 100.0), 3 to Point(500.0, 300.0))
        // The long side as it is, scaled down to 400 and up to 1600: corners come back in image pixels.
        for (sides in listOf(emptyList(), listOf(400), listOf(1600, 400))) {
            val markers = ArucoMarkerDetector(setOf(0, 1, 2, 3), sides).detect(gray)
            assertEquals(drawn.map { it.first }, markers.map { it.id })
            markers.zip(drawn).forEach { (marker, origin) ->
                assertEquals(0, marker.hamming)
                // The outer edge of the drawn square runs along pixel borders, half a pixel before its first pixel.
                assertEquals(origin.second.x - 0.5, marker.cornersOnFrame[0].x, 1.5)
                // The bottom edge lies on the border after the last of the 120 rows: 100 + 119.5.
                assertEquals(origin.second.y + 119.5, marker.cornersOnFrame[2].y, 1.5)
                // The centre lies 59.5 right of the origin: half of the 120 side, less the
                // half-pixel offset.
                assertEquals(origin.second.x + 59.5, marker.centerOnFrame.x, 1.5)
            }
        }
        // One inner cell turned over: still found, one bit off its code.
        val cell = gray.submat(Rect(100 + 40, 100 + 40, 20, 20))
        Core.bitwise_not(cell, cell)
        // hamming counts the bits that differ from the marker's code: one here, against zero for
        // the clean markers.
        assertEquals(1, ArucoMarkerDetector().detect(gray).first().hamming)
    }

    @Test
    fun stabilizeCountsRecoversAndResets() {
        // Eight sheet-corner coordinates come first, then eight marker coordinates, each as x then
        // y.
        val frame = doubleArrayOf(0.2, 0.2, 0.8, 0.2, 0.8, 0.8, 0.2, 0.8, 0.25, 0.25, 0.75, 0.25, 0.75, 0.75, 0.25, 0.75)
        // An empty previous state makes the result the frame itself followed by two counters, 1
        // and 0, which is 18 values.
        val first = SharedSheetCore.stabilize(frame, DoubleArray(0), 0.9)
        assertEquals(18, first.size)
        assertArrayEquals(frame + doubleArrayOf(1.0, 0.0), first, 1e-9)
        val second = SharedSheetCore.stabilize(frame.map { it + 0.01 }.toDoubleArray(), first, 0.9)
        // Within the blend distance the points move 0.48 of the way: 0.2 + 0.01 * 0.48.
        assertEquals(0.2048, second[0], 1e-9)
        // The stable count at index 16 rises to 2, and the last value goes to 1.
        assertEquals(listOf(2.0, 1.0), listOf(second[16], second[17]))
        // One more steady frame makes the count 3.
        assertEquals(3.0, SharedSheetCore.stabilize(frame, second, 0.9)[16], 0.0)
        // Too little confidence drops the count.
        assertEquals(0.0, SharedSheetCore.stabilize(frame, second, 0.2)[16], 0.0)
        // Markers drift 0.085: past the stable limit, within recovery.
        val drifted = frame.mapIndexed { i, v -> if (i >= 8) v + 0.06 else v }.toDoubleArray()
        // Adding 0.06 to both x and y moves each marker about 0.085, which is 0.06 times the
        // square root of 2; the count restarts at 1 instead of 0.
        assertEquals(1.0, SharedSheetCore.stabilize(drifted, second, 0.9)[16], 0.0)
        // A jump is taken as it is and counts 0.
        val jump = frame.map { it + 0.3 }.toDoubleArray()
        // Moving every point by 0.3 is a jump, so the new points are taken unblended and both
        // counters are 0.
        val reset = SharedSheetCore.stabilize(jump, second, 0.9)
        assertArrayEquals(jump + doubleArrayOf(0.0, 0.0), reset, 1e-9)
    }

    @Test
    fun classifyPicksSingleMultipleAndNone() {
        val labels = listOf("A", "B", "C", "D")
        val page = listOf(0.8, 0.2, 0.22, 0.18, 0.21, 0.75, 0.19, 0.2)
        // The baseline from this page stays near 0.2, the level of the unfilled bubbles, and the
        // two filled ones do not drag it up.
        assertEquals(0.2, AnswerFillClassifier.printedInkBaseline(page), 0.011)
        // One fill at 0.8 against 0.2 picks A, while two strong fills on a single-answer question
        // give no answer.
        assertEquals("A", AnswerFillClassifier.classify(labels, listOf(0.8, 0.2, 0.2, 0.2), false, 0.2).first)
        assertEquals("", AnswerFillClassifier.classify(labels, listOf(0.8, 0.75, 0.2, 0.2), false, 0.2).first)
        // Below the ink contrast: a smudge is no pick.
        assertEquals("", AnswerFillClassifier.classify(labels, listOf(0.38, 0.2, 0.2, 0.2), false, 0.2).first)
        // In a multiple question the 0.7 and 0.8 fills are picked and 0.5 is not.
        val multiple = AnswerFillClassifier.classify(labels, listOf(0.7, 0.2, 0.8, 0.5), true, 0.2)
        assertEquals("AC", multiple.first)
        // The second value is a confidence between 0 and 1.
        assertTrue(multiple.second in 0.0..1.0)
        assertEquals("", AnswerFillClassifier.classify(labels, listOf(0.2, 0.2, 0.2, 0.2), true, 0.2).first)
        val digit = { d: Int -> List(10) { if (it == d) 0.8 else 0.2 } }
        // Each digit row gives its one filled bubble, and a row with nothing filled makes the
        // whole number empty.
        assertEquals("70", AnswerFillClassifier.studentNumber(listOf(digit(7), digit(0))))
        assertEquals("", AnswerFillClassifier.studentNumber(listOf(digit(7), List(10) { 0.2 })))
    }

    /**
     * A 1000 x 600 canvas with a 70 px paper margin: markers 0, 1, 3, 2 centred on its corners,
     * one row of A..D bubbles per pick and one row of 0..9 bubbles per student-number digit.
     */
    private fun drawSheet(picks: List<String>, number: String): Pair<Mat, Map<String, Any>> {
        // The margin leaves room around the 1000 x 600 template, so markers centred on its corners
        // stay fully on the paper.
        val margin = 70
        val sheet = Mat(600 + 2 * margin, 1000 + 2 * margin, CvType.CV_8UC3, Scalar.all(255.0))
        // Each marker is 100 pixels across and starts 50 up and 50 left of its corner point, so
        // its centre sits on that point.
        listOf(0 to Point(0.0, 0.0), 1 to Point(999.0, 0.0), 3 to Point(999.0, 599.0), 2 to Point(0.0, 599.0)).forEach { (id, centre) ->
            putMarker(sheet, id, centre.x.toInt() + margin - 50, centre.y.toInt() + margin - 50, 100)
        }
        fun bubble(x: Int, y: Int, filled: Boolean): Map<String, Any> {
            // The ellipse is drawn at the centre of the 40 x 24 rect, shifted by the margin, with
            // semi-axes of 18 and 10 so it stays inside the rect.
            val centre = Point(x + margin + 20.0, y + margin + 12.0)
            // A thickness of -1 fills the ellipse for a pick, and 2 draws only its outline.
            Imgproc.ellipse(sheet, centre, Size(18.0, 10.0), 0.0, 0.0, 360.0, Scalar.all(0.0), if (filled) -1 else 2)
            return mapOf("x" to x, "y" to y, "width" to 40, "height" to 24)
        }
        val questions = picks.mapIndexed { q, pick ->
            val options = "ABCD".mapIndexed { o, label -> bubble(150 + o * 60, 100 + q * 50, label in pick) + ("label" to "$label") }
            // multiple is set for any pick with more than one letter.
            mapOf("questionNo" to q + 1, "multiple" to (pick.length > 1), "options" to options)
        }
        // Digit rows start at x 500, with bubbles 45 apart and rows 40 apart, which keeps the last
        // bubble ending at 945; digit - '0' turns the character into its value.
        val studentNo = number.mapIndexed { row, digit -> List(10) { d -> bubble(500 + d * 45, 100 + row * 40, d == digit - '0') } }
        return sheet to mapOf("width" to 1000, "height" to 600, "questions" to questions, "studentNo" to studentNo)
    }
}
