/*
 * Shows a vertically paged feed of short videos that starts with one item passed in the intent and
 * then loads more pages of "VID" contents from the server, inserting ads from a locally stored
 * list. initView seeds the list from the intent, wires the pager and sends the first request. Each
 * response is extended with ads by handleList and nextAd before being appended. When a page is
 * selected, its player is rewound and the previous player is paused. When the pager settles, the
 * page transformer resumes the selected page's player and records it in the adapter, which the
 * lifecycle and phone callbacks then pause, resume, mute or stop.
 */
package com.rensafen.simplelife.preview

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import com.tencent.qcloud.ugckit.utils.TelephonyUtil
import com.tencent.rtmp.TXLog
import com.tencent.rtmp.ui.TXCloudVideoView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.response.PublicAdsListResponse
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.network.response.PublicContentsResponse
import com.rensafen.simplelife.preview.adapter.VideoPagerAdapter
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.DeviceUtils
import kotlinx.android.synthetic.main.activity_video_inside.*

@ActivityInject(layoutId = R.layout.activity_video_inside)
class VideoInsideActivity : BaseActivity(), TelephonyUtil.OnTelephoneListener {
    // The adapter owns the per-page players, and getPlayer returns whichever one the page
    // transformer last passed to setPlayer.
    var mPagerAdapter: VideoPagerAdapter? = null
    // Player view of the page that last settled, captured in the page transformer so that
    // onResume, onPause and onDestroy can forward to it.
    private var mTXCloudVideoView: TXCloudVideoView? = null

    // Written in onPageSelected and read by the page transformer to decide which page's player to
    // resume.
    private var mCurrentPosition = 0

    // Starts with the intent item, and each loaded page, with its ads, is appended to it.
    val mContentsList = ArrayList<PublicContents>()

    // Sent with each request and increased just before a request made near the end of the list.
    private var pageNo = 1
    // Parsed once in initViews from the JSON stored under Constants.ALL_ADS; while it is null,
    // nextAd yields no ads.
    private var adList: ArrayList<PublicAdsListResponse>? = null
    // Cursor into adList that wraps to zero, so ads are handed out in rotation.
    private var adIndex = 0

