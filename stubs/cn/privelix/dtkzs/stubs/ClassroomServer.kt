// Stand-in for the classroom servers the messaging code polls, which aren't here: a class device
// (GET <endpoint>/api/state) and the cloud relay (POST <baseUrl>/classroom/relay/<deviceId>), both
// served on 127.0.0.1 from the student messages it was given.
package cn.privelix.dtkzs.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

import org.json.JSONArray
import org.json.JSONObject

/**
 * One class device [deviceId] of class [classId], reached directly with [token] or through the relay
 * with [relayToken]. It answers its state with [messages] as they stand at each request, so [add]
 * lets a caller post new student messages while it runs. Port 0 picks a free port.
 */
class ClassroomServer(
    port: Int,
    private val classId: String,
    private val deviceId: String,
    private val token: String,
    private val relayToken: String,
    private val messages: JSONArray = JSONArray(),
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The port it listens on. */
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use(::handle) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Adds one student message, as the class device holds it, to the next answers. */
    fun add(message: JSONObject) {
        synchronized(messages) { messages.put(message) }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (!path.startsWith("/classroom/relay/")) {
            val (status, body) = device(
                method = exchange.requestMethod,
                path = path,
                token = bearer,
                classId = exchange.requestHeaders.getFirst("X-Class-Id"),
            )
            return reply(exchange, status, body)
        }
        if (exchange.requestMethod != "POST") return reply(exchange, 405, "{}")
        if (bearer != relayToken) return reply(exchange, 401, "{}")
        // The relay hands the envelope on to the device it names and wraps the device's answer.
        if (path.removePrefix("/classroom/relay/") != deviceId) {
            return reply(exchange, 200, JSONObject().put("code", "404").toString())
        }
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val (status, body) = device(
            method = request.optString("method"),
            path = request.optString("path"),
            token = request.optString("token"),
            classId = request.optString("classId"),
        )
        val data = JSONObject().put("status", status).put("body", body)
        reply(exchange, 200, JSONObject().put("code", "0").put("data", data).toString())
    }

    /** The class device's own answer: its state for a GET of /api/state with its token and class. */
    private fun device(method: String, path: String, token: String?, classId: String?): Pair<Int, String> =
        when {
            path != "/api/state" -> 404 to "{}"
            method != "GET" -> 405 to "{}"
            token != this.token || classId != this.classId -> 401 to "{}"
            else -> synchronized(messages) {
                200 to JSONObject()
                    .put("classId", this.classId)
                    .put("deviceId", deviceId)
                    .put("studentMessages", messages)
                    .toString()
            }
        }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/**
 * Starts a [ClassroomServer] until the process ends:
 * `port classId deviceId token relayToken [messages.json]`, the file holding a JSON array of the
 * student messages.
 */
fun main(args: Array<String>) {
    val messages = args.getOrNull(5)?.let { JSONArray(File(it).readText()) } ?: JSONArray()
    val server = ClassroomServer(args[0].toInt(), args[1], args[2], args[3], args[4], messages).start()
    println("classroom server on 127.0.0.1:${server.port}")
}
