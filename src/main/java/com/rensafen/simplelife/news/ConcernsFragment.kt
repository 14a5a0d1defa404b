/*
 * Shows a paged list of "FOLLOW" notices in a RecyclerView, fetched 20 at a time through
 * UserRequest.authNotices. initView builds the adapter and its load-more footer, then starts the
 * first refresh. initListener hooks load-more, item clicks and the no-network retry onto that
 * adapter, so it only takes effect once initView has run. pageNo is shared by all requests: a
 * refresh resets it to 1, load-more advances it, and a failed load-more steps it back. EventBus
 * login events trigger a refresh and logout events show the empty view, between registration in
 * initView and unregistration in onDestroy.
 */
package com.rensafen.simplelife.news

import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthNoticesResponse
import com.rensafen.simplelife.news.adapter.ConcernsAdapter
import com.rensafen.simplelife.publisher.PublisherActivity
import com.rensafen.simplelife.widget.CustomLoadMoreView
import com.zwlee.network.simple.SimpleResponse
import kotlinx.android.synthetic.main.fragment_concerns.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConcernsFragment : BaseFragment() {

    private var mAdapter: ConcernsAdapter? = null
    /**
     * 1-based number of the page most recently requested.
     */
    private var pageNo = 1

    override fun initView() {
        EventBus.getDefault().register(this)
        recycler_view?.layoutManager = LinearLayoutManager(activity)
        mAdapter = ConcernsAdapter()
        recycler_view?.adapter = mAdapter
        mAdapter?.loadMoreModule?.loadMoreView = CustomLoadMoreView()
        mAdapter?.loadMoreModule?.isAutoLoadMore = true
        // Stops load-more from firing when the first page does not fill the screen.
        mAdapter?.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false

        authNotices(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initListener() {
        mAdapter?.loadMoreModule?.setOnLoadMoreListener {
            // Incremented before the request, so the first scroll after a refresh asks for page 2.
            pageNo++
            authNotices(false)
        }

        // Opens the publisher screen for the clicked notice's creator id.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            PublisherActivity.startIntent(
                activity,
                mAdapter?.data?.get(position)?.createdById.toString()
            )
        }

        loadingView.registerNoNetworkRefresh {
            authNotices(true)
        }
    }

    private fun authNotices(isRefresh: Boolean) {
        if (isRefresh) {
            pageNo = 1
            loadingView?.showLoading()
        }
        UserRequest.authNotices(
            "FOLLOW",
            pageNo,
            20,
            object : DialogCallback<AuthNoticesResponse>(activity) {
                override fun onResponse(response: SimpleResponse<AuthNoticesResponse, String>?) {
                    loadingView?.dismiss()
                    // A response without a success body counts as failure; a failed refresh only
                    // dismisses the loading view here.
                    if (response?.succeed() == null && !isRefresh) {
                        // A failed load-more steps back to the page it asked for; its footer retries it.
                        pageNo--
                        mAdapter?.loadMoreModule?.loadMoreFail()
                    }
                    response?.succeed()?.also {
                        if (isRefresh) {
                            // A refresh replaces the whole list, while later pages are appended
                            // below.
                            mAdapter?.setList(it.records)
                        } else {
                            it.records?.also { records ->
                                mAdapter?.addData(records)
                            }
                        }
                        // The footer ends when the returned page is the last one; for example,
                        // current 3 of pages 3 ends it, while current 2 of 3 keeps load-more
                        // enabled.
                        if (it.current == it.pages) {
                            mAdapter?.loadMoreModule?.loadMoreEnd()
                        } else {
                            mAdapter?.loadMoreModule?.loadMoreComplete()
                        }

                        // Checked after the data is applied, so an empty first page shows the
                        // no-data view.
                        if (mAdapter?.data?.size == 0) {
                            loadingView?.showNoData()
                        }
                    }
                }

                override fun onException(e: Exception?) {
                    super.onException(e)
                    // Only a refresh replaces the screen with the error view; a load-more
                    // exception leaves the list as it is.
                    if (isRefresh) loadingView?.showCommonError("", null)
                }
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExitLogin(event: LoginManager.LogOutSuccess) {
        // Shows the empty view over the list without clearing the adapter's data.
        loadingView?.showNoData()

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(event: LoginManager.LoginSuccess) {
        authNotices(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_concerns
    }
}
