// Stand-in for the Flutter embedding (a host program): the engine's messenger, through which an
// example or a test plays the Dart side. Handlers run on the calling thread; answers to the native
// side's calls arrive on the main thread, as the engine delivers them.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DartMessenger : BinaryMessenger {
    private val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()
    private val answers = ConcurrentHashMap<String, (MethodCall) -> Any?>()
    private val main = Handler(Looper.getMainLooper())

    /** Every call the native side sent, with its channel, in order. */
    val received: MutableList<Pair<String, MethodCall>> = CopyOnWriteArrayList()

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    override fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    override fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        received += channel to call
        val answer = answers[channel]
        main.post { if (answer == null) result?.notImplemented() else result?.success(answer(call)) }
    }

    /** The Dart side calls [method] on [channel]; a channel with no handler answers notImplemented. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** How the Dart side answers the native side's calls on [channel]. */
    fun answer(channel: String, answer: (MethodCall) -> Any?) {
        answers[channel] = answer
    }

    /** The Dart side listens to [channel]; the returned list fills with its events. */
    fun listen(channel: String, arguments: Any? = null): List<Any?> {
        val events = CopyOnWriteArrayList<Any?>()
        streamHandlers.getValue(channel).onListen(
            arguments,
            object : EventChannel.EventSink {
                override fun success(event: Any?) {
                    events += event
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    events += mapOf("error" to errorCode, "message" to errorMessage)
                }

                override fun endOfStream() = Unit
            },
        )
        return events
    }

    fun cancel(channel: String, arguments: Any? = null) = streamHandlers.getValue(channel).onCancel(arguments)

    /** One answer of the native side, which may arrive later from another thread's post. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
            private set
        @Volatile var value: Any? = null
            private set
        @Volatile var errorCode: String? = null
            private set
        @Volatile var errorMessage: String? = null
            private set
        @Volatile var notImplemented = false
            private set

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            done = true
        }

        override fun notImplemented() {
            notImplemented = true
            done = true
        }
    }
}
