package cn.privelix.dtkzs.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * The provider behind all three widgets; kind ("timetable", "todo" or "planner") picks what
 * DesktopWidgetRenderer draws. Widgets are drawn when the launcher updates or resizes them, and
 * PlannerClock is refreshed whenever widgets come or go, so its alarm and receivers live exactly
 * as long as some widget is placed.
 */
open class BaseDesktopWidgetProvider(private val kind: String) : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        PlannerClock.refresh(context)
        appWidgetIds.forEach { DesktopWidgetRenderer.update(context, manager, it, kind) }
    }

    /**
     * A resize changes the sizes in the options, so the widget is drawn again for them.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        DesktopWidgetRenderer.update(context, manager, appWidgetId, kind)
    }

    /**
     * Deleted widgets are already gone from AppWidgetManager here, so the refresh tears the clock
     * down once the last one goes.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        PlannerClock.refresh(context)
    }
}
