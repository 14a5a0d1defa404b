/*
 * Holds, for one page of the video pager, its player, its playback state and the views that show
 * them, so code handling that page can reach them together.
 */
package com.rensafen.simplelife.preview.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.tencent.liteav.demo.superplayer.ui.view.PointSeekBar
import com.tencent.rtmp.TXVodPlayer

/**
 * The player and its views for one page of the video pager.
 */
class PlayerInfo {
    /**
     * Must be assigned before it is first read; an earlier read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vodPlayer: TXVodPlayer
    var playURL: String? = null
    // 页面位置
    var pos: Int = 0
    // 已收到首帧
    var isBegin: Boolean = false
    // 时长，毫秒
    var duration: Int = 0
    var playerView: View? = null
    var reStartView: View? = null
    var seekBar: PointSeekBar? = null
    var pauseView: ImageView? = null
    var currentView: TextView? = null
    var durationView: TextView? = null
}
