/*
 * Holds one reference image and the ORB features computed from it, which SheetLocator
 * implementations receive. load searches several Flutter asset keys for the image; once OpenCV is
 * ready, loadBitmap converts it to an enhanced grayscale Mat, detects keypoints and descriptors,
 * and records the image's corner points. Every field has a private setter, so only these two
 * methods change this state, and the repository keeps the resulting Mats.
 */
package cn.privelix.dtkzs.sheetdetector

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import cn.privelix.dtkzs.sheetdetector.model.DetectorConfig
import cn.privelix.dtkzs.sheetdetector.util.OpenCvInit

import io.flutter.FlutterInjector

import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.features2d.ORB
import org.opencv.imgproc.Imgproc

class TemplateRepository(
    private val assetManager: AssetManager,
    private val config: DetectorConfig,
) {
    var templateBitmap: Bitmap? = null
        private set
    var templateGrayMat: Mat? = null
        private set
    var templateKeyPoints: MatOfKeyPoint? = null
        private set
    var templateDescriptors: Mat? = null
        private set
    var templateCorners: MatOfPoint2f? = null
        private set

    val templateLoaded: Boolean
        get() = templateBitmap != null

    /**
     * Stricter than templateLoaded: an image with no detected keypoints leaves the descriptors
     * empty, so this stays false even though the bitmap is set.
     */
    val templateFeaturesReady: Boolean
        get() {
            return templateGrayMat != null &&
                templateKeyPoints != null &&
                templateDescriptors?.empty()?.not() == true &&
                templateCorners != null
        }

    val templateWidth: Int
        get() = templateBitmap?.width ?: 0

    val templateHeight: Int
        get() = templateBitmap?.height ?: 0

    /**
     * A positive configured ratio takes precedence; otherwise the ratio is template width over
     * height, so 1000x1414 gives about 0.707. With no template, the detector's default ratio is
     * used.
     */
    val expectedAspectRatio: Double
        get() {
            val configured = config.expectedAspectRatio
            if (configured != null && configured > 0.0) {
                return configured
            }
            val width = templateWidth.toDouble()
            val height = templateHeight.toDouble()
            if (width <= 0.0 || height <= 0.0) {
                return AnswerSheetCornerDetector.DEFAULT_CARD_ASPECT_RATIO
            }
            return width / height
        }

    fun load(templateAsset: String) {
        // Percent-encodes everything except slashes, so a name containing spaces also gets an
        // encoded variant.
        val encoded = Uri.encode(templateAsset, "/")
        val encodedLookupKey = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(encoded)

        // Any exception inside this block leaves templateBitmap null instead of propagating; the
        // encoded lookup above runs outside this guard.
        templateBitmap = runCatching {
            val lookupKey = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(templateAsset)
            // distinct drops repeated keys, so an asset name that needs no encoding is not opened
            // twice.
            val candidates = listOf(lookupKey, encodedLookupKey, "flutter_assets/$templateAsset", "flutter_assets/$encoded")
                .distinct()
            // 依次尝试各候选路径，取第一个能打开并解码的
            candidates.firstNotNullOfOrNull { key ->
                runCatching {
                    assetManager.open(key).use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
            }
        }.getOrNull()

        // Without OpenCV the bitmap may still be set, which leaves templateLoaded true while
        // templateFeaturesReady stays false.
        if (!OpenCvInit.ensureReady()) return
        val bitmap = templateBitmap ?: return
        loadBitmap(bitmap)
    }

    fun loadBitmap(bitmap: Bitmap) {
        // Set first, so templateLoaded becomes true even if feature extraction below throws.
        templateBitmap = bitmap
        val templateRgba = Mat()
        Utils.bitmapToMat(bitmap, templateRgba)
        val gray = preprocessToFeatureGray(templateRgba)

        val keypoints = MatOfKeyPoint()
        val descriptors = Mat()
        val orb: ORB = createOrb()
        // The empty Mat is a mask that allows detection over the whole image.
        orb.detectAndCompute(gray, Mat(), keypoints, descriptors)

        templateGrayMat = gray
        templateKeyPoints = keypoints
        templateDescriptors = descriptors
        // Pixel-index corners, clockwise from top-left; an 800x600 image gives (0,0), (799,0),
        // (799,599) and (0,599).
        templateCorners = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(bitmap.width - 1.0, 0.0),
            Point(bitmap.width - 1.0, bitmap.height - 1.0),
            Point(0.0, bitmap.height - 1.0)
        )

        // Only the RGBA copy is freed here; gray is kept as templateGrayMat.
        templateRgba.release()
    }

    /**
     * Creates a detector for up to 1800 features, with scale factor 1.15 over 8 levels, edge
     * threshold 23, WTA_K 2, Harris scoring, 31-pixel patches and FAST threshold 12; because it is
     * public, other code can build a detector with the same settings.
     */
    fun createOrb(): ORB = ORB.create(
        1800,
        1.15f,
        8,
        23,
        0,
        2,
        ORB.HARRIS_SCORE,
        31,
        12
    )

    /**
     * Expects a four-channel RGBA Mat, as bitmapToMat produces; it frees each intermediate Mat and
     * returns a new one that the caller must release.
     */
    fun preprocessToFeatureGray(rgba: Mat): Mat {
        val gray = Mat()
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)

        // Contrast-limited equalization with clip limit 2.5 on an 8x8 tile grid evens out local
        // lighting.
        val clahe = Imgproc.createCLAHE(2.5, Size(8.0, 8.0))
        val enhanced = Mat()
        clahe.apply(gray, enhanced)
        clahe.collectGarbage()
        gray.release()

        val blurred = Mat()
        // A 3x3 kernel with sigma 0 lets OpenCV derive sigma from the kernel size.
        Imgproc.GaussianBlur(enhanced, blurred, Size(3.0, 3.0), 0.0)
        enhanced.release()
        return blurred
    }
}
