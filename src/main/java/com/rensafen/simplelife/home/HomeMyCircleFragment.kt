/*
 * Shows the logged-in user's circle feed as a paged list with pull-to-refresh and load-more, and
 * mixes at most one randomly chosen ad into each loaded batch. initView registers with EventBus,
 * sets up the adapter, reads the cached ad list and then either loads the first page or shows a
 * login prompt. apiAuthUserCirclesContents is the one loader used by refresh, load-more, login,
 * like, favourite and comment events, and it keeps pageNo in step with what the list holds. Each
 * batch passes through handleList, which copies it and adds an ad item built by randomAd. Delete
 * events and the delete popup remove rows from the adapter, and the EventBus registration made in
 * initView is released in onDestroy.
 */
package com.rensafen.simplelife.home

import android.app.Activity

import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.fastjson.JSON
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.ad.AdDetailActivity
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.adapter.MyCircleAdapter
import com.rensafen.simplelife.home.event.CommentEvent
import com.rensafen.simplelife.home.event.DeleteEvent
import com.rensafen.simplelife.home.event.FavouriteEvent
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.mine.widget.DeletePopup
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ContentRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.ApiAuthUserCirclesContentsResponse
import com.rensafen.simplelife.network.response.PublicAdsListResponse
import com.rensafen.simplelife.network.response.PublicContents
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup

import kotlinx.android.synthetic.main.fragment_home_my_circle.*

