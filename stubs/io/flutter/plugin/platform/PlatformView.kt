// Stand-in for the Flutter embedding (a host program): a native view shown inside the Dart UI.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?

    fun dispose()
}
