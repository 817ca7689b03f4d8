/*
 * Shows a live camera preview fitted to the camera's aspect ratio, centred over a full-size,
 * low-resolution and blurred copy of that preview. The leftover space is filled by the copy
 * instead of empty bars. A stream-state observer and the attach, detach and visibility callbacks
 * start or stop a repeating task. While streaming, that task samples the preview's TextureView
 * every 700 ms. updateCameraAspectRatio stores the frame ratio that onMeasure and onLayout pass to
 * cameraBounds. dispose must be called to stop the loop and drop the observer.
 */
package cn.privelix.dtkzs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import kotlin.math.roundToInt

class SheetCameraPreviewLayout(
    context: Context,
    lifecycleOwner: LifecycleOwner,
) : FrameLayout(context) {
    private val previewView = PreviewView(context)
    /**
     * This view fills the whole layout behind the preview. The blur is applied only on API 31+;
     * older devices show the tiny frame unblurred, scaled up by CENTER_CROP.
     */
    private val backdrop = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setRenderEffect(
                RenderEffect.createBlurEffect(24f, 24f, Shader.TileMode.CLAMP),
            )
        }
    }
    private var streaming = false
    private var disposed = false
    /**
     * Width-to-height ratio of camera frames in display orientation; it stays null until
     * updateCameraAspectRatio receives valid sizes.
     */
    private var cameraAspectRatio: Double? = null

    /**
     * Every stream state change reschedules, so the loop runs only while the preview is actually
     * streaming.
     */
    private val streamObserver = Observer<PreviewView.StreamState> { state ->
        streaming = state == PreviewView.StreamState.STREAMING
        scheduleBackdrop()
    }

    /**
     * The loop reposts itself after each run. Once canRefreshBackdrop is false it returns without
     * reposting, and only scheduleBackdrop can start it again.
     */
    private val refreshBackdrop = object : Runnable {
        override fun run() {
            if (!canRefreshBackdrop()) return
            // Only a TextureView-backed preview can be sampled. If none is found, the backdrop
            // keeps its last image but the loop still reposts.
            findTextureView(previewView)?.let { textureView ->
                if (textureView.isAvailable) {
                    val portrait = previewView.height >= previewView.width
                    val source = runCatching {
                        // Small samples are enough for a heavily blurred background.
                        textureView.getBitmap(
                            if (portrait) 72 else 96,
                            if (portrait) 96 else 72,
                        )
                    }.getOrNull()
                    if (source != null) {
                        // The sample is scaled down again to 18x24, or 24x18 in landscape, so the
                        // backdrop holds only a tiny bitmap.
                        val output = Bitmap.createScaledBitmap(
                            source,
                            if (portrait) 18 else 24,
                            if (portrait) 24 else 18,
                            true,
                        )
                        // createScaledBitmap can return the source itself, which must not be
                        // recycled while it is displayed.
                        if (source !== output) source.recycle()
                        backdrop.setImageBitmap(output)
                    }
                }
            }
            postDelayed(this, BACKDROP_INTERVAL_MS)
        }
    }

    init {
        setBackgroundColor(Color.rgb(208, 217, 225))
        addView(backdrop, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(previewView)
        // The observation is tied to lifecycleOwner and is also removed explicitly in dispose.
        previewView.previewStreamState.observe(lifecycleOwner, streamObserver)
    }

    fun getPreviewView(): PreviewView = previewView

    /**
     * Spec sizes are used whatever the mode. The backdrop gets the full area and the preview only
     * its aspect-fitted rectangle.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        backdrop.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        val bounds = cameraBounds(width, height, cameraAspectRatio)
        previewView.measure(
            MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        backdrop.layout(0, 0, width, height)
        val bounds = cameraBounds(width, height, cameraAspectRatio)
        previewView.layout(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scheduleBackdrop()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(refreshBackdrop)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        scheduleBackdrop()
    }

    /**
     * The disposed flag keeps canRefreshBackdrop false, so later attach or visibility events
     * cannot restart the loop.
     */
    fun dispose() {
        disposed = true
        removeCallbacks(refreshBackdrop)
        previewView.previewStreamState.removeObserver(streamObserver)
        backdrop.setImageDrawable(null)
    }

    /**
     * For example, 1440x1080 at 90 degrees becomes 1080x1440 for display, giving a ratio of 0.75.
     */
    fun updateCameraAspectRatio(width: Int, height: Int, rotationDegrees: Int) {
        if (width <= 0 || height <= 0) return
        val displayWidth = if (rotationDegrees % 180 == 0) width else height
        val displayHeight = if (rotationDegrees % 180 == 0) height else width
        val ratio = displayWidth.toDouble() / displayHeight.toDouble()
        // A change under 0.0001 skips requestLayout, so repeated reports of the same frame size
        // cause no relayout.
        if (cameraAspectRatio != null && kotlin.math.abs(cameraAspectRatio!! - ratio) < 0.0001) {
            return
        }
        cameraAspectRatio = ratio
        requestLayout()
    }

    private fun canRefreshBackdrop(): Boolean =
        !disposed && streaming && isAttachedToWindow && windowVisibility == VISIBLE

    /**
     * Removing first leaves at most one pending run, so repeated triggers cannot stack parallel
     * loops.
     */
    private fun scheduleBackdrop() {
        removeCallbacks(refreshBackdrop)
        if (canRefreshBackdrop()) post(refreshBackdrop)
    }

    /**
     * A depth-first search returns the first TextureView found in child order, or null.
     */
    private fun findTextureView(view: View): TextureView? {
        if (view is TextureView) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                findTextureView(view.getChildAt(index))?.let { return it }
            }
        }
        return null
    }

    companion object {
        private const val BACKDROP_INTERVAL_MS = 700L

        internal fun cameraBounds(
            width: Int,
            height: Int,
            cameraAspectRatio: Double? = null,
        ): Rect {
            // Zero or negative space yields an empty rect.
            if (width <= 0 || height <= 0) return Rect()
            // Use the camera frame ratio when known; otherwise fall back to 4:3 in the
            // orientation of the available space.
            val targetRatio = cameraAspectRatio
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?: if (width > height) 4.0 / 3.0 else 3.0 / 4.0
            // Portrait 1080x1920 with no ratio uses 0.75: width min(1080, 1440)=1080, height 1440,
            // top 240, giving Rect(0,240,1080,1680). Landscape 1920x1080 gives width 1440, left
            // 240.
            val boundedWidth = minOf(width.toDouble(), height * targetRatio).roundToInt()
            // The height is clamped so rounding cannot exceed the available height.
            val boundedHeight = (boundedWidth / targetRatio).roundToInt().coerceAtMost(height)
            val left = (width - boundedWidth) / 2
            val top = (height - boundedHeight) / 2
            return Rect(left, top, left + boundedWidth, top + boundedHeight)
        }
    }
}