import kotlin.random.Random

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeMyCircleFragment : BaseFragment() {
    /**
     * Highest page held by the list; after a reload that fetched N pages' worth in one request it
     * is set to N, so the next load-more asks for N + 1.
     */
    private var pageNo = 1
    /**
     * Ads parsed once in initView; randomAd returns no ad while this is null.
     */
    private var adList: ArrayList<PublicAdsListResponse>? = null
    /**
     * True between onResume and onPause; the like and favourite handlers reload only while it is
     * false.
     */
    private var isFront = false
    override fun getLayoutId(): Int {
        return R.layout.fragment_home_my_circle
    }

    override fun initView() {
        // Paired with the unregister in onDestroy; the @Subscribe handlers below receive events
        // only while registered.
        EventBus.getDefault().register(this)
        refreshLayout.setOnRefreshListener {
            apiAuthUserCirclesContents(true)
        }
        refreshLayout.setOnLoadMoreListener {
            apiAuthUserCirclesContents(false)
        }
        recycler_view?.layoutManager = LinearLayoutManager(activity)
        mAdapter = MyCircleAdapter()
        recycler_view?.adapter = mAdapter
        // Parsed from the string cached under Constants.ALL_ADS.
        adList = JSON.parseArray(FileConfig.get().getString(Constants.ALL_ADS, ""), PublicAdsListResponse::class.java) as ArrayList<PublicAdsListResponse>?
        if (LoginManager.getInstance().isLogin) {
            loadingView?.showLoading()
            apiAuthUserCirclesContents(true)
        } else {
            // Logged out: no request is sent, and tapping the empty view opens the login dialog;
            // onLoginSuccess then does the first load.
            loadingView?.showNoData {
                CompatApplication.appInstance.showLoginDialog()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccess(event: LoginManager.LoginSuccess) {
        loadingView?.showLoading()
        apiAuthUserCirclesContents(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogOutSuccess(event: LoginManager.LogOutSuccess) {
        //退出登录
        loadingView?.showLoginError {
            CompatApplication.appInstance.showLoginDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        isFront = true
    }

    override fun onPause() {
        super.onPause()
        isFront = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFavouriteEvent(msg: FavouriteEvent) {
        if (!isFront) {
            // Passing pageNo reloads every page shown in one request: with pageNo 3 it asks for
            // page 1 with size 60 and leaves pageNo at 3.
            apiAuthUserCirclesContents(true, pageNo)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLikeEvent(msg: LikeEvent) {
        if (!isFront) {
            apiAuthUserCirclesContents(true, pageNo)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLikeEvent(msg: FavouriteEvent) {
        if (!isFront) {
            apiAuthUserCirclesContents(true, pageNo)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteEvent(e: DeleteEvent) {
        // Compares ids as strings and removes only the first match, returning at once so the loop
        // never runs on the shifted list.
        if (mAdapter?.data != null) {
            for (i in 0 until mAdapter?.data?.size!!) {
                // 判断是否是当前条目 ，删除掉
                if (e.id == mAdapter?.data?.get(i)?.id.toString()) {
                    mAdapter?.removeAt(i)
                    return
                }
            }
        }
    }

    override fun initListener() {
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            if (mAdapter?.data?.get(position)?.contentType == "1") {
                DetailsInsideActivity.startIntent(
                    activity,
                    mAdapter?.data?.get(position)?.id.toString()
                )
            } else {
                AdDetailActivity.startIntent(
                    context as Activity,
                    mAdapter?.data?.get(position)
                )
            }
        }

        mAdapter?.setListener(object : MyCircleAdapter.DeleteItemListener {
            override fun deleteItemListener(position: Int) {
                // The adapter position goes through a confirm popup before any delete request is
                // sent.
                showDeletePopup(position)
            }
        })
    }

    /**
     * Null until initView creates it, which is why every use goes through a safe call.
     */
    private var mAdapter: MyCircleAdapter? = null

    /**
     * 圈子列表
     */
    private fun apiAuthUserCirclesContents(isRefresh: Boolean, lastPageNo: Int = 1) {
        if (isRefresh) {
            // A reload of lastPageNo pages comes as one page 1, so load more goes on after them.
            pageNo = lastPageNo
            // A refresh turns load-more back on, since reaching the last page may have set the
            // no-more-data state.
            refreshLayout.setEnableLoadMore(true)
        } else {
            pageNo++
        }
        // Refresh asks for page 1 with size lastPageNo * 20, and load-more asks for pageNo with
        // size 20; after a 60-item reload, load-more asks for page 4 and gets items 61 to 80.
        ContentRequest.apiAuthUserCirclesContents(
            if (isRefresh) 1 else pageNo,
            lastPageNo * 20,
            object : DialogCallback<ApiAuthUserCirclesContentsResponse>(activity, false) {
                override fun onResponse(response: SimpleResponse<ApiAuthUserCirclesContentsResponse, String>?) {
                    refreshLayout.finishRefresh()
                    if (isRefresh) {
                        response?.succeed()?.records?.let { records ->
                            loadingView?.dismiss()
                            // An empty first page shows a join-circle hint with a retry, and posts
                            // NoJoinCircle for other subscribers.
                            if (records.size <= 0) {
                                //无数据显示
                                loadingView?.showNoData(
                                    ResUtils.getStringFromResource(R.string.home_please_join_circle_look)
                                ) {
                                    loadingView?.showLoading()
                                    apiAuthUserCirclesContents(true)
                                }
                                EventBus.getDefault().post(NoJoinCircle())
                            } else {
                                // Refresh replaces the rows with setList, while load-more below
                                // appends with addData.
                                mAdapter?.setList(handleList(records))
                            }
                        }
                    } else {
                        response?.succeed()?.records?.let { records ->
                            mAdapter?.addData(handleList(records))
                        }
                    }
                    // Runs on refresh too: when current equals pages, load-more is closed with the
                    // no-more-data state.
                    response?.succeed()?.let { result ->
                        if (result.pages == result.current) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            refreshLayout.finishLoadMore()
                        }
                    }
                }

                // Retrying from here uses the default lastPageNo, so the list restarts at page 1
                // and pageNo is reset to 1.
                override fun onException(e: Exception?) {
                    loadingView?.dismiss()
                    if (!LoginManager.getInstance().isLogin) {
                        loadingView?.showLoginError {
                            CompatApplication.appInstance.showLoginDialog()
                        }
                    } else {
                        loadingView?.showCommonError("无数据", -1)
                        loadingView?.registerNoNetworkRefresh {
                            loadingView?.showLoading()
                            apiAuthUserCirclesContents(true)
                        }
                    }
                }

                // Stops both indicators whichever kind of request this was, so neither spinner is
                // left running.
                override fun onEnd() {
                    super.onEnd()
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                }
            })
    }

    /**
     * 插入广告
     */
    fun handleList(data: ArrayList<PublicContents>): ArrayList<PublicContents> {
        // The input list is copied, so the records passed in stay unchanged.
        val list = ArrayList<PublicContents>()
        //添加数据
        list.addAll(data)
        //插入广告位
        if (list.size >= 20) {
            val publicContents = randomAd()
            if (publicContents != null) {
                list.add(10, publicContents)
            }
        } else {
            // 不满条数默认插入尾部
            val publicContents = randomAd()
            if (publicContents != null) {
                list.add(publicContents)
            }
        }
        return list
    }

    private fun randomAd(): PublicContents? {
        if (adList != null) {
            // each ad index appears sort * sort + 1 times, weighting the random pick
            val adIndexes: MutableList<Int> = ArrayList()
            if (adList != null) {
                for (i in adList!!.indices) {
                    val ads = adList!![i]
                    // A missing or non-numeric sort counts as 0, and a negative sort weighs the
                    // same as its positive value because it is squared.
                    val sort = ads.sort?.toIntOrNull() ?: 0
                    val sortSquared = (sort * sort)
                    // The range 0..sortSquared is inclusive: an ad with sort "2" adds 5 entries and one
                    // with a missing or non-numeric sort adds 1; with those two ads the second is
                    // picked 5 times in 6.
                    for (j in 0..sortSquared) {
                        adIndexes.add(i)
                    }
                }
            }
            // An empty ad list leaves no entries, so no ad is inserted.
            if (adIndexes.isEmpty()) {
                return null
            }
            // A uniform pick over the repeated indexes gives each ad a chance in proportion to its
            // entry count.
            val random = Random.nextInt(adIndexes.size)
            val ads: PublicAdsListResponse? =
                if (adList == null) null else adList!![adIndexes[random]]
            if (ads != null) {
                // Wraps the ad as a feed item with a fixed author label; contentType "2" makes
                // initListener route clicks to AdDetailActivity.
                val contents = PublicContents()
                contents.content = ads.description
                contents.createdByName = "广告推广"
                contents.type = ads.adType
                contents.contentType = "2"
                //设置别的参数
                contents.mediaUrl = ads.mediaUrl
                contents.likeCount = ads.likeCount
                contents.id = ads.id
                contents.createdOn = ads.createdOn
                contents.coverUrl = ads.coverUrl
                return contents
            }
        }
        return null
    }

    private fun authContentsDelete(position: Int) {
        // The id is read from the row at the position captured when the popup opened.
        val id: String =
            (if (mAdapter?.data?.get(position) == null) null else mAdapter?.data?.get(position)?.id).toString()
        UserRequest.authContentsDelete(id, object : DialogCallback<String>(activity) {
            override fun onResponse(response: SimpleResponse<String, String>?) {
                if (response != null && response.isSucceed) {
                    //删除成功
                    mAdapter?.removeAt(position)
                    val data = mAdapter?.data
                    if (data != null && data.size == 0) {
                        loadingView
                            ?.showNoData()
                    }
                }
            }

        })
    }

    private fun showDeletePopup(position: Int) {
        // Confirming in the popup is the only path that reaches authContentsDelete.
        val popup = DeletePopup(context as Activity)
        popup.setClickPopListener(object : DeletePopup.OnClickPop {
            override fun onClickItem() {
                authContentsDelete(position)
            }
        })
        XPopup.Builder(context as Activity)
            .autoOpenSoftInput(true)
            .asCustom(popup)
            .show()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentEvent(event: CommentEvent) {
        // Unlike like and favourite events, a comment event reloads even while this fragment is in
        // front.
        apiAuthUserCirclesContents(true, pageNo)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the registration made in initView so events stop reaching the destroyed
        // fragment.
        EventBus.getDefault().unregister(this)
    }
}
