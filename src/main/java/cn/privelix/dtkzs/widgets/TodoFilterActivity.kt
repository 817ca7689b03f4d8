package cn.privelix.dtkzs.widgets

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.os.Bundle

/**
 * The combined widget's choices, shown as a list dialog that closes the activity. Opened by
 * TodoFilter.intent it offers 今天 / 全部, the snapshot account's todo scope. Opened by
 * TodoSize.intent it offers the small or large window and, for a todo widget, whether the
 * timetable shows above the todos. Either way the widgets are redrawn with the choice.
 */
class TodoFilterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val sizing = intent.action == TodoSize.ACTION
        val large = TodoSize.large(this, id)
        val combined = TodoSize.combined(this, id)
        val todoWidget = id in AppWidgetManager.getInstance(this)
            .getAppWidgetIds(DesktopWidgetBridge.component(this, "todo"))
        val choices = when {
            !sizing -> listOf("今天", "全部")
            todoWidget -> listOf("小窗口", "大窗口", if (combined) "只看待办" else "显示课表")
            else -> listOf("小窗口", "大窗口")
        }
        AlertDialog.Builder(this)
            .setItems(choices.toTypedArray()) { _, which ->
                if (!sizing) {
                    WidgetTodoActions.setScope(
                        this,
                        DesktopWidgetBridge.read(this).optString("accountKey"),
                        if (which == 0) "today" else "all",
                    )
                } else if (which < 2) {
                    TodoSize.set(this, id, large = which == 1, combined = combined)
                } else {
                    TodoSize.set(this, id, large = large, combined = !combined)
                }
                DesktopWidgetRenderer.updateAll(this)
                finish()
            }
            .setOnCancelListener { finish() }
            .show()
    }
}
