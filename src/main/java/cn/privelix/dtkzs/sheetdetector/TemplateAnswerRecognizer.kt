/*
 * Reads answers from a photographed sheet by passing the image and a template to the native core,
 * then turning the core's JSON reply into Kotlin result objects. recognize normalizes the
 * template, calls SharedSheetCore.recognize with the Mat's native address, a temporary dump path
 * and an optional digit model path, and then parses the answers, option rectangles, warp size and
 * student number. The warped image is read back from the temporary file, and that file is deleted
 * on every exit path.
 */
package cn.privelix.dtkzs.sheetdetector

import java.io.File
import org.json.JSONObject
import org.opencv.core.Mat
import org.opencv.dnn.Net

class TemplateAnswerRecognizer(
    private val detector: ArucoMarkerDetector = ArucoMarkerDetector(workingLongSides = listOf(1200, 1800, 2600))
) {
    private var digitNet: Net? = null
    private var digitNetPath: String? = null
    private var digitNetTried = false

    data class Result(
        val success: Boolean,
        val answers: List<Answer>,
        val warpBytes: ByteArray?,
        val warpWidth: Int,
        val warpHeight: Int,
        val reason: String?,
        val studentNo: String = ""
    )

    fun recognize(
        bgr: Mat,
        template: Map<*, *>,
        dumpDir: File? = null,
        digitModelPath: String? = null
    ): Result {
        // Converts booleans to 0/1 and map keys to strings so the template serializes as the native core expects.
        fun normalize(value: Any?): Any? = when (value) {
            is Boolean -> if (value) 1 else 0
            is Map<*, *> -> value.entries.associate { it.key.toString() to normalize(it.value) }
            is List<*> -> value.map { normalize(it) }
            else -> value
        }

        // The native core writes the warped sheet image into this temporary file.
        val dump = File.createTempFile("shared-sheet-", ".jpg")
        /**
         * The try/finally deletes the dump file even when the native call throws or JSON parsing
         * fails.
         */
        try {
            // The template is a Map, so normalize returns a Map and the cast holds. For example,
            // {multi=true, 1="A"} serializes as {"multi":1,"1":"A"}.
            val templateJson = JSONObject(normalize(template) as Map<*, *>).toString()
            // A null digitModelPath is passed to the core as an empty string.
            val response = JSONObject(
                SharedSheetCore.recognize(
                    bgr.nativeObjAddr,
                    templateJson,
                    dump.absolutePath,
                    digitModelPath.orEmpty()
                )
            )
            // optInt returns 0 when "success" is absent, so a missing flag counts as failure. A
            // missing reason falls back to "recognition_failed".
            if (response.optInt("success") != 1) {
                return fail(response.optString("reason", "recognition_failed"))
            }
            // These fields are read with getX calls, so a success reply that lacks one throws a
            // JSONException rather than returning fail.
            val answerArray = response.getJSONArray("answers")
            val answers = (0 until answerArray.length()).map { index ->
                val item = answerArray.getJSONObject(index)
                val optionArray = item.getJSONArray("optionRects")
                Answer(
                    questionNo = item.getInt("questionNo"),
                    answer = item.getString("answer"),
                    confidence = item.getDouble("confidence"),
                    optionRects = (0 until optionArray.length()).map { optionIndex ->
                        val rect = optionArray.getJSONObject(optionIndex)
                        OptionBox(rect.getInt("x"), rect.getInt("y"), rect.getInt("width"), rect.getInt("height"))
                    }
                )
            }
            // dump.readBytes() is evaluated before the finally block deletes the file. optString
            // yields "" when studentNo is absent, which matches the field's default.
            return Result(
                true,
                answers,
                dump.readBytes(),
                response.getInt("warpWidth"),
                response.getInt("warpHeight"),
                null,
                response.optString("studentNo")
            )
        } finally {
            dump.delete()
        }
    }

    data class Answer(
        val questionNo: Int,
        val answer: String,
        val confidence: Double,
        val optionRects: List<OptionBox>
    )

    data class OptionBox(val x: Int, val y: Int, val width: Int, val height: Int)

    private data class AxisFit(val scale: Double = 1.0, val shift: Double = 0.0)

    private data class GridFit(val x: AxisFit = AxisFit(), val y: AxisFit = AxisFit())

    private data class DigitResult(val digit: String, val conf: Double)

    private data class SampledQuestion(
        val questionNo: Int,
        val isMultiple: Boolean,
        val labels: List<String>,
        val ratios: List<Double>,
        val optionRects: List<OptionBox>
    )

    /**
     * A failed Result carries no answers, no image bytes and a 0x0 warp size, leaving studentNo at
     * its empty default.
     */
    private fun fail(reason: String) = Result(false, emptyList(), null, 0, 0, reason)
}
