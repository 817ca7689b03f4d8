/*
 * Queues spreadsheet files shared by intents and hands them to Flutter one at a time over the
 * "dtkzs/shared_roster" method channel. receive filters by content scheme and MIME type, appends
 * to a FIFO queue and sends "available" if a channel is attached. Entries received before attach
 * stay queued until Dart asks for them. Dart then calls "takeNext", which pops one entry and reads
 * it on a worker thread. The reply is a name-and-bytes map, null for an empty queue, or a
 * ROSTER_READ error.
 */
package cn.privelix.dtkzs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.ArrayDeque

class RosterShares(private val activity: Activity) {
    private val excel =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    /**
     * Byte cap of 10,485,760: a file of exactly this size is read, one byte more is rejected.
     */
    private val limit = 10 * 1024 * 1024
    private val pending = ArrayDeque<Incoming>()
    private var channel: MethodChannel? = null

    private data class Incoming(val uri: Uri, val mime: String?)

    fun attach(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "dtkzs/shared_roster").apply {
            setMethodCallHandler { call, result ->
                if (call.method != "takeNext") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                val incoming = pending.poll()
                if (incoming == null) result.success(null) else read(incoming, result)
            }
        }
    }

    fun receive(intent: Intent, uri: Uri): Boolean {
        if (uri.scheme != "content") return false
        // The type declared by the intent wins, and the resolver is asked only when it is absent.
        // A failing lookup yields null, which the check below rejects.
        val mime = intent.type ?: runCatching { activity.contentResolver.getType(uri) }.getOrNull()
        if (mime !in listOf(excel, "application/vnd.ms-excel", "application/octet-stream")) return false
        // Returning true means the URI was queued; false means nothing was stored.
        pending += Incoming(uri, mime)
        channel?.invokeMethod("available", null)
        return true
    }

    private fun read(incoming: Incoming, result: MethodChannel.Result) {
        Thread {
            try {
                val uri = incoming.uri
                val resolver = activity.contentResolver
                val name = runCatching {
                    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                }.getOrNull() ?: uri.lastPathSegment.orEmpty()
                val trustedMime = incoming.mime == excel ||
                    runCatching { resolver.getType(uri) }.getOrNull() == excel
                // A name ending in .xlsx is accepted. Otherwise either MIME source must report
                // xlsx and the name must not end in .xls. For example, a nameless "1234" with the
                // xlsx type passes, but "list.xls" never does.
                val supported = name.endsWith(".xlsx", true) ||
                    (trustedMime && !name.endsWith(".xls", true))
                if (!supported) throw IllegalArgumentException("学生名单仅支持 .xlsx，请将表格另存为 .xlsx 后重新分享。")
                val bytes = resolver.openInputStream(uri)?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The size is checked before writing, so the buffer never grows past
                        // limit.
                        if (output.size() + read > limit) {
                            throw IllegalArgumentException("请选择不超过 10 MB 的 Excel 文件。")
                        }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                } ?: throw IllegalStateException("无法读取文件，请重新分享。")
                if (bytes.isEmpty()) throw IllegalArgumentException("表格文件为空。")
                // Any name without .xlsx is replaced by a fixed default, so Dart always receives
                // an .xlsx name.
                val fileName = if (name.endsWith(".xlsx", true)) name else "共享名单.xlsx"
                // The reply goes through the UI thread because Flutter results must be sent on the
                // platform thread.
                activity.runOnUiThread {
                    result.success(mapOf("name" to fileName, "bytes" to bytes))
                }
            } catch (e: Exception) {
                // Only IllegalArgumentException messages reach the user. Every other exception,
                // including the IllegalStateException for a null stream, gets the generic message.
                val message = if (e is IllegalArgumentException) e.message else "无法读取表格，请重新分享文件。"
                activity.runOnUiThread { result.error("ROSTER_READ", message, null) }
            }
        }.start()
    }
}
