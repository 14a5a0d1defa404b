/*
 * Builds one full-screen page per content item for a ViewPager and gives each page its own video
 * player. When the pager asks for a page, instantiateItem creates a PlayerInfo and a player
 * through instantiatePlayerInfo, inflates the layout and wires the follow, like, comment, more,
 * share and playback controls. Each PlayerInfo is kept in playerInfoList, keyed by position and by
 * player. destroyItem and onDestroy stop those players and drop them from the list. The player set
 * through setPlayer is treated as the current one: only its events resume playback after
 * preparing, move the progress bar and answer to seek-bar drags.
 */
package com.rensafen.simplelife.preview.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.sunfusheng.GlideImageView
import com.tencent.liteav.basic.log.TXCLog
import com.tencent.liteav.demo.superplayer.ui.view.PointSeekBar
import com.tencent.qcloud.ugckit.utils.LogReport
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXLog
import com.tencent.rtmp.TXVodPlayConfig
import com.tencent.rtmp.TXVodPlayer
import com.tencent.rtmp.ui.TXCloudVideoView
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.home.event.CommentEvent
import com.rensafen.simplelife.home.event.FavouriteEvent
import com.rensafen.simplelife.home.event.FollowAuth
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.home.widget.CommentPopup
import com.rensafen.simplelife.home.widget.FollowDialog
import com.rensafen.simplelife.home.widget.MoreDialog
import com.rensafen.simplelife.home.widget.SharePictureView
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.Comment
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.preview.model.PlayerInfo
import com.rensafen.simplelife.preview.widget.CommentListPopup
import com.rensafen.simplelife.publisher.PublisherActivity
import com.rensafen.simplelife.report.ReportActivity
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.DeviceUtils
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup
import com.zwlee.xpopup.core.BasePopupView

import org.greenrobot.eventbus.EventBus

/**
 * The Context is used for inflating, Glide, players and popups; several click paths cast it to
 * Activity, so it must be an Activity.
 */
class VideoPagerAdapter(context: Context) : PagerAdapter() {

    val context: Context = context

    val TAG: String = "VideoPagerAdapter"

    /**
     * Content backing every page; a page position is an index into this list, and setData only
     * ever appends to it.
     */
    private val publicContentsList: MutableList<PublicContents> = mutableListOf()
    /**
     * One entry per live page player; it can hold more than one entry for a position until
     * destroyPlayerInfo removes them all.
     */
    private val playerInfoList: MutableList<PlayerInfo> = mutableListOf()

    /**
     * The current player, set from outside through setPlayer. Listener code compares each event's
     * player to it by identity, so progress, prepare-resume and seek only act on this player.
     */
    var mTXVodPlayer: TXVodPlayer? = null

    fun setPlayer(player: TXVodPlayer?) {
        mTXVodPlayer = player
    }

    fun getPlayer(): TXVodPlayer? {
        return mTXVodPlayer
    }

    /**
     * Appends rather than replaces, so calling it twice with the same items shows them twice;
     * notifyDataSetChanged makes the pager re-read getCount.
     */
    fun setData(list: java.util.ArrayList<PublicContents>) {
        publicContentsList.addAll(list)

        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return publicContentsList.size
    }

