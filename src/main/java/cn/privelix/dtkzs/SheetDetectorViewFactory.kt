/*
 * Builds a new SheetDetectorPlatformView for each Flutter platform-view request, passing every
 * view the lifecycle owner the factory was created with.
 */
package cn.privelix.dtkzs

import android.content.Context

import androidx.lifecycle.LifecycleOwner

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 注册实时检测 PlatformView 的工厂。
 */
class SheetDetectorViewFactory(
    private val lifecycleOwner: LifecycleOwner,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * The viewId and the args decoded by StandardMessageCodec are not used, so every view starts
     * the same way.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return SheetDetectorPlatformView(context, lifecycleOwner)
    }
}
