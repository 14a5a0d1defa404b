/*
 * Search result list for videos: a sticky SearchEvent sets the keyword and starts a first-page
 * load, pull-to-refresh reloads page 1 and load-more asks for the next page. publicContents keeps
 * pageNo, requests 20 "VID" records per page from PUBRequest, and then either replaces the
 * adapter's list on refresh or appends to it on load-more. It also switches load-more on or off
 * from the response's total and current values. The fragment registers with EventBus in initView
 * and unregisters in onDestroy.
 */
package com.rensafen.simplelife.search

import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.response.PublicContentsResponse
import com.rensafen.simplelife.search.adapter.SearchPicVidAdapter
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import kotlinx.android.synthetic.main.fragment_search_video.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchVideoFragment : BaseFragment() {

    /**
     * Page requested last; a refresh resets it to 1 and load-more raises it before the call is
     * made.
     */
    private var pageNo = 1
    /**
     * Last searched keyword; while it is null an empty string is sent.
     */
    private var keywords: String? = null
    var mAdapter: SearchPicVidAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_search_video
    }

    override fun initView() {
        EventBus.getDefault().register(this)
        refreshLayout.setOnRefreshListener { publicContents(true) }
        refreshLayout.setOnLoadMoreListener { publicContents(false) }
        recycler_view?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        mAdapter = SearchPicVidAdapter()
        recycler_view?.adapter = mAdapter
    }

    override fun initListener() {
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            DetailsInsideActivity.startIntent(activity,mAdapter?.data?.get(position)?.id.toString())
        }
        // A retry after a no-network error starts again from page 1.
        loadingView?.registerNoNetworkRefresh {
            loadingView?.showLoading()
            publicContents(true)
        }
    }

    private fun publicContents(isRefresh: Boolean) {
        if (isRefresh) {
            pageNo = 1
            refreshLayout.setEnableLoadMore(true)
        } else {
            pageNo++
        }
        PUBRequest.publicContents("VID", keywords ?: "", 20,pageNo,
            object : DialogCallback<PublicContentsResponse>(activity,false) {
                override fun onResponse(response: SimpleResponse<PublicContentsResponse, String>?) {
                    // Load-more stays on only while total differs from current; for example total
                    // 3 and current 3 turns it off, and a null response makes both sides null, so
                    // it is off too.
                    refreshLayout?.setEnableLoadMore(response?.succeed()?.total != response?.succeed()?.current)
                    if (isRefresh){
                        // On refresh, null records fall through to the error view, which shows the
                        // server's failure text or else the data_error string.
                        response?.succeed()?.records?.run {
                            loadingView?.dismiss()
                            if (this.size <= 0){
                                loadingView?.showNoData(ResUtils.getStringFromResource(R.string.no_search_results))
                            }else{
                                mAdapter?.setList(this)
                            }
                        }?:loadingView?.showCommonError(response?.failed()?:ResUtils.getStringFromResource(R.string.data_error), -1)
                    }else {
                        response?.succeed()?.records?.apply {
                            // Load-more appends; null records append nothing, and step back to
                            // the page asked for.
                            mAdapter?.addData(this)
                        } ?: pageNo--
                    }
                }

                // Stops both indicators whichever one was running, so a failed call also ends the
                // spinner.
                override fun onEnd() {
                    super.onEnd()
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                }
            })
    }

    /**
     * Because delivery is sticky, a SearchEvent posted before this fragment registered still
     * reaches it once it registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessage(msg: SearchEvent) {
        loadingView?.showLoading()
        keywords = msg.keyword
        publicContents(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