    /**
     * instantiateItem returns the page view itself as the key object, so identity comparison is
     * enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Always creates a new PlayerInfo and player for the position first, even for picture pages
     * where playback is never started, then builds the page view and adds it to the container.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        TXCLog.i(TAG, "MyPagerAdapter instantiateItem, position = $position")
        val playerInfo: PlayerInfo = instantiatePlayerInfo(position)
        val publicContents = publicContentsList[position]

        // Inflated with a null parent so the view has no layout params yet; container.addView at
        // the end attaches it.
        var itemView: View =
            LayoutInflater.from(context).inflate(R.layout.view_player_content, null)
        // The page view's id equals its position, so a page can be located in the pager by
        // position.
        itemView.id = position

        if (publicContents == null) {
            container.addView(itemView)
            return itemView
        } else {
            // Sets the spacer view's height to the status bar height so the header sits below the
            // status bar.
            val statusBarView: View = itemView.findViewById(R.id.status_bar_view)
            val layoutParams: ViewGroup.LayoutParams = statusBarView.layoutParams
            layoutParams.height = DeviceUtils.getStatusBarHeight()
            statusBarView.layoutParams = layoutParams

            var avatarView: GlideImageView = itemView.findViewById(R.id.avatarView)
            var nameView: TextView = itemView.findViewById(R.id.nameView)
            nameView.text = publicContents.createdByName
            var timeView: TextView = itemView.findViewById(R.id.timeView)
            timeView.text = publicContents.createdOn
            var followView: TextView = itemView.findViewById(R.id.followView)
            var likeLayout: LinearLayout = itemView.findViewById(R.id.favoriteLayout)
            var commentLayout: LinearLayout = itemView.findViewById(R.id.comment_layout)
            var commentView: TextView = itemView.findViewById(R.id.share_text)
            var moreView: AppCompatImageView = itemView.findViewById(R.id.moreView)
            var shareView: AppCompatImageView = itemView.findViewById(R.id.shareView)

            var restartLayout: LinearLayout = itemView.findViewById(R.id.restart_layout)
            var progressBar: PointSeekBar = itemView.findViewById(R.id.seekBar)
            var surfaceView: TXCloudVideoView = itemView.findViewById(R.id.player_cloud_view)
            var playerPause: AppCompatImageView = itemView.findViewById(R.id.iv_pause)
            var currentTime: TextView = itemView.findViewById(R.id.tv_current)
            var totalTime: TextView = itemView.findViewById(R.id.tv_duration)
            var videoCoverView: ImageView = itemView.findViewById(R.id.player_iv_cover)
            // Only contentType "1" falls through to the full page with social controls and the
            // player. Every other value takes the else branch, which shows the media and returns
            // early with all social controls hidden.
            if (publicContents.contentType == "1") {
                Glide.with(context)
                    .load(publicContents.coverUrl)
                    .into(videoCoverView)
            } else {
                // A PIC item hides all playback controls and never calls startPlay, so its player
                // stays idle. The mediaUrl image loaded below is the only content shown.
                if (publicContents.type == "PIC") {
                    restartLayout.visibility = View.GONE
                    progressBar.visibility = View.GONE
                    surfaceView.visibility = View.GONE
                    playerPause.visibility = View.GONE
                    currentTime.visibility = View.GONE
                    totalTime.visibility = View.GONE
                } else {
                    restartLayout.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE
                    surfaceView.visibility = View.VISIBLE
                    playerPause.visibility = View.VISIBLE
                    currentTime.visibility = View.VISIBLE
                    totalTime.visibility = View.VISIBLE

                    //player
                    restartLayout.visibility = View.GONE
                    // Same wiring as the full page further down. The restart button appears after
                    // the ended event and resumes this page's own player, not mTXVodPlayer.
                    restartLayout.setOnClickListener {
                        playerInfo.vodPlayer.resume()
                        restartLayout.visibility = View.GONE
                        playerPause.setImageResource(R.drawable.superplayer_ic_vod_pause_normal)
                    }
                    progressBar.visibility = View.VISIBLE
                    // Seek handling goes through mTXVodPlayer, so dragging the bar on a page that
                    // is not the current one pauses and seeks the current player instead.
                    progressBar.setOnSeekBarChangeListener(object : PointSeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                            seekBar: PointSeekBar?,
                            progress: Int,
                            fromUser: Boolean
                        ) {
                        }

                        override fun onStartTrackingTouch(seekBar: PointSeekBar?) {
                            mTXVodPlayer?.pause()
                        }

                        override fun onStopTrackingTouch(seekBar: PointSeekBar?) {
                            var progress = seekBar?.progress ?: 0
                            var max = seekBar?.max ?: 100
                            if (progress in 0..max) {
                                // playerInfo.duration is in milliseconds and is filled in by the
                                // progress event. Example: duration 90000 ms, progress 30 of max
                                // 100 gives 90000 × 0.3 / 1000 = 27 seconds. Before any progress
                                // event the duration is whatever PlayerInfo starts with.
                                val time: Float = playerInfo.duration * (progress.toFloat() / max) / 1000
                                mTXVodPlayer?.seek(time.toInt())
                                mTXVodPlayer?.resume()
                            }
                        }
                    })
                    surfaceView.visibility = View.VISIBLE
                    playerInfo.playerView = surfaceView
                    playerInfo.vodPlayer.setPlayerView(surfaceView)
                    // Autoplay is off in instantiatePlayerInfo, so this only loads the URL.
                    // Playback starts when the prepared event arrives for the current player, or
                    // when the user presses play.
                    playerInfo.vodPlayer.startPlay(playerInfo.playURL)
                    playerInfo.seekBar = progressBar
                    playerInfo.reStartView = restartLayout
                    playerInfo.pauseView = playerPause
                    playerInfo.currentView = currentTime
                    playerInfo.durationView = totalTime
                    // Each page registers its own listener, and that listener captures this page's
                    // views. Events from this player can therefore only change this page's cover,
                    // bar and time texts.
                    playerInfo.vodPlayer.setVodListener(object : ITXVodPlayListener {
                        override fun onPlayEvent(player: TXVodPlayer, event: Int, param: Bundle) {
                            // 2006: playback ended
                            if (event == 2006) {
                                restartLayout.visibility = View.VISIBLE
                                playerPause.setImageResource(R.drawable.superplayer_ic_vod_play_normal)
                            } else if (event == 2003) {
                                // 2003: first I frame received
                                val info: PlayerInfo? = findPlayerInfo(player)
                                if (info != null) {
                                    info.isBegin = true
                                }
                                if (mTXVodPlayer === player) {
                                    TXLog.i(TAG, "onPlayEvent, event I FRAME, player = $player")
                                    // 开始播放视频时隐藏封面
                                    if (videoCoverView != null) {
                                        videoCoverView.visibility = View.GONE
                                    }
                                    LogReport.getInstance().reportVodPlaySucc(event)
                                }
                            } else if (event == 2013) {
                                // 2013: vod prepared
                                if (mTXVodPlayer === player) {
                                    TXCLog.i(TAG, "onPlayEvent, event begin, cover remove")
                                    // Only the current player resumes on prepare. Neighbouring
                                    // pages that the pager built ahead of time stay prepared but
                                    // paused until they become current.
                                    mTXVodPlayer?.resume()
                                }
                            } else if (event == 2004) {
                                // 2004: playback begin
                                var info = findPlayerInfo(player)
                                if (info != null && info.isBegin) {
                                    // 开始播放视频时隐藏封面
                                    if (videoCoverView != null) {
                                        videoCoverView.visibility = View.GONE
                                    }
                                    info.reStartView?.visibility = View.GONE
                                    TXCLog.i(TAG, "onPlayEvent, event begin, cover remove")
                                }
                            } else if (event == 2005) {
                                // 2005: playback progress
                                if (mTXVodPlayer === player) {
                                    // Both values are in milliseconds. They are read only for the
                                    // current player, so other pages' bars and time texts do not
                                    // move while they are off screen.
                                    val duration = param.getInt("EVT_PLAY_DURATION_MS")
                                    val progress = param.getInt("EVT_PLAY_PROGRESS_MS")
                                    // Example: progress 45000 ms of duration 90000 ms gives 50,
                                    // matching the bar's 0–100 range. If the duration is 0, 0/0 is
                                    // NaN and toInt gives 0.
                                    val playProgress = (progress.toDouble() / duration.toDouble() * 100.0).toInt()
                                    progressBar?.setProgress(playProgress)
                                    playerInfo.duration = duration
                                    currentTime?.text = formattedTime((progress / 1000).toLong())
                                    totalTime?.text = formattedTime((duration / 1000).toLong())
                                }
                            } else if (event < 0) {
                                if (mTXVodPlayer === player) {
                                    TXLog.i(TAG, "onPlayEvent, event prepared, player = $player")
                                    LogReport.getInstance().reportVodPlayFail(event)
                                }
                                // The toast fires for error events from any page's player; only
                                // the log report is limited to the current player.
                                ToastUtil.showToast("event:$event")
                            }
                        }

                        override fun onNetStatus(player: TXVodPlayer?, param: Bundle?) {
                        }
                    })
                    playerPause.visibility = View.VISIBLE
                    currentTime.visibility = View.VISIBLE
                    totalTime.visibility = View.VISIBLE
                    // Toggles on the player's own playing state and swaps the icon to show the
                    // action the next tap will take.
                    playerPause.setOnClickListener {
                        val status = playerInfo.vodPlayer.isPlaying
                        if (status) {
                            playerInfo.vodPlayer.pause()
                            playerPause.setImageResource(R.drawable.superplayer_ic_vod_play_normal)
                        } else {
                            playerInfo.vodPlayer.resume()
                            playerPause.setImageResource(R.drawable.superplayer_ic_vod_pause_normal)
                        }
                    }
                }
                // The media URL is loaded into the cover view for both picture and video items in
                // this branch. For a picture item it is the only visible content.
                Glide.with(context)
                    .load(publicContents.mediaUrl)
                    .into(videoCoverView)
                // This branch shows a fixed launcher avatar instead of the creator's avatar and
                // hides every social control. No click listeners are set for those views here.
                avatarView.loadDrawable(R.mipmap.ic_launcher_round)
                if (followView != null) {
                    followView.visibility = View.GONE
                }
                commentView.visibility = View.GONE
                likeLayout.visibility = View.GONE
                commentLayout.visibility = View.GONE
                moreView.visibility = View.GONE
                shareView.visibility = View.GONE
                // Returning here skips all of the follow, like, comment, more, share and player
                // setup below for non-"1" items.
                container.addView(itemView)
                return itemView
            }
            // From here on, only items with contentType "1" are handled.
            avatarView.loadCircle(publicContents.createdByAvatar)

            //关注
            if (followView != null) {
                followView.visibility = View.VISIBLE
            }
            // Any value other than "YES" (including null) is shown as not followed, with orange
            // styling; followed items use grey styling.
            if (publicContents.follow == "YES") {
                followView.text = ResUtils.getStringFromResource(R.string.home_followed)
                followView.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                followView.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
            } else {
                followView.text = ResUtils.getStringFromResource(R.string.home_follow)
                followView.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                followView.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
            }
            // The branch is chosen from publicContents.follow at click time. Success handlers flip
            // that field, so the next tap takes the opposite path even though the page is not
            // rebuilt.
            followView.setOnClickListener {
                if (publicContents.follow == "YES") {
                    // Unfollowing needs confirmation through FollowDialog, while following is sent
                    // at once. The cast needs an Activity context.
                    val followDialog = FollowDialog(context as Activity)
                    followDialog.setClickPopListener(object : FollowDialog.OnClickPop {
                        override fun onClickConfirm() {
                            UserRequest.cancelFollowAuth(
                                publicContents.createdById.toString(),
                                object : DialogCallback<String>(context) {
                                    override fun onResponse(response: SimpleResponse<String, String>?) {
                                        if (response != null && response.isSucceed) {
                                            // The item, the follow button and subscribers to
                                            // FollowAuth are only updated after the server reports
                                            // success; on failure nothing changes locally.
                                            publicContents.follow = "NO"
                                            EventBus.getDefault().post(FollowAuth(0))
                                            followView.text =
                                                ResUtils.getStringFromResource(R.string.home_follow)
                                            followView.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                                            followView.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
                                        }
                                    }
                                })
                        }
                    })
                    XPopup.Builder(context).autoOpenSoftInput(true).asCustom(followDialog).show()
                } else {
                    UserRequest.followAuth(
                        publicContents.createdById.toString(),
                        object : DialogCallback<String>(context) {
                            override fun onResponse(response: SimpleResponse<String, String>?) {
                                if (response != null && response.isSucceed) {
                                    publicContents.follow = "YES"
                                    EventBus.getDefault().post(FollowAuth(0))
                                    followView.text =
                                        ResUtils.getStringFromResource(R.string.home_followed)
                                    followView.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                                    followView.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
                                }
                            }
                        })
                }
            }

            //用户
            avatarView.setOnClickListener {
                // Tapping your own avatar opens MineActivity; tapping anyone else's opens that
                // creator's PublisherActivity. With no user logged in, user?.id is null, so this
                // only matches when createdById is also null.
                var user = LoginManager.getInstance().user
                if (user?.id == publicContents.createdById) {
                    MineActivity.startIntent(context)
                } else {
                    PublisherActivity.startIntent(
                        context,
                        publicContents.createdById.toString()
                    )
                }
            }
            nameView.setOnClickListener {
                var user = LoginManager.getInstance().user
                if (user?.id == publicContents.createdById) {
                    MineActivity.startIntent(context)
                } else {
                    PublisherActivity.startIntent(
                        context,
                        publicContents.createdById.toString()
                    )
                }
            }
            // Overrides the visibility set above: the follow button is hidden on the viewer's own
            // content, using the same id comparison as the avatar and name taps.
            var user = LoginManager.getInstance().user
            if (user?.id == publicContents.createdById) {
                if (followView != null) {
                    followView.visibility = View.GONE
                }
            } else {
                if (followView != null) {
                    followView.visibility = View.VISIBLE
                }
            }

            //like
            likeLayout.visibility = View.VISIBLE
            val likeImg = itemView.findViewById<AppCompatImageView>(R.id.likeImage)
            val likeTv = itemView.findViewById<TextView>(R.id.likeText)
            // A null likeCount is shown as "0".
            likeTv.text = publicContents.likeCount ?: "0"
            if (publicContents.like == "YES") {
                likeImg.setImageResource(R.drawable.liked)

            } else {
                likeImg.setImageResource(R.drawable.unlike)
            }
            // The request is chosen from the cached like flag. The response's like flag and count
            // then drive the icon and number, so the screen follows the server's answer rather
            // than a local toggle.
            likeLayout.setOnClickListener {
                if (publicContents.like == "YES") {
                    UserRequest.cancelLike(
                        publicContents.id.toString(),
                        object : DialogCallback<PublicContents>(context, false) {
                            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                                // succeed() is checked for null before use, so an empty success
                                // body leaves the icon, count and cached flag unchanged.
                                if (response != null && response.succeed() != null) {
                                    val data = response.succeed()
                                    if (data?.like == "YES") {
                                        if (likeImg != null) {
                                            likeImg.setImageResource(R.drawable.liked)
                                        }
                                    } else {
                                        if (likeImg != null) {
                                            likeImg.setImageResource(R.drawable.unlike)
                                        }
                                    }
                                    // Keeps the cached item in step with the server so the next
                                    // tap picks the correct request; if the response has a null
                                    // like, the next tap sends like.
                                    publicContents.like = data?.like
                                    if (likeTv != null) {
                                        likeTv.text = data?.likeCount ?: "0"
                                    }
                                    EventBus.getDefault().post(LikeEvent(2))
                                }
                            }
                        })
                } else {
                    // Same handling as the unlike path, but starts from the not-liked state; a
                    // LikeEvent is posted after each successful response.
                    UserRequest.like(
                        publicContents.id.toString(),
                        object : DialogCallback<PublicContents>(context, false) {
                            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                                if (response != null && response.succeed() != null) {
                                    val data = response.succeed()
                                    if (data?.like == "YES") {
                                        if (likeImg != null) {
                                            likeImg.setImageResource(R.drawable.liked)
                                        }
                                    } else {
                                        if (likeImg != null) {
                                            likeImg.setImageResource(R.drawable.unlike)
                                        }
                                    }
                                    publicContents.like = data?.like
                                    if (likeTv != null) {
                                        likeTv.text = data?.likeCount ?: "0"
                                    }
                                    EventBus.getDefault().post(LikeEvent(2))
                                }
                            }
                        })
                }
            }

            //comment
            commentView.visibility = View.VISIBLE
            commentLayout.visibility = View.VISIBLE
            val commentCountTv = itemView.findViewById<TextView>(R.id.commentCountTv)
            // The count text is later parsed back with toInt and incremented by both comment
            // paths, so it must stay a plain integer string.
            commentCountTv?.text = publicContents.commentCount.toString()
            // This view opens the comment input popup, which posts a new comment.
            commentView.setOnClickListener {
                comment(publicContents.id.toString(), commentCountTv)
            }
            // This layout opens the comment list popup instead, which can also add to the count
            // when its confirm callback fires.
            commentLayout.setOnClickListener {
                comments(publicContents.id.toString(), commentCountTv)
            }

            //more
            moreView.visibility = View.VISIBLE
            // The item object is passed by reference, so a favourite change made in the dialog
            // updates this page's cached flag.
            moreView.setOnClickListener {
                showMoreDialog(publicContents)
            }

            //share
            shareView.visibility = View.VISIBLE
            // Sharing needs a login. The SharePictureView in the page is filled with the item,
            // rendered through doShareImage, and the result is handed to the app-level share
            // dialog together with the item.
            shareView.setOnClickListener {
                if (LoginManager.getInstance().isLogin()) {
                    var mSharePictureView = itemView.findViewById<SharePictureView>(R.id.share_picture_view)
                    mSharePictureView.setData(publicContents)

                    CompatApplication.appInstance.showShareDialogUrlPath(
                        publicContents,
                        mSharePictureView.doShareImage()
                    )
                } else {
                    CompatApplication.appInstance.showLoginDialog()
                }
            }

            //player
            restartLayout.visibility = View.GONE
            // Shown by the ended event; resumes this page's player and switches the pause icon
            // back to the playing state.
            restartLayout.setOnClickListener {
                playerInfo.vodPlayer.resume()
                restartLayout.visibility = View.GONE
                playerPause.setImageResource(R.drawable.superplayer_ic_vod_pause_normal)
            }
            progressBar.visibility = View.VISIBLE
            // Pausing on touch and seeking plus resuming on release act on mTXVodPlayer, not on
            // this page's playerInfo.vodPlayer.
            progressBar.setOnSeekBarChangeListener(object : PointSeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: PointSeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                }

                override fun onStartTrackingTouch(seekBar: PointSeekBar?) {
                    mTXVodPlayer?.pause()
                }

                override fun onStopTrackingTouch(seekBar: PointSeekBar?) {
                    var progress = seekBar?.progress ?: 0
                    var max = seekBar?.max ?: 100
                    if (progress in 0..max) {
                        // The bar position is turned into whole seconds, using the last duration
                        // in milliseconds from the progress event. Example: 60000 ms duration at
                        // 75 of 100 gives 45.0, so seek(45).
                        val time: Float = playerInfo.duration * (progress.toFloat() / max) / 1000
                        mTXVodPlayer?.seek(time.toInt())
                        mTXVodPlayer?.resume()
                    }
                }
            })
            surfaceView.visibility = View.VISIBLE
            playerInfo.playerView = surfaceView
            playerInfo.vodPlayer.setPlayerView(surfaceView)
            // videoUrl was chosen in instantiatePlayerInfo for this content type. Autoplay is off,
            // so this prepares playback without starting it.
            playerInfo.vodPlayer.startPlay(playerInfo.playURL)
            playerInfo.seekBar = progressBar
            playerInfo.reStartView = restartLayout
            playerInfo.pauseView = playerPause
            playerInfo.currentView = currentTime
            playerInfo.durationView = totalTime
            // Per-page listener; any event changes only the views captured from this page.
            playerInfo.vodPlayer.setVodListener(object : ITXVodPlayListener {
                override fun onPlayEvent(player: TXVodPlayer, event: Int, param: Bundle) {
                    // 2006: playback ended
                    if (event == 2006) {
                        // On end the restart button appears and the icon switches to play; the
                        // restart button and the play icon both lead to resume on this player.
                        restartLayout.visibility = View.VISIBLE
                        playerPause.setImageResource(R.drawable.superplayer_ic_vod_play_normal)
                    } else if (event == 2003) {
                        // 2003: first I frame received
                        val info: PlayerInfo? = findPlayerInfo(player)
                        if (info != null) {
                            info.isBegin = true
                        }
                        if (mTXVodPlayer === player) {
                            TXLog.i(TAG, "onPlayEvent, event I FRAME, player = $player")
                            // 开始播放视频时隐藏封面
                            if (videoCoverView != null) {
                                videoCoverView.visibility = View.GONE
                            }
                            LogReport.getInstance().reportVodPlaySucc(event)
                        }
                    } else if (event == 2013) {
                        // 2013: vod prepared
                        if (mTXVodPlayer === player) {
                            TXCLog.i(TAG, "onPlayEvent, event begin, cover remove")
                            mTXVodPlayer?.resume()
                        }
                    } else if (event == 2004) {
                        // 2004: playback begin
                        var info = findPlayerInfo(player)
                        // The cover is hidden only when isBegin was set by the first-frame event.
                        // This also hides any restart button still visible from an earlier end.
                        if (info != null && info.isBegin) {
                            // 开始播放视频时隐藏封面
                            if (videoCoverView != null) {
                                videoCoverView.visibility = View.GONE
                            }
                            info.reStartView?.visibility = View.GONE
                            TXCLog.i(TAG, "onPlayEvent, event begin, cover remove")
                        }
                    } else if (event == 2005) {
                        // 2005: playback progress
                        if (mTXVodPlayer === player) {
                            val duration = param.getInt("EVT_PLAY_DURATION_MS")
                            val progress = param.getInt("EVT_PLAY_PROGRESS_MS")
                            // Example: progress 30000 of duration 120000 ms gives 25 on the bar,
                            // and time texts "00:30" and "02:00", since integer division first
                            // drops the milliseconds.
                            val playProgress = (progress.toDouble() / duration.toDouble() * 100.0).toInt()
                            progressBar?.setProgress(playProgress)
                            playerInfo.duration = duration
                            currentTime?.text = formattedTime((progress / 1000).toLong())
                            totalTime?.text = formattedTime((duration / 1000).toLong())
                        }
                    } else if (event < 0) {
                        // Negative events are failures. Only the current player's failures are
                        // reported to LogReport, but every player's failure raises a toast with
                        // the code.
                        if (mTXVodPlayer === player) {
                            TXLog.i(TAG, "onPlayEvent, event prepared, player = $player")
                            LogReport.getInstance().reportVodPlayFail(event)
                        }
                        ToastUtil.showToast("event:$event")
                    }
                }

                override fun onNetStatus(player: TXVodPlayer?, param: Bundle?) {
                }
            })
            playerPause.visibility = View.VISIBLE
            currentTime.visibility = View.VISIBLE
            totalTime.visibility = View.VISIBLE
            playerPause.setOnClickListener {
                // isPlaying is read from this page's own player, so the toggle works even if the
                // page is not the current one.
                val status = playerInfo.vodPlayer.isPlaying
                if (status) {
                    playerInfo.vodPlayer.pause()
                    playerPause.setImageResource(R.drawable.superplayer_ic_vod_play_normal)
                } else {
                    playerInfo.vodPlayer.resume()
                    playerPause.setImageResource(R.drawable.superplayer_ic_vod_pause_normal)
                }
            }
        }

        container.addView(itemView)
        return itemView
    }

    /**
     * Stops and forgets every player made for this position before removing the page view; the
     * cast relies on instantiateItem returning the view itself.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        TXCLog.i(TAG, "MyPagerAdapter destroyItem, position = $position")
        destroyPlayerInfo(position)
        container.removeView(`object` as View)
    }

    /**
     * Loops until no entry matches, because instantiateItem can create more than one PlayerInfo
     * for the same position before one is destroyed. stopPlay(true) is called on each before it is
     * removed.
     */
    private fun destroyPlayerInfo(position: Int) {
        while (true) {
            val info = findPlayerInfo(position)
            if (info != null) {
                info.vodPlayer.stopPlay(true)
                playerInfoList.remove(info)
                TXCLog.d(TAG, "destroyPlayerInfo $position")
            } else {
                break
            }
        }
    }

