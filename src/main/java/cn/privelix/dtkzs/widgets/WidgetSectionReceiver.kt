package cn.privelix.dtkzs.widgets

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Taps on a widget's section buttons: PlannerPaging's previous / next (the intent carries the
 * course section) and WidgetSectionState's collapse buttons (it carries the section key). The
 * widgets are redrawn with the new state.
 */
class WidgetSectionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return
        val key = intent.getStringExtra(WidgetSectionState.EXTRA_KEY)
        if (intent.hasExtra("courseSection")) {
            PlannerPaging.apply(context, id, intent)
        } else if (key == "courses" || key == "todos") {
            WidgetSectionState.toggle(context, id, key)
        }
        DesktopWidgetRenderer.updateAll(context)
    }
}
