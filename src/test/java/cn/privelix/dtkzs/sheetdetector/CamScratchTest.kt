package cn.privelix.dtkzs.sheetdetector

import android.graphics.BitmapFactory
import android.graphics.Bitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.Utils
import org.opencv.core.*
import org.opencv.imgcodecs.Imgcodecs
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CamScratchTest {
    @Test
    fun scratch() {
        cn.privelix.dtkzs.sheetdetector.util.OpenCvInit.ensureReady()
        val m = Mat(100, 160, CvType.CV_8UC3, Scalar(70.0, 80.0, 90.0))
        m.submat(Rect(40, 20, 80, 60)).setTo(Scalar.all(255.0))
        for (ext in listOf("jpg")) {
            val f = File("/tmp/sheetdbg/photo.jpg")
            for (s in listOf(1, 2)) {
                val b = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })
                val px = IntArray(b.width * b.height); b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
                val y = 250 / s; val x = 800 / s
                println("$ext s=$s ${b.width}x${b.height} cfg=${b.config} getPixel=${Integer.toHexString(b.getPixel(x, y))} getPixels=${Integer.toHexString(px[y * b.width + x])} row0=${Integer.toHexString(px[x])}")
                val rgba = Mat(); Utils.bitmapToMat(b, rgba); println("  mat=${rgba.get(y, x).toList()}")
                var bad = 0; for (yy in 0 until b.height) for (xx in 0 until b.width) if (b.getPixel(xx, yy) != px[yy * b.width + xx]) bad++
                println("  mismatches=$bad")
                val full = BitmapFactory.decodeFile(f.path); var crop = 0; var scaled = 0
                for (yy in 0 until b.height step 7) for (xx in 0 until b.width step 7) { if (b.getPixel(xx, yy) == full.getPixel(xx, yy)) crop++; if (b.getPixel(xx, yy) == full.getPixel(xx * s, yy * s)) scaled++ }
                println("  sameAsCrop=$crop sameAsScaled=$scaled")
            }
        }
    }
}