    /**
     * Returns the first entry with this position, or null when the page has no player.
     */
    fun findPlayerInfo(position: Int): PlayerInfo? {
        for (info in playerInfoList) {
            if (info.pos == position) {
                return info
            }
        }
        return null
    }

    /**
     * Matches by player identity. The listener uses it to reach the PlayerInfo of the player that
     * sent an event.
     */
    fun findPlayerInfo(player: TXVodPlayer): PlayerInfo? {
        for (info in playerInfoList) {
            if (info.vodPlayer === player) {
                return info
            }
        }
        return null
    }

    /**
     * Builds and registers a new non-autoplaying player for a page. The caller must attach a view
     * and start playback itself.
     */
    private fun instantiatePlayerInfo(position: Int): PlayerInfo {
        TXCLog.d(TAG, "instantiatePlayerInfo $position")
        val info = PlayerInfo()
        val player = TXVodPlayer(context)
        player.setRenderRotation(0)
        player.setRenderMode(1)
        //set video config
        val superVodPlayConfig = TXVodPlayConfig()
        // When external storage is unavailable getExternalFilesDir returns null and the cache
        // folder is left at the config default.
        context.getExternalFilesDir(null)?.let {
            superVodPlayConfig.cacheFolderPath = it.absolutePath + "/txcache"
        }
        superVodPlayConfig.maxCacheItems = 5
        player.setConfig(superVodPlayConfig)

        //设置播放器自动播放true:自动播放 false:手动播放
        player.setAutoPlay(false)

        // videoUrl is played for contentType "1"; every other item plays its mediaUrl.
        val publicContents: PublicContents = publicContentsList.get(position)
        if (publicContents != null && publicContents.contentType == "1") {
            info.playURL = publicContents.videoUrl
        } else {
            info.playURL = publicContents.mediaUrl
        }
        info.vodPlayer = player
        info.pos = position
        // Added before instantiateItem builds the view, so destroyPlayerInfo and both
        // findPlayerInfo overloads can find it at once.
        playerInfoList.add(info)
        return info
    }

