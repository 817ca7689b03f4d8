// Stand-in for the Flutter embedding (a host program): an Activity that hosts one engine. It is a
// LifecycleOwner whose state follows the activity, configures the engine when created and cleans
// it up when destroyed. Its content is the container that platform views are laid into.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        val host = FrameLayout(this)
        setContentView(host)
        flutterEngine = FlutterEngine(this, host).also(::configureFlutterEngine)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        flutterEngine?.let {
            it.platformViewsController.destroy()
            cleanUpFlutterEngine(it)
        }
        flutterEngine = null
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) = Unit

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) = Unit
}