    override fun initView() {
        //调整头部状态栏高度
        val layoutParams = statusBarHeight.layoutParams
        layoutParams.height = DeviceUtils.getStatusBarHeight()
        statusBarHeight.layoutParams = layoutParams
        // initDatas must run first, because initViews hands mContentsList to the adapter, which
        // puts the intent item on the first page.
        initDatas()
        initViews()

        //注册电话监听
        TelephonyUtil.getInstance().setOnTelephoneListener(this)
        // Once registered, calls mute the current player in onRinging and onOffhook, and onIdle
        // unmutes it.
        TelephonyUtil.getInstance().initPhoneListener()

        try {
            // Pauses the calling thread for 500 ms before the first request is sent.
            Thread.sleep(500)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        //目前只查询视频
        publicContents()
    }

    override fun initListener() {
        if (back_layout != null) {
            back_layout.setOnClickListener {
                finish()
            }
        }
    }

    private fun initDatas() {
        // The non-null cast throws if the extra is absent or is not a PublicContents.
        val data = intent.getSerializableExtra("txlive_info_list") as PublicContents
        mContentsList.add(data)
    }

    private fun initViews() {
        mPagerAdapter = VideoPagerAdapter(this)
        if (verticalViewPager != null) verticalViewPager.setAdapter(mPagerAdapter)

        mPagerAdapter?.setData(mContentsList)
        // Keeps two pages on each side of the current one attached, so findPlayerInfo can still
        // find neighbouring players.
        if (verticalViewPager != null) verticalViewPager.setOffscreenPageLimit(2)
        if (verticalViewPager != null) verticalViewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                TXLog.d(TAG, "mVerticalViewPager, onPageScrolled111 position = $position")
            }

            override fun onPageSelected(position: Int) {
                TXLog.d(TAG, "mVerticalViewPager, onPageSelected222 position = $position")
                mCurrentPosition = position

                //找到当前位置的播放器，恢复到播放前状态
                val info = mPagerAdapter?.findPlayerInfo(mCurrentPosition)

                if (info != null) {
                    // Rewinds and pauses the newly selected page's player and resets its controls,
                    // so it plays from the start once the transformer resumes it.
                    info.vodPlayer?.seek(0)
                    info.vodPlayer?.pause()
                    info.seekBar?.setProgress(0)
                    info.reStartView?.setVisibility(View.GONE)
                    info.pauseView?.setImageResource(R.drawable.superplayer_ic_vod_pause_normal)
                    info.currentView?.setText("00:00")
                    info.durationView?.setText("00:00")
                }

                // setPlayer only runs when the pager settles, so at this point getPlayer still
                // returns the previous page's player, and pausing it stops the old video.
                val mTXVodPlayer = mPagerAdapter?.getPlayer()
                mTXVodPlayer?.pause()

                TXLog.d(TAG, "滑动后，让之前的播放器暂停，mTXVodPlayer = $mTXVodPlayer")

                // mContentsList holds every loaded item, so this counts what is left after the
                // selected page. For example, with size 21 and position 19, only 2 remain, so the
                // next page is requested.
                if (mContentsList.size - mCurrentPosition < 3) {//快到底部了，刷新数据
                    // Every selection that leaves fewer than 3 items after it sends a request for
                    // the next page number.
                    pageNo++
                    publicContents()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        //页面停稳(position为0)时，恢复当前位置的播放器
        if (verticalViewPager != null) verticalViewPager.setPageTransformer(false) { page, position ->
            TXLog.d(TAG, "mVerticalViewPager, transformPage pisition = $position mCurrentPosition$mCurrentPosition")
            // The transformer runs for each visible page on every scroll frame, and only a page
            // resting exactly in place has offset 0.
            if (position != 0f) return@setPageTransformer
            //mCurrentPosition是当前正在展示的view
            val info = mPagerAdapter?.findPlayerInfo(mCurrentPosition)
            if (info != null) {
                mTXCloudVideoView = info.playerView as? TXCloudVideoView
                info.vodPlayer.resume()
                // Makes this player the target of the lifecycle, phone and onPageSelected calls
                // that use getPlayer.
                mPagerAdapter?.setPlayer(info.vodPlayer)
            }
        }

        //获取所有广告
        adList = JSON.parseArray(FileConfig.get().getString(Constants.ALL_ADS, ""), PublicAdsListResponse::class.java) as ArrayList<PublicAdsListResponse>?
    }

    /**
     * 查询视频列表
     */
    private fun publicContents() {
        // Requests 20 items of type "VID" for the current pageNo.
        PUBRequest.publicContents("VID", "", 20, pageNo, object : DialogCallback<PublicContentsResponse>(this@VideoInsideActivity, false) {
            override fun onResponse(response: SimpleResponse<PublicContentsResponse, String>) {
                // When succeed() or records yields null, both the list and the adapter are left
                // unchanged.
                val simpleResponse = response.succeed()
                if (simpleResponse != null) {
                    val records = simpleResponse.records
                    if (records != null) {
                        val pageWithAds = handleList(records)
                        // The full list receives the new page, while the adapter is passed only
                        // this page.
                        mContentsList.addAll(pageWithAds)
                        mPagerAdapter?.setData(pageWithAds)

                    }
                }
            }
        })
    }

    /**
     * 不少于十条时在第十条和倒数第二的位置插入广告，否则在末尾追加广告
     */
    fun handleList(data: ArrayList<PublicContents>): ArrayList<PublicContents> {
        // Ads go in only when nextAd returns one. With 20 records, the first ad lands
        // at index 10 (size 21), then the second at index 20, just before the last record (size
        // 22). With fewer than 10 records, one ad is appended at the end.
        val publicContentsList = ArrayList<PublicContents>()
        // Copies the records so that the caller's list is not modified by the inserts.
        publicContentsList.addAll(data)
        if (publicContentsList.size >= 10) {
            val publicContents = nextAd()
            if (publicContents != null) publicContentsList.add(10, publicContents)
            val publicContents1 = nextAd()
            // Inserting at size - 1 puts the ad just before the last element.
            if (publicContents1 != null) publicContentsList.add(publicContentsList.size - 1, publicContents1)
        } else {
            val publicContents = nextAd()
            if (publicContents != null) publicContentsList.add(publicContents)
        }
        return publicContentsList
    }

    // Converts the ad at adIndex into a PublicContents labelled with "广告推广" and contentType "2".
    // With 3 ads, successive calls use indexes 0, 1, 2, 0 and so on.
    private fun nextAd(): PublicContents? {
        this.adList?.apply {
            // Returns null when the ad list is empty, because the index is then 0 and the size is
            // 0.
            if (adIndex >= size) return null
            val publicAdsListResponse = this[adIndex]
            val contents = PublicContents()
            contents.content = publicAdsListResponse.description
            contents.createdByName = "广告推广"
            contents.type = publicAdsListResponse.adType
            contents.contentType = "2"
            contents.mediaUrl = publicAdsListResponse.mediaUrl
            contents.likeCount = publicAdsListResponse.likeCount
            contents.id = publicAdsListResponse.id
            contents.createdOn = publicAdsListResponse.createdOn

            // Advances the cursor and wraps it to 0 after the last ad.
            adIndex++
            if (adIndex >= size) adIndex = 0
            return contents
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        if (mTXCloudVideoView != null) {
            mTXCloudVideoView?.onResume()
        }
        // Resumes whichever player the transformer last recorded.
        mPagerAdapter?.getPlayer()?.resume()
    }

    override fun onPause() {
        super.onPause()
        if (mTXCloudVideoView != null) {
            mTXCloudVideoView?.onPause()
        }
        // Pauses the current player while the activity is in the background.
        mPagerAdapter?.getPlayer()?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mTXCloudVideoView != null) {
            mTXCloudVideoView?.onDestroy()
            mTXCloudVideoView = null
        }
        // The adapter is destroyed before stopPlay asks it for the current player.
        mPagerAdapter?.onDestroy()
        stopPlay()
        // Unregisters the phone listener registered in initView.
        TelephonyUtil.getInstance().uninitPhoneListener()
    }

    /**
     * 手动停止播放
     */
    private fun stopPlay() {
        // Stops the current player, if the adapter still returns one.
        mPagerAdapter?.getPlayer()?.stopPlay(true)
    }

    override fun onRinging() {
        mPagerAdapter?.getPlayer()?.setMute(true)
    }

    override fun onOffhook() {
        mPagerAdapter?.getPlayer()?.setMute(true)
    }

    override fun onIdle() {
        mPagerAdapter?.getPlayer()?.setMute(false)
    }

    companion object {
        private const val TAG = "VideoInsideActivity"
    }
}
