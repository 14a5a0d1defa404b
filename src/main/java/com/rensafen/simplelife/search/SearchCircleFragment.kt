/*
 * Lists circles that match a search keyword, 20 per page, and opens a circle's details on tap. A
 * sticky SearchEvent sets the keyword and starts a fresh search. Pull-to-refresh restarts at page
 * 1, and load-more fetches the next page. A refresh response replaces the rows or shows a no-data
 * or error state, while a load-more response appends rows. The EventBus registration made in
 * initView is undone in onDestroy.
 */
package com.rensafen.simplelife.search

import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.CircleDetailsActivity
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.response.PublicCirclesResponse
import com.rensafen.simplelife.search.adapter.SearchCircleAdapter
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import kotlinx.android.synthetic.main.fragment_search_circle.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchCircleFragment : BaseFragment() {

    var mAdapter: SearchCircleAdapter? = null
    private var pageNo = 1
    private var keywords: String? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_search_circle
    }

    override fun initView() {
        // Registering here delivers any sticky SearchEvent that was already posted, so a search
        // made before this fragment existed still runs.
        EventBus.getDefault().register(this)
        refreshLayout.setOnRefreshListener { searchCircles(true) }
        refreshLayout.setOnLoadMoreListener { searchCircles(false) }
        recycler_view?.layoutManager = LinearLayoutManager(activity)
        mAdapter = SearchCircleAdapter()
        recycler_view?.adapter = mAdapter
    }

    override fun initListener() {
        mAdapter?.setOnItemClickListener { _, _, position ->
            CircleDetailsActivity.startIntent(activity, mAdapter?.data?.get(position)?.id.toString())
        }
        // A retry after a network failure shows the loading state and reruns page 1 with the
        // current keyword.
        loadingView?.registerNoNetworkRefresh {
            loadingView?.showLoading()
            searchCircles(true)
        }
    }

    /**
     * A refresh resets pageNo to 1 and re-enables load-more, while load-more raises pageNo before
     * the request, so the first load-more after a refresh asks for page 2.
     */
    private fun searchCircles(isRefresh: Boolean) {
        if (isRefresh) {
            pageNo = 1
            refreshLayout.setEnableLoadMore(true)
        } else {
            pageNo++
        }
        // A null keyword is sent as an empty string.
        PUBRequest.searchCircles(keywords ?: "", 20, pageNo, object : DialogCallback<PublicCirclesResponse>(activity, false) {
            override fun onResponse(response: SimpleResponse<PublicCirclesResponse, String>?) {
                // Load-more stays on only while total and current differ in the success body; with
                // no success body both are null, so they compare equal and load-more is turned
                // off.
                refreshLayout?.setEnableLoadMore(response?.succeed()?.total != response?.succeed()?.current)
                if (isRefresh) {
                    response?.succeed()?.records?.let {
                        loadingView?.dismiss()
                        // With an empty record list, setList is not called and the
                        // no-search-results message is shown instead.
                        if (it.size > 0) {
                            mAdapter?.setList(it)
                        } else {
                            loadingView?.showNoData(ResUtils.getStringFromResource(R.string.no_search_results))
                        }
                    } ?: run {
                        // With no records on refresh, the failure text is shown, or the data_error
                        // string when failed() gives null.
                        loadingView?.showCommonError(response?.failed() ?: ResUtils.getStringFromResource(R.string.data_error), -1)
                    }
                } else {
                    response?.succeed()?.records?.let {
                        // Load-more appends to the list; missing records add nothing and step
                        // back to the page asked for.
                        mAdapter?.addData(it)
                    } ?: pageNo--
                }
            }

            // Both indicators are finished whichever kind of request this was.
            override fun onEnd() {
                super.onEnd()
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
            }
        })
    }

    /**
     * Delivery on the main thread lets each keyword, including one posted before registration,
     * show the loading view and start a page-1 search.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessage(msg: SearchEvent) {
        loadingView?.showLoading()
        this.keywords = msg.keyword
        searchCircles(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
