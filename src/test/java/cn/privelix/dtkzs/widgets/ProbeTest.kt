package cn.privelix.dtkzs.widgets

import android.os.SystemClock
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probe() {
        println("t0=${System.currentTimeMillis()} cal=${java.util.Calendar.getInstance().time} date=${java.util.Date()} key=${localDateKey()} min=${localMinute()} sc=${SystemClock.currentThreadTimeMillis()}")
        ShadowSystemClock.advanceBy(Duration.ofHours(5))
        println("t1=${System.currentTimeMillis()} cal=${java.util.Calendar.getInstance().time} date=${java.util.Date()} key=${localDateKey()} min=${localMinute()}")
    }
}
