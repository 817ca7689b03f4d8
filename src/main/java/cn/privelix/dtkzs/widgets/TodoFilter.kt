package cn.privelix.dtkzs.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

object TodoFilter {
  /**
   * The widget id is the request code, so each widget keeps its own PendingIntent, whose extras
   * FLAG_UPDATE_CURRENT refreshes.
   */
  fun intent(context: Context, id: Int): PendingIntent =
    PendingIntent.getActivity(context, id, Intent(context, TodoFilterActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
