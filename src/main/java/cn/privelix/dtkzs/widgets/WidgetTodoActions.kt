package cn.privelix.dtkzs.widgets

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object WidgetTodoActions {
    /**
     * Preferences key holding the JSON array of queued commands.
     */
    private const val QUEUE = "todo_actions_v1"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(DesktopWidgetBridge.PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A missing value is read as an empty array.
     */
    private fun commands(context: Context): List<JSONObject> =
        (prefs(context).getString(QUEUE, "[]") ?: "[]").let(::JSONArray).objects()

    @Synchronized
    fun pending(context: Context, account: String): String = JSONArray(commands(context).filter {
        it.optString("account") == account
    }).toString()

    // Applies the queued commands of the snapshot's account to its todo items.
    private fun overlay(snapshot: JSONObject, commands: List<JSONObject>): JSONObject {
        val account = snapshot.optString("accountKey")
        var items = snapshot.optJSONObject("todo")?.optJSONArray("items").objects()
        commands.filter { it.optString("account") == account }.forEach { command ->
            val id = command.optString("itemId")
            // Commands apply in queue order: given [complete a, delete a], item a is first marked
            // completed and then removed.
            if (command.optString("operation") == "delete") {
                items = items.filter { it.optString("id") != id }
            } else {
                // Changes the item objects in place, inside the snapshot.
                items.filter { it.optString("id") == id }.forEach {
                    it.put("completed", command.optBoolean("completed"))
                }
            }
        }
        snapshot.optJSONObject("todo")?.put("items", JSONArray(items))
        return snapshot
    }

    @Synchronized
    fun sync(context: Context, snapshot: JSONObject) {
        // Receipts are the command ids already applied upstream; a missing array gives an empty
        // set.
        val acknowledged = snapshot.optJSONArray("todoActionReceipts")?.let {
            List(it.length(), it::optString).toSet()
        }.orEmpty()
        val account = snapshot.optString("accountKey")
        val planner = snapshot.optJSONObject("planner") ?: JSONObject().also { snapshot.put("planner", it) }
        // Keeps the scope chosen through setScope on each new snapshot, with "all" as the default.
        planner.put(
            "todoScope",
            prefs(context).getString("todo_scope_$account", "all"),
        )
        // Commands of other accounts, and commands not yet acknowledged, stay queued and stay
        // applied to the snapshot.
        val pending = commands(context).filterNot {
            it.optString("account") == snapshot.optString("accountKey") &&
                it.optString("commandId") in acknowledged
        }
        // commit writes synchronously, and check throws IllegalStateException if it fails. Queue
        // and snapshot go in one edit so they stay in step.
        check(
            prefs(context).edit()
                .putString(QUEUE, JSONArray(pending).toString())
                .putString(DesktopWidgetBridge.SNAPSHOT, overlay(snapshot, pending).toString())
                .commit(),
        )
    }

    @Synchronized
    fun apply(context: Context, account: String, itemId: String, operation: String, completed: Boolean): Boolean {
        val snapshot = DesktopWidgetBridge.read(context)
        // Only the account of the stored snapshot and the two known operations are accepted.
        if (
            account.isBlank() || account != snapshot.optString("accountKey") ||
            operation !in setOf("complete", "delete")
        ) return false
        // The item must exist in the stored snapshot.
        if (snapshot.optJSONObject("todo")?.optJSONArray("items").objects().none { it.optString("id") == itemId }) {
            return false
        }
        // The random commandId is what sync matches against the receipts.
        val pending = commands(context) + JSONObject()
            .put("commandId", UUID.randomUUID().toString())
            .put("account", account)
            .put("itemId", itemId)
            .put("operation", operation)
            .put("completed", completed)
        check(
            prefs(context).edit()
                .putString(QUEUE, JSONArray(pending).toString())
                .putString(DesktopWidgetBridge.SNAPSHOT, overlay(snapshot, pending).toString())
                .commit(),
        )
        return true
    }

    @Synchronized
    fun setScope(context: Context, account: String, scope: String): Boolean {
        val snapshot = DesktopWidgetBridge.read(context)
        if (
            account.isBlank() || account != snapshot.optString("accountKey") ||
            scope !in setOf("all", "throughToday", "today")
        ) return false
        val planner = snapshot.optJSONObject("planner") ?: JSONObject().also { snapshot.put("planner", it) }
        planner.put("todoScope", scope)
        // The per-account key is what sync reads back.
        check(
            prefs(context).edit()
                .putString("todo_scope_$account", scope)
                .putString(DesktopWidgetBridge.SNAPSHOT, snapshot.toString())
                .commit(),
        )
        return true
    }

    /**
     * Uses widgetId as the request code, so each widget has its own PendingIntent.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one.
     */
    fun scopeIntent(context: Context, widgetId: Int, account: String, scope: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            widgetId,
            Intent(context, WidgetTodoActionReceiver::class.java)
                .setAction("cn.privelix.dtkzs.WIDGET_SCOPE")
                .putExtra("account", account)
                .putExtra("scope", scope),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun template(context: Context, widgetId: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            widgetId,
            Intent(context, WidgetTodoActionReceiver::class.java).setAction("cn.privelix.dtkzs.WIDGET_TODO"),
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else 0,
        )
}
