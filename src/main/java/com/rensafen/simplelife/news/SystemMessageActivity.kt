/*
 * Shows a paged list of notices, with pull-to-refresh and load-more. Both gestures go through
 * authNotices, which resets or advances pageNo and then either replaces the adapter's data with
 * the first page or appends the next page. An empty first page or a request error puts the loading
 * view into a state whose retry starts a fresh refresh. Every request ends by stopping both the
 * refresh and the load-more indicators.
 */
package com.rensafen.simplelife.news

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthNoticesResponse
import com.rensafen.simplelife.news.adapter.SystemMessageAdapter
import com.zwlee.network.simple.SimpleResponse
import kotlinx.android.synthetic.main.activity_system_message.*

@ActivityInject(layoutId = R.layout.activity_system_message)
class SystemMessageActivity : BaseActivity() {

    var mAdapter: SystemMessageAdapter? = null
    // Reset to 1 on refresh and incremented before each load-more request (stepped back if it fails).
    private var pageNo = 1

    override fun initView() {
        whiteImmersionMode()

        // These listeners are registered before the adapter is created; the adapter is used only
        // once a response arrives.
        refreshLayout.setOnRefreshListener {
            authNotices(true)
        }
        refreshLayout.setOnLoadMoreListener {
            authNotices(false)
        }
        //显示列表
        recycler_view?.layoutManager = LinearLayoutManager(this)
        mAdapter = SystemMessageAdapter()
        recycler_view?.adapter = mAdapter
        loadingView?.showLoading()
        authNotices(true)

    }

    override fun initListener() {
        back_layout?.setOnClickListener {
            finish()
        }
        mAdapter?.setOnItemClickListener { adapter, view, position ->

        }
    }

    // isRefresh true restarts from page 1 and replaces the list; false asks for the following page
    // and appends it. Example: after a refresh and two load-mores pageNo is 3, and the next
    // refresh sets it back to 1.
    fun authNotices(isRefresh: Boolean) {
        if (isRefresh) {
            pageNo = 1
            refreshLayout.setEnableLoadMore(true)
        }else{
            pageNo++
        }
        // Asks for notices of type "NOTICE", 20 per page.
        UserRequest.authNotices("NOTICE", pageNo, 20, object : DialogCallback<AuthNoticesResponse>(this) {
            override fun onResponse(response: SimpleResponse<AuthNoticesResponse, String>?) {
                if (isRefresh) {
                    // The loading view is dismissed only when the response carries records; an
                    // empty first page shows the no-data state, whose retry shows the loader and
                    // refreshes again.
                    response?.succeed()?.records?.also {
                        loadingView.dismiss()
                        if (it.size > 0) {
                            mAdapter?.setList(it)
                        } else {
                            loadingView?.showNoData(
                                callback = {
                                    loadingView?.showLoading()
                                    authNotices(true)
                                })
                        }
                    }
                } else {
                    // A later page is added after the rows already shown; a null result adds
                    // nothing.
                    response?.succeed()?.records?.also {
                        mAdapter?.addData(it)
                    }
                }
            }

            override fun onException(e: Exception?) {
                // A failed load-more steps back to the page it asked for.
                if (!isRefresh) pageNo--
                loadingView?.showCommonError("无数据", -1)
                // Retrying from the error state always reloads from the first page.
                loadingView?.registerNoNetworkRefresh {
                    loadingView?.showLoading()
                    authNotices(true)
                }
            }

            // Both indicators are stopped, whichever gesture started the request.
            override fun onEnd() {
                super.onEnd()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

    companion object {
        /**
         * Does nothing when context is null.
         */
        fun startIntent(context: Activity?) {
            context?.let {
                val intent = Intent(it, SystemMessageActivity::class.java)
                it.startActivity(intent)
            }
        }
    }
}
