/*
 * Orders contours by enclosed area with the largest first, because b's area is compared before
 * a's.
 */
package cn.privelix.dtkzs.sheetdetector

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.opencv.core.MatOfPoint
import org.opencv.imgproc.Imgproc

private class DetectBrightPaperQuadComparator : Comparator<MatOfPoint> {
    override fun compare(a: MatOfPoint, b: MatOfPoint): Int {
        return compareValues(Imgproc.contourArea(b), Imgproc.contourArea(a))
    }
}
