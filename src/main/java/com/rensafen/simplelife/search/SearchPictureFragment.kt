/*
 * Shows picture search results in a two-column staggered grid and pages through a remote content
 * query with pull-to-refresh and load-more. A sticky search event stores the keyword and starts a
 * fresh first-page load. Refresh resets the page counter to 1, and load-more advances it. The
 * response callback then replaces the list, appends to it, or shows an empty or error state on the
 * loading view. The fragment subscribes to the event bus in initView and unsubscribes in
 * onDestroy.
 */
package com.rensafen.simplelife.search

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.response.PublicContentsResponse
import com.rensafen.simplelife.search.adapter.SearchPicVidAdapter
import com.rensafen.simplelife.widget.LoadingView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.smart.refresh.layout.SmartRefreshLayout
import com.zwlee.utilcode.ResUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchPictureFragment : BaseFragment() {
    var mAdapter: SearchPicVidAdapter? = null
    private var keywords: String? = null
    /**
     * Page counter sent with each request; it is reset to 1 on refresh, and it steps back by one
     * when a load-more returns no records.
     */
    private var pageNo = 1

    override fun initView() {

        // Because onMessage is a sticky subscriber, a search event posted before this point is
        // delivered on registration and triggers the first load.
        EventBus.getDefault().register(this)

        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setOnRefreshListener {
            publicContents(true)
        }

        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setOnLoadMoreListener {
            publicContents(false)
        }

        view?.findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        mAdapter = SearchPicVidAdapter()
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = mAdapter
    }

    override fun initListener() {

        // Opens the detail screen for the tapped record, passing that record's id as a string.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            val id = mAdapter?.data?.get(position)?.id.toString()

            DetailsInsideActivity.startIntent(activity, id)
        }

        // The no-network retry action repeats a first-page load and shows the loading state while
        // it runs.
        view?.findViewById<LoadingView>(R.id.loadingView)?.registerNoNetworkRefresh {
            view?.findViewById<LoadingView>(R.id.loadingView)?.showLoading()
            publicContents(true)
        }
    }

    private fun publicContents(isRefresh: Boolean) {
        if (isRefresh) {
            pageNo = 1
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setEnableLoadMore(true)
        } else {
            pageNo++
        }

        // Asks for 20 "PIC" records per page; a null keyword is sent as an empty string.
        PUBRequest.publicContents(
            "PIC",
            keywords ?: "",
            20,
            pageNo,
            object : DialogCallback<PublicContentsResponse>(activity, false) {
                override fun onResponse(response: SimpleResponse<PublicContentsResponse, String>?) {
                    // Load-more stays enabled only while the response's total differs from its
                    // current, so total 3 with current 3 turns it off; a null response compares
                    // null with null and also turns it off.
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                        ?.setEnableLoadMore(response?.succeed()?.total != response?.succeed()?.current)

                    if (!isRefresh) {
                        // Appends the next page; if records are null, the counter is decremented
                        // so the same page is requested again on the next load-more.
                        response?.succeed()?.records?.let { mAdapter?.addData(it) } ?: pageNo--
                    } else {
                        response?.succeed()?.records?.let {
                            view?.findViewById<LoadingView>(R.id.loadingView)?.dismiss()
                            // An empty first page shows the no-results message and leaves the
                            // adapter list as it was.
                            if (it.size <= 0) {
                                view?.findViewById<LoadingView>(R.id.loadingView)
                                    ?.showNoData(ResUtils.getStringFromResource(R.string.no_search_results))
                            } else {
                                mAdapter?.setList(it)
                            }
                        } ?: run {
                            view?.findViewById<LoadingView>(R.id.loadingView)?.showCommonError(
                                response?.failed() ?: ResUtils.getStringFromResource(R.string.data_error),
                                -1
                            )
                        }
                    }
                }

                override fun onEnd() {
                    super.onEnd()
                    // Both indicators are finished, whichever one started this request.
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                }
            })
    }

    /**
     * Delivered on the main thread, so the view can be updated directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessage(msg: SearchEvent) {
        view?.findViewById<LoadingView>(R.id.loadingView)?.showLoading()
        this@SearchPictureFragment.keywords = msg.keyword

        publicContents(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_search_picture
    }

}
