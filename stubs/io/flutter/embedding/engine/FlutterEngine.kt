// Stand-in for the Flutter embedding (a host program): the engine of one FlutterActivity, with
// its messenger and its platform views, which it lays into [host].
package io.flutter.embedding.engine

import android.content.Context
import android.view.ViewGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context, host: ViewGroup) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context, host)
}
