// Stand-in for the Flutter embedding (a host program): keeps the registered view factories and
// the platform views the Dart side creates, laid full size into the activity's content.
package io.flutter.plugin.platform

import android.content.Context
import android.view.ViewGroup

class PlatformViewsController(private val context: Context, private val host: ViewGroup) {
    private val factories = HashMap<String, PlatformViewFactory>()
    private val views = HashMap<Int, PlatformView>()

    val registry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
            factories.putIfAbsent(viewTypeId, factory) == null
    }

    /** The Dart side shows a view of [viewType]. */
    fun createView(viewType: String, viewId: Int, args: Any?): PlatformView {
        val view = factories.getValue(viewType).create(context, viewId, args)
        views[viewId] = view
        host.addView(view.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    /** The Dart side stops showing the view [viewId]. */
    fun disposeView(viewId: Int) {
        val view = views.remove(viewId) ?: return
        host.removeView(view.getView())
        view.dispose()
    }

    /** The engine goes away with its activity: every view still shown is disposed. */
    fun destroy() = views.keys.toList().forEach(::disposeView)
}
