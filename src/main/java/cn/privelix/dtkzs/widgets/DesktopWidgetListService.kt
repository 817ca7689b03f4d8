package cn.privelix.dtkzs.widgets

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Serves the widgets' lists: the launcher binds it with the intent DesktopWidgetRenderer.adapter
 * builds, and each list gets its own DesktopWidgetListFactory reading that intent's extras.
 */
class DesktopWidgetListService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        DesktopWidgetListFactory(applicationContext, intent)
}
