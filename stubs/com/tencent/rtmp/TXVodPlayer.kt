// Stand-in for LiteAVSDK's TXVodPlayer: plays through android.media.MediaPlayer into a
// TXCloudVideoView and reports the event codes the app reads (2013 prepared, 2004 begin, 2003 first
// frame, 2005 progress every 500 ms, 2006 end, negative on errors) on the main thread.
package com.tencent.rtmp

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.tencent.rtmp.ui.TXCloudVideoView

class TXVodPlayer(context: Context) {

    companion object {
        const val RENDER_MODE_FULL_FILL_SCREEN = 0
        const val RENDER_MODE_ADJUST_RESOLUTION = 1
        const val PLAY_EVT_RCV_FIRST_I_FRAME = 2003
        const val PLAY_EVT_PLAY_BEGIN = 2004
        const val PLAY_EVT_PLAY_PROGRESS = 2005
        const val PLAY_EVT_PLAY_END = 2006
        const val PLAY_EVT_VOD_PLAY_PREPARED = 2013
        /**
         * Every failure, whatever its cause, is fired as this single code, unlike LiteAVSDK, which
         * reports a distinct negative code per cause, such as a lost network connection.
         */
        private const val PLAY_ERR = -1
        private const val PROGRESS_INTERVAL_MS = 500L
    }

    private val appContext = context.applicationContext ?: context
    private val main = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var view: TXCloudVideoView? = null
    private var listener: ITXVodPlayListener? = null
    private var autoPlay = true
    private var prepared = false
    private var playing = false
    private var resumeWhenPrepared = false
    private var pendingSeekMs = -1
    private var firstFrameSent = false
    private var mute = false
    private var renderMode = RENDER_MODE_FULL_FILL_SCREEN
    private var renderRotation = 0

    val isPlaying: Boolean
        get() = playing

    private val progressTask = object : Runnable {
        override fun run() {
            val mp = mediaPlayer ?: return
            if (!playing) return
            if (!firstFrameSent && mp.currentPosition > 0) sendFirstFrame()
            sendProgress(mp.currentPosition)
            main.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    fun setVodListener(listener: ITXVodPlayListener?) {
        this.listener = listener
    }

    /** The stand-in streams through MediaPlayer, which keeps no cache to configure. */
    fun setConfig(config: TXVodPlayConfig) {
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setRenderMode(mode: Int) {
        renderMode = mode
        view?.setRenderMode(mode)
    }

    fun setRenderRotation(rotation: Int) {
        renderRotation = rotation
        view?.setRenderRotation(rotation)
    }

    fun setPlayerView(playerView: TXCloudVideoView?) {
        if (view === playerView) return
        view?.let { if (it.player === this) it.player = null }
        view = playerView
        playerView?.player = this
        playerView?.setRenderMode(renderMode)
        playerView?.setRenderRotation(renderRotation)
        onSurfaceChanged(playerView?.surface)
    }

    internal fun onSurfaceChanged(surface: Surface?) {
        try {
            mediaPlayer?.setSurface(surface)
        } catch (e: IllegalStateException) {
        }
    }

    /** Loads [playUrl]; playback starts once prepared if auto-play is on or resume() was called. */
    fun startPlay(playUrl: String?): Int {
        stopPlay(false)
        if (playUrl.isNullOrEmpty()) return -1
        val mp = MediaPlayer()
        mediaPlayer = mp
        firstFrameSent = false
        mp.setOnPreparedListener { onPrepared(it) }
        mp.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) sendFirstFrame()
            false
        }
        mp.setOnVideoSizeChangedListener { _, w, h -> view?.setVideoSize(w, h) }
        mp.setOnCompletionListener {
            playing = false
            main.removeCallbacks(progressTask)
            sendProgress(it.duration)
            fire(PLAY_EVT_PLAY_END)
        }
        mp.setOnErrorListener { _, _, _ ->
            stopPlay(false)
            fire(PLAY_ERR)
            true
        }
        try {
            mp.setDataSource(appContext, Uri.parse(playUrl))
            mp.setSurface(view?.surface)
            applyVolume()
            mp.prepareAsync()
        } catch (e: Exception) {
            stopPlay(false)
            // The listener is usually set after startPlay returns, so the error is posted.
            main.post { fire(PLAY_ERR) }
            return -1
        }
        return 0
    }

    fun stopPlay(clearLastFrame: Boolean): Int {
        main.removeCallbacks(progressTask)
        mediaPlayer?.let {
            mediaPlayer = null
            try {
                it.release()
            } catch (e: Exception) {
            }
        }
        prepared = false
        playing = false
        resumeWhenPrepared = false
        pendingSeekMs = -1
        if (clearLastFrame) view?.showFrames(false)
        return 0
    }

    fun pause() {
        resumeWhenPrepared = false
        val mp = mediaPlayer ?: return
        if (playing) {
            mp.pause()
            playing = false
            main.removeCallbacks(progressTask)
        }
    }

    fun resume() {
        mediaPlayer ?: return
        if (!prepared) {
            resumeWhenPrepared = true
        } else if (!playing) {
            startPlayback()
        }
    }

    /** Seeks to [seconds] from the start. */
    fun seek(seconds: Int) {
        val ms = seconds * 1000
        val mp = mediaPlayer ?: return
        if (prepared) mp.seekTo(ms) else pendingSeekMs = ms
    }

    fun setMute(mute: Boolean) {
        this.mute = mute
        applyVolume()
    }

    private fun applyVolume() {
        val volume = if (mute) 0f else 1f
        try {
            mediaPlayer?.setVolume(volume, volume)
        } catch (e: IllegalStateException) {
        }
    }

    private fun onPrepared(mp: MediaPlayer) {
        if (mp !== mediaPlayer) return
        prepared = true
        if (pendingSeekMs >= 0) mp.seekTo(pendingSeekMs)
        pendingSeekMs = -1
        fire(PLAY_EVT_VOD_PLAY_PREPARED)
        if ((autoPlay || resumeWhenPrepared) && mediaPlayer === mp && !playing) startPlayback()
    }

    private fun startPlayback() {
        val mp = mediaPlayer ?: return
        resumeWhenPrepared = false
        mp.start()
        playing = true
        fire(PLAY_EVT_PLAY_BEGIN)
        // Without a surface nothing renders, so the first decoded frame is reported at once.
        if (view?.surface == null) sendFirstFrame()
        main.removeCallbacks(progressTask)
        main.post(progressTask)
    }

    private fun sendFirstFrame() {
        if (firstFrameSent) return
        firstFrameSent = true
        view?.showFrames(true)
        fire(PLAY_EVT_RCV_FIRST_I_FRAME)
    }

    private fun sendProgress(positionMs: Int) {
        val mp = mediaPlayer ?: return
        val duration = mp.duration.coerceAtLeast(0)
        val position = positionMs.coerceIn(0, if (duration > 0) duration else Int.MAX_VALUE)
        fire(PLAY_EVT_PLAY_PROGRESS, Bundle().apply {
            putInt("EVT_PLAY_PROGRESS_MS", position)
            putInt("EVT_PLAY_DURATION_MS", duration)
        })
    }

    private fun fire(event: Int, bundle: Bundle = Bundle()) {
        listener?.onPlayEvent(this, event, bundle)
    }
}
