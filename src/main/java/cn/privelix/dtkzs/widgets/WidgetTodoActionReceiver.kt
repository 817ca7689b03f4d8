package cn.privelix.dtkzs.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.privelix.dtkzs.MainActivity

/**
 * Taps in the planner todo list and on its scope button. A list row's fill-in carries account,
 * itemId and operation: complete and delete are queued through WidgetTodoActions and shown at
 * once, while open brings the app up on its todos. The scope button carries the scope to switch
 * to. Rejected commands change nothing and draw nothing.
 */
class WidgetTodoActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val account = intent.getStringExtra("account").orEmpty()
        val changed = when (intent.action) {
            "cn.privelix.dtkzs.WIDGET_SCOPE" ->
                WidgetTodoActions.setScope(context, account, intent.getStringExtra("scope").orEmpty())

            "cn.privelix.dtkzs.WIDGET_TODO" -> if (intent.getStringExtra("operation") == "open") {
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .setAction("cn.privelix.dtkzs.OPEN_DESKTOP_WIDGET.todo")
                        .putExtra(DesktopWidgetBridge.EXTRA_KIND, "todo")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
                false
            } else {
                WidgetTodoActions.apply(
                    context,
                    account,
                    intent.getStringExtra("itemId").orEmpty(),
                    intent.getStringExtra("operation").orEmpty(),
                    intent.getBooleanExtra("completed", true),
                )
            }

            else -> false
        }
        if (changed) DesktopWidgetRenderer.updateAll(context)
    }
}
