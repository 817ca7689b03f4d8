/*
 * Hosts the Flutter UI and links it to the native parts by attaching the widget, message and
 * roster bridges, the sheet detector channels, the preview view factory and the WeChat channel to
 * the engine's one messenger. Shared spreadsheets reach RosterShares from the launch intent and
 * from every later intent. Resume and pause are passed to the message bridge. Engine cleanup
 * detaches that bridge and disposes the detector. Detector calls that finish later, such as
 * capture, zoom and recognition, send their reply through a main-looper handler.
 */
package cn.privelix.dtkzs

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import cn.privelix.dtkzs.messaging.ClassroomMessageBridge
import cn.privelix.dtkzs.sheetdetector.SheetDetectorManager
import cn.privelix.dtkzs.widgets.DesktopWidgetBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * The app's start: hosts the Flutter UI and joins the native parts to it over their channels.
 */
class MainActivity : FlutterActivity() {
    private val widgets = DesktopWidgetBridge(this)
    private val messages = ClassroomMessageBridge(this)
    private val rosters = RosterShares(this)
    /**
     * Callbacks and the recognition worker post their MethodChannel replies through this handler
     * so each Result is answered on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A spreadsheet shared while the app was closed arrives as the launch intent.
        receiveRoster(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        widgets.attach(messenger)
        messages.attach(messenger)
        rosters.attach(messenger)
        attachSheetDetector(messenger)
        // Flutter builds the camera preview widget by this view type id, so the string must match
        // the Dart side's.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "cn.privelix.dtkzs/sheet_detector_preview",
            SheetDetectorViewFactory(this),
        )
        MethodChannel(messenger, "cn.privelix.dtkzs/wechat").setMethodCallHandler { call, result ->
            when (call.method) {
                "isInstalled" -> result.success(WeChatManager.isInstalled(this))
                // The code is the success value, a cancel answers null, and failures carry their
                // error code.
                "getAuthCode" -> WeChatManager.getAuthCode(
                    this,
                    onError = { code -> result.error(code ?: "WECHAT_FAILED", null, null) },
                    cb = { code -> result.success(code) },
                )
                else -> result.notImplemented()
            }
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Both are released before the superclass tears the engine down.
        messages.detach()
        SheetDetectorManager.dispose()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The bridges read their actions from the activity's current intent.
        setIntent(intent)
        widgets.onNewIntent(intent)
        messages.onNewIntent(intent)
        receiveRoster(intent)
    }

    override fun onResume() {
        super.onResume()
        // The bridge is told whether the activity is in the foreground: true here and false in
        // onPause.
        messages.resumed(true)
    }

    override fun onPause() {
        messages.resumed(false)
        super.onPause()
    }

    /** Hands a shared spreadsheet (ACTION_SEND's stream or ACTION_VIEW's data) to RosterShares. */
    private fun receiveRoster(intent: Intent?) {
        if (intent == null) return
        val uri = when (intent.action) {
            // From API 33 the typed getParcelableExtra is used, and older versions fall back to
            // the deprecated untyped call.
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }
            Intent.ACTION_VIEW -> intent.data
            else -> null
        } ?: return
        rosters.receive(intent, uri)
    }

    /**
     * Maps the sheet detector's calls onto SheetDetectorManager. Recognition reads and warps whole
     * photos, so it runs on a worker thread and replies on the main thread.
     */
    private fun attachSheetDetector(messenger: BinaryMessenger) {
        MethodChannel(messenger, "cn.privelix.dtkzs/sheet_detector").setMethodCallHandler { call, result ->
            val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
            when (call.method) {
                "init" -> result.success(SheetDetectorManager.init(this, arguments))
                "processFrame" -> result.success(SheetDetectorManager.processFrame(arguments))
                "captureStill" -> SheetDetectorManager.captureStill { bytes ->
                    main.post { result.success(bytes) }
                }
                "setAnalysisEnabled" -> {
                    // A missing "enabled" argument counts as true, which turns analysis on.
                    SheetDetectorManager.setAnalysisEnabled(call.argument<Boolean>("enabled") ?: true)
                    result.success(null)
                }
                "getCameraZoomState" -> result.success(SheetDetectorManager.getCameraZoomState())
                "setCameraZoomRatio" -> setZoom(call, result)
                "recognizeSheet" -> recognize(result) { SheetDetectorManager.recognizeSheet(arguments) }
                "recognizeTemplate" -> recognize(result) { SheetDetectorManager.recognizeTemplate(arguments) }
                "dispose" -> {
                    SheetDetectorManager.dispose()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // The detector gets the sink when Dart starts listening and null when it cancels, so it
        // only emits events while someone is listening.
        EventChannel(messenger, "cn.privelix.dtkzs/sheet_detector_events").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) =
                    SheetDetectorManager.setEventSink(events)

                override fun onCancel(arguments: Any?) = SheetDetectorManager.setEventSink(null)
            },
        )
    }

    private fun setZoom(call: MethodCall, result: MethodChannel.Result) {
        // Any Number is accepted, so an integer 2 from Dart becomes 2.0.
        val zoom = call.argument<Number>("zoom")?.toDouble()
        if (zoom == null) {
            // A missing ratio is refused here and SheetDetectorManager is never called.
            result.error("invalid_zoom", "Missing zoom ratio", null)
            return
        }
        // The manager reports a Result, and folding it on the main thread turns a failure into
        // "zoom_failed" carrying the exception's message.
        SheetDetectorManager.setCameraZoomRatio(zoom) { outcome ->
            main.post {
                outcome.fold(
                    onSuccess = { result.success(it) },
                    onFailure = { result.error("zoom_failed", it.message, null) },
                )
            }
        }
    }

    private fun recognize(result: MethodChannel.Result, work: () -> Map<String, Any?>) {
        recognition.execute {
            // runCatching catches any exception from the work, so a failed recognition still
            // replies, as "recognition_failed", and the worker thread goes on to the next task.
            val outcome = runCatching(work)
            main.post {
                outcome.fold(
                    onSuccess = { result.success(it) },
                    onFailure = { result.error("recognition_failed", it.message, null) },
                )
            }
        }
    }

    /**
     * The executor lives in the companion object, so every MainActivity instance shares it. Two
     * recognizeSheet calls sent back to back run one after the other, and the second starts only
     * after the first's work has finished.
     */
    companion object {
        /** One worker, so recognitions run one at a time in arrival order. */
        private val recognition = Executors.newSingleThreadExecutor()
    }
}