    /**
     * Stops every page player and clears the list. mTXVodPlayer is set to null, so later events
     * and seek-bar drags no longer match a current player.
     */
    fun onDestroy() {
        for (info in playerInfoList) {
            info.vodPlayer.stopPlay(true)
        }
        playerInfoList.clear()
        mTXVodPlayer = null
    }

    /**
     * Resumes only the current player; it does nothing when setPlayer has not been called or after
     * onDestroy.
     */
    fun restartPlay() {
        mTXVodPlayer?.resume()
    }

    /**
     * Requires login, then opens the comment list popup. Its confirm callback raises the shown
     * count by one and posts a CommentEvent; parsing fails if the text is not an integer.
     */
    private fun comments(id: String, commentTv: TextView?) {
        if (!LoginManager.getInstance().isLogin()) {
            CompatApplication.appInstance.showLoginDialog()
            return
        }
        var popup = CommentListPopup(context, id)
        popup.setClickPopListener(object : CommentListPopup.OnClickPop {
            override fun onClickConfirm() {
                if (commentTv != null) {
                    // Example: "12" becomes "13".
                    commentTv.text = (commentTv.text.toString().toInt() + 1).toString()
                }
                EventBus.getDefault().post(CommentEvent(2))
            }
        })
        XPopup.Builder(context).autoOpenSoftInput(false).moveUpToKeyboard(false).asCustom(popup)
            .show()
    }

