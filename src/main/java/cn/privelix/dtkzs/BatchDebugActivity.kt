/*
 * Runs sheet detection over a batch of images on a worker thread, writes a JSON report plus
 * preview JPEGs, then closes the activity. Images come from a directory named in the intent, or
 * from a bundled asset folder when that directory is missing. Each image is decoded lazily,
 * located against a loaded template with OpenCvSheetLocator, passed through its own
 * DetectionStabilizer one or more times, and summarized into a result entry. The Flutter loader
 * must finish initializing before the batch starts, and the report file is written only after
 * every image has been processed.
 */
package cn.privelix.dtkzs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import cn.privelix.dtkzs.sheetdetector.DetectionStabilizer
import cn.privelix.dtkzs.sheetdetector.OpenCvSheetLocator
import cn.privelix.dtkzs.sheetdetector.TemplateRepository
import cn.privelix.dtkzs.sheetdetector.model.DetectorConfig
import io.flutter.FlutterInjector
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class BatchDebugActivity : Activity() {
    companion object {
        const val EXTRA_INPUT_DIR = "inputDir"
        const val EXTRA_OUTPUT_PATH = "outputPath"
        const val EXTRA_REPEAT_COUNT = "repeatCount"
        private const val TAG = "BatchDebugActivity"
        /**
         * Compared only against lowercased extensions, so "JPG" and "jpg" both match.
         */
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loader = FlutterInjector.instance().flutterLoader()
        loader.startInitialization(applicationContext)
        // This blocks on the main thread until the Flutter loader is ready, and the worker thread
        // starts only afterwards, so the batch never runs before initialization completes.
        loader.ensureInitializationComplete(applicationContext, emptyArray())

        thread(name = "sheet-batch-debug") {
            runCatching { runBatch() }
                .onFailure { Log.e(TAG, "Batch debug failed", it) }
            // finish is posted to the UI thread whether runBatch returned or threw, so the
            // activity always closes once the batch ends.
            runOnUiThread {
                finish()
            }
        }
    }

    private fun runBatch() {
        val inputDir = intent.getStringExtra(EXTRA_INPUT_DIR)
        // A missing extra gives 5, and any value is clamped, so 0 becomes 1 and 25 becomes 10.
        val repeatCount = intent.getIntExtra(EXTRA_REPEAT_COUNT, 5).coerceIn(1, 10)
        val configuredOutputPath = intent
            .getStringExtra(EXTRA_OUTPUT_PATH)
            ?.takeUnless { it.startsWith("/sdcard/") }
        val outputFile = configuredOutputPath?.let { File(it) }
            ?: File(filesDir, "sheet_batch_report.json")
        outputFile.parentFile?.mkdirs()
        // Previews are stored in a folder beside the report file.
        val previewDir = File(outputFile.parentFile, "sheet_batch_previews").also { it.mkdirs() }

        val config = DetectorConfig.fromArguments(
            mapOf(
                "templateAsset" to "picture/标准答题卡.jpg",
                "questionCount" to 30,
                "columnCount" to 2,
                "optionCount" to 4,
                "enableFallback" to false,
            ),
        )
        val templateRepository = TemplateRepository(assets, config)
        templateRepository.load(config.templateAsset)
        val locator = OpenCvSheetLocator(config)
        val inputs = loadBatchInputs(inputDir)

        val report = JSONObject()
        // The label reflects the extra, not the inputs actually used: a given but nonexistent
        // directory is recorded here while the images come from assets.
        report.put("inputDir", inputDir ?: "asset://picture/测试图片集")
        report.put("outputPath", outputFile.absolutePath)
        report.put("previewDir", previewDir.absolutePath)
        report.put("templateLoaded", templateRepository.templateLoaded)
        report.put("expectedAspectRatio", templateRepository.expectedAspectRatio)
        report.put("repeatCount", repeatCount)
        val results = JSONArray()
        var detectedCount = 0
        var stableCount = 0

        inputs.forEach { input ->
            val bitmap = input.decode()
            if (bitmap == null) {
                results.put(
                    JSONObject()
                        .put("name", input.name)
                        .put("source", input.source)
                        .put("error", "bitmap_decode_failed"),
                )
                return@forEach
            }

            // A new stabilizer per image keeps stabilizer state from carrying over between images.
            val stabilizer = DetectionStabilizer()
            var result = locator.locateFrame(bitmap, templateRepository)
            // With repeatCount 5 the same bitmap is located five times, each result fed to the
            // same stabilizer, and only the fifth stabilized result is kept; with 1 the first
            // locate result is stabilized once.
            if (repeatCount > 1) {
                repeat(repeatCount) {
                    result = stabilizer.stabilize(locator.locateFrame(bitmap, templateRepository))
                }
            } else {
                result = stabilizer.stabilize(result)
            }
            // Recycled only after the last locateFrame call, because every repetition reads the
            // same bitmap.
            bitmap.recycle()

            if (result.detected) {
                detectedCount += 1
            }
            if (result.stable) {
                stableCount += 1
            }

            // For "scan.v2.jpg" the preview becomes "scan.v2_preview.jpg"; without preview bytes
            // previewPath stays null and is written as JSON null.
            val previewPath = result.previewJpegBytes?.let { previewBytes ->
                val previewName = "${input.name.substringBeforeLast('.')}_preview.jpg"
                val previewOutput = File(previewDir, previewName)
                previewOutput.writeBytes(previewBytes)
                previewOutput.absolutePath
            }
            val debug = JSONObject()
            for ((key, value) in result.debug) {
                debug.put(key, value.jsonValue())
            }
            val entry = JSONObject()
                .put("name", input.name)
                .put("source", input.source)
                .put("detected", result.detected)
                .put("stable", result.stable)
                .put("confidence", result.confidence)
                .put("corners", JSONArray(result.corners))
                .put("markerCenters", JSONArray(result.markerCenters))
                .put("cardQuadOnFrame", result.debug["cardQuadOnFrame"].jsonValue())
                .put("markerCentersOnFrame", result.debug["markerCentersOnFrame"].jsonValue())
                .put("previewPath", previewPath ?: JSONObject.NULL)
                .put("stableFrames", result.debug["stableFrames"])
                .put("debug", debug)
            results.put(entry)
        }

        report.put("imageCount", inputs.size)
        report.put("detectedCount", detectedCount)
        report.put("stableCount", stableCount)
        report.put("results", results)
        // The report is written only here, after the loop, so an exception partway through leaves
        // no report and is only logged by the caller.
        outputFile.writeText(report.toString(2))
        Log.i(TAG, "Batch debug report written to ${outputFile.absolutePath}")
    }

    private fun loadBatchInputs(inputDir: String?): List<BatchInput> {
        if (!inputDir.isNullOrBlank()) {
            val directory = File(inputDir)
            if (directory.exists()) {
                // If the path exists but is not a directory, listFiles returns null and the result
                // is empty, with no fallback to assets; names are sorted to give a fixed order.
                return directory.listFiles()
                    ?.filter { it.isFile && it.extension.lowercase() in IMAGE_EXTENSIONS }
                    ?.sortedBy { it.name }
                    ?.map { file ->
                        BatchInput(
                            name = file.name,
                            source = file.absolutePath,
                            decode = { BitmapFactory.decodeFile(file.absolutePath) },
                        )
                    }
                    .orEmpty()
            }
        }

        // Asset names without a dot get an empty extension and are skipped.
        return assets.list("flutter_assets/picture/测试图片集")
            ?.filter { it.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS }
            ?.sorted()
            ?.map { name ->
                BatchInput(
                    name = name,
                    source = "asset://picture/测试图片集/$name",
                    decode = {
                        assets.open("flutter_assets/picture/测试图片集/$name").use { stream ->
                            BitmapFactory.decodeStream(stream)
                        }
                    },
                )
            }
            .orEmpty()
    }

    /**
     * decode is a deferred lambda, so each bitmap is only loaded inside the batch loop, one image
     * at a time.
     */
    private data class BatchInput(
        val name: String,
        val source: String,
        val decode: () -> Bitmap?,
    )

    /**
     * Converts detector debug values into JSON, recursing into lists and maps; a null map key
     * becomes "null", and any other type falls back to its toString.
     */
    private fun Any?.jsonValue(): Any {
        return when (this) {
            null -> JSONObject.NULL
            is Number, is Boolean, is String -> this
            is List<*> -> JSONArray(map { it.jsonValue() })
            is Map<*, *> -> JSONObject().also { output ->
                for ((key, value) in this) {
                    output.put(key?.toString() ?: "null", value.jsonValue())
                }
            }
            else -> toString()
        }
    }
}
