// Stand-in for LiteAVSDK's TXCloudVideoView: a FrameLayout holding the TextureView that the
// TXVodPlayer stand-in's MediaPlayer renders into, sized to the video (fit or fill) and rotated.
package com.tencent.rtmp.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.tencent.rtmp.TXVodPlayer
import kotlin.math.max
import kotlin.math.min

class TXCloudVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), TextureView.SurfaceTextureListener {

    private val textureView = TextureView(context)
    internal var surface: Surface? = null
        private set
    internal var player: TXVodPlayer? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var renderMode = TXVodPlayer.RENDER_MODE_FULL_FILL_SCREEN
    private var rotationDegrees = 0

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        textureView.surfaceTextureListener = this
    }

    /** Nothing to do: the TextureView keeps its surface while the activity is paused. */
    fun onResume() {}

    fun onPause() {}

    /** Detaches the player and releases the surface. */
    fun onDestroy() {
        player?.setPlayerView(null)
        surface?.release()
        surface = null
    }

    internal fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    internal fun setRenderMode(mode: Int) {
        renderMode = mode
        requestLayout()
    }

    internal fun setRenderRotation(degrees: Int) {
        rotationDegrees = degrees
        textureView.rotation = degrees.toFloat()
        requestLayout()
    }

    internal fun showFrames(show: Boolean) {
        textureView.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val w = right - left
        val h = bottom - top
        if (videoWidth <= 0 || videoHeight <= 0 || w <= 0 || h <= 0) return
        val turned = rotationDegrees % 180 != 0
        val vw = (if (turned) videoHeight else videoWidth).toFloat()
        val vh = (if (turned) videoWidth else videoHeight).toFloat()
        // 1 = adjust resolution (whole video visible), 0 = fill the view (cropped by this layout).
        val scale = if (renderMode == TXVodPlayer.RENDER_MODE_ADJUST_RESOLUTION) min(w / vw, h / vh) else max(w / vw, h / vh)
        var tw = (vw * scale).toInt()
        var th = (vh * scale).toInt()
        if (turned) tw = th.also { th = tw }
        val l = (w - tw) / 2
        val t = (h - th) / 2
        textureView.layout(l, t, l + tw, t + th)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        player?.onSurfaceChanged(surface)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        player?.onSurfaceChanged(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
