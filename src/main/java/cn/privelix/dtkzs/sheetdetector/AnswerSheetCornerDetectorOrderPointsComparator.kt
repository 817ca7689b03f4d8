/*
 * Sorts points by ascending x + y. For example, (10, 5) sums to 15 and comes before (3, 20), which
 * sums to 23.
 */
package cn.privelix.dtkzs.sheetdetector

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.opencv.core.Point

private class OrderPointsComparator : Comparator<Point> {
    override fun compare(a: Point, b: Point): Int {
        return compareValues(a.x + a.y, b.x + b.y)
    }
}
