/*
 * Shows LIKE and FAVOURITE notices as a list that loads page by page as the user scrolls. initView
 * builds the RecyclerView and adapter and asks for page 1, and initListener then hooks load-more,
 * item taps and the no-network retry to that adapter. Every load goes through authNotices, which
 * shares pageNo with the load-more listener. Login and logout events arriving over EventBus reload
 * the list or show the empty state.
 */
package com.rensafen.simplelife.news

import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthNoticesResponse
import com.rensafen.simplelife.news.adapter.CollectionAdapter
import com.rensafen.simplelife.widget.CustomLoadMoreView
import com.zwlee.network.simple.SimpleResponse
import kotlinx.android.synthetic.main.fragment_collection.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CollectionFragment : BaseFragment() {

    private var mAdapter: CollectionAdapter? = null
    /**
     * Holds the page last requested, starting at 1; the load-more listener raises it before
     * asking, and a failed load-more lowers it again.
     */
    private var pageNo = 1

    override fun getLayoutId(): Int {
        return R.layout.fragment_collection
    }

    override fun initView() {
        // Registered here and unregistered in onDestroy, so the two subscribers below get events
        // only between these calls.
        EventBus.getDefault().register(this)
        recycler_view?.layoutManager = LinearLayoutManager(activity)
        mAdapter = CollectionAdapter()
        recycler_view?.adapter = mAdapter
        mAdapter?.loadMoreModule?.loadMoreView = CustomLoadMoreView()
        mAdapter?.loadMoreModule?.isAutoLoadMore = true
        // With this off, a first page too short to fill the screen never starts load-more on its
        // own.
        mAdapter?.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false
        authNotices(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initListener() {

        // These listeners reach the adapter through safe calls, so they attach only if initView
        // has already created mAdapter.
        mAdapter?.loadMoreModule?.setOnLoadMoreListener {
            pageNo++
            authNotices(false)
        }

        mAdapter?.setOnItemClickListener { adapter, view, position ->
            DetailsInsideActivity.startIntent(activity, mAdapter?.data?.get(position)?.sourceContentId.toString())
        }

        loadingView.registerNoNetworkRefresh { authNotices(true) }
    }

    private fun authNotices(refresh: Boolean) {
        if (refresh) {
            // a refresh always starts again from the first page
            pageNo = 1
            loadingView?.showLoading()
        }
        val types = "LIKE,FAVOURITE"
        // Asks for 20 records of the given comma-separated types on page pageNo.
        UserRequest.authNotices(types, pageNo, 20, object : DialogCallback<AuthNoticesResponse>(activity) {
            override fun onResponse(response: SimpleResponse<AuthNoticesResponse, String>?) {
                loadingView?.dismiss()
                if (response?.succeed() == null && !refresh) {
                    // A failed load-more steps back to the page it asked for; its footer retries it.
                    pageNo--
                    mAdapter?.loadMoreModule?.loadMoreFail()
                }
                response?.succeed()?.let {
                    if (refresh) {
                        mAdapter?.setList(it.records)
                    } else {
                        it.records?.let { list -> mAdapter?.addData(list) }
                    }
                    // When the reply's current page equals its page count, the list is finished:
                    // current 3 of 3 pages ends load-more, while 2 of 3 lets the footer ask for
                    // page 3.
                    if (it.current == it.pages) {
                        mAdapter?.loadMoreModule?.loadMoreEnd()
                    } else {
                        mAdapter?.loadMoreModule?.loadMoreComplete()
                    }
                    // The whole adapter list is tested after the merge, so an empty later page
                    // leaves rows already shown in place.
                    if (mAdapter?.data?.size == 0) {
                        loadingView?.showNoData()
                    }
                }
            }

            override fun onException(e: Exception?) {
                super.onException(e)
                // A failed refresh swaps in the general error state; a load-more failure keeps the list.
                if (refresh) loadingView?.showCommonError("", null)
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExitLogin(event: LoginManager.LogOutSuccess) {
        loadingView?.showNoData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(event: LoginManager.LoginSuccess) {
        authNotices(true)
    }
}