    /**
     * Requires login, then opens an input popup. The comment is only counted after the server
     * returns a non-null Comment.
     */
    private fun comment(id: String, commentTv: TextView?) {
        if (!LoginManager.getInstance().isLogin()) {
            CompatApplication.appInstance.showLoginDialog()
            return
        }
        var popup = CommentPopup(context)
        popup.setClickPopListener(object : CommentPopup.OnClickPop {
            override fun onClickConfirm(content: String) {
                // The popup closes before the request is sent, so a failed request leaves no input
                // on screen and no count change.
                popup.dismiss()
                val map = HashMap<String, String>()
                map["content"] = content
                UserRequest.authContentsComments(
                    id, map,
                    object : DialogCallback<Comment>(context) {
                        override fun onResponse(response: SimpleResponse<Comment, String>?) {
                            if (response != null && response.succeed() != null) {
                                if (commentTv != null) {
                                    // Same increment as the list popup; the comment count in
                                    // publicContents itself is not changed.
                                    commentTv.text = (commentTv.text.toString().toInt() + 1).toString()
                                }
                                EventBus.getDefault().post(CommentEvent(2))
                            }
                        }
                    })
            }
        })
        XPopup.Builder(context).autoOpenSoftInput(true).asCustom(popup).show()
    }

    /**
     * Passes the current favourite flag so the dialog can show the matching state. The cast needs
     * an Activity context.
     */
    private fun showMoreDialog(item: PublicContents?) {
        val dialog = MoreDialog(context as Activity, item?.favourite)
        dialog.setClickPopListener(object : MoreDialog.OnClickPop {
            override fun onClickCollection() {
                // Removes when the cached flag is "YES", otherwise adds. The response's favourite
                // value then replaces the cached flag, and a FavouriteEvent is posted.
                if (item?.favourite == "YES") {
                    UserRequest.removeFromFavourite(
                        item?.id.toString(),
                        object : DialogCallback<PublicContents>(
                            context,
                            false
                        ) {
                            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                                if (response != null && response.succeed() != null) {
                                    val data = response.succeed()
                                    item?.favourite = data?.favourite
                                    EventBus.getDefault().post(FavouriteEvent(2))
                                }
                            }
                        })
                } else {
                    UserRequest.addToFavourite(
                        item?.id.toString(),
                        object : DialogCallback<PublicContents>(
                            context,
                            false
                        ) {
                            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                                if (response != null && response.succeed() != null) {
                                    val data = response.succeed()
                                    item?.favourite = data?.favourite
                                    EventBus.getDefault().post(FavouriteEvent(2))
                                }
                            }
                        })
                }
            }

            override fun onClickReport() {
                // Reports are made against the creator's id; a null item gives the string "null".
                ReportActivity.startIntent(context as Activity, item?.createdById.toString())
            }

            // The delete choice currently has no effect.
            override fun onClickDelete() {

            }
        })
        XPopup.Builder(context).autoOpenSoftInput(true).asCustom(dialog).show()
    }

    /**
     * 格式化时间，获得 时/分/秒
     *
     * @param second 传入总时间/秒(S)
     * @return format 时:分:秒
     */
    protected fun formattedTime(second: Long): String {
        // Splits whole seconds into hours, minutes and seconds. Example: 3725 gives 1 h, 2 min, 5
        // s.
        val hour = second / 3600
        val minute = second % 3600 / 60
        val second2 = second % 3600 % 60

        // Hours are left out when zero: 125 s gives "02:05", while 3725 s gives "01:02:05".
        return if (hour == 0L) {
            asTwoDigit(minute) + ":" + asTwoDigit(second2)
        } else {
            asTwoDigit(hour) + ":" + asTwoDigit(minute) + ":" + asTwoDigit(second2)
        }
    }

    /**
     * 补0操作
     *
     * @param digit 时/分/秒
     * @return 时/分/秒(小于10) -> 01/02/03...
     */
    protected fun asTwoDigit(digit: Long): String {
        // Pads only single digits: 7 becomes "07" and 12 stays "12". Hours of 100 or more print in
        // full.
        return (if (digit < 10) "0" else "") + digit
    }
}
