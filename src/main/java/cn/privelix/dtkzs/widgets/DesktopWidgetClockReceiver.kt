package cn.privelix.dtkzs.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * PlannerClock's boundary alarm: a lesson started or ended, or the day changed, so every widget
 * is redrawn (which also arms the next boundary).
 */
class DesktopWidgetClockReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        DesktopWidgetRenderer.updateAll(context)
    }
}
