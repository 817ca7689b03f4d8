// Stand-in for the Flutter embedding (a host program): the messenger between the native side and
// the Dart side. Messages travel as plain objects instead of encoded bytes.
package io.flutter.plugin.common

/** Where method and event channels register their handlers and send their calls. */
interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?)

    /** A call from the native side to the Dart side; [result] gets the Dart side's answer. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result?)
}
