/*
 * Shows the user's block list in a paged RecyclerView with pull-to-refresh and load-more, and
 * unblocks a tapped entry after a confirm dialog. authBlockList is the single loader: a refresh
 * resets pageNo to 1 and replaces the adapter's list, while a load-more advances pageNo and
 * appends to it. pageNo is the state shared between these two paths. A successful unblock reloads
 * from page 1, so the entry leaves the list. LoadingView switches between loading, empty and error
 * states, and onEnd stops both the refresh and the load-more indicators.
 */
package com.rensafen.simplelife.setting

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthBlock
import com.rensafen.simplelife.network.response.AuthBlockListResponse
import com.rensafen.simplelife.publisher.widget.ShieldDialog
import com.rensafen.simplelife.setting.adapter.ShieldAdapter
import com.rensafen.simplelife.widget.LoadingView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.smart.refresh.layout.SmartRefreshLayout
import com.zwlee.xpopup.XPopup

@ActivityInject(layoutId = R.layout.activity_shield)
class ShieldActivity : BaseActivity() {

    /**
     * Page number of the latest request; it starts at 1 and returns to 1 on every refresh.
     */
    private var pageNo = 1
    private var mAdapter: ShieldAdapter? = null

    override fun initView() {
        whiteImmersionMode()
        findViewById<LinearLayout>(R.id.back_layout)?.setOnClickListener {
            finish()
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setOnRefreshListener {
            authBlockList(true)
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setOnLoadMoreListener {
            authBlockList(false)
        }

        findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager = LinearLayoutManager(this)
        // initListener attaches its click listener through mAdapter?, so the listener only takes
        // effect if this adapter already exists when initListener runs.
        mAdapter = ShieldAdapter()
        findViewById<RecyclerView>(R.id.recycler_view)?.adapter = mAdapter
        // The loading state is shown before the first request, and the response handlers later
        // replace it.
        findViewById<LoadingView>(R.id.loadingView)?.showLoading()
        authBlockList(true)

    }

    override fun initListener() {
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            (adapter.getItem(position) as AuthBlock?)?.let { item ->
                val shieldDialog = ShieldDialog(this, "YES")
                shieldDialog.setClickPopListener(object : ShieldDialog.OnClickPop {
                    override fun onClickConfirm() {
                        // The blocked user's id is sent as a string; only a succeeded response
                        // triggers the reload, so on failure the list stays as it is.
                        UserRequest.cancelBlock(
                            item.blockedUserId.toString(),
                            object : DialogCallback<String>(this@ShieldActivity) {
                                override fun onResponse(response: SimpleResponse<String, String>?) {
                                    if (response?.isSucceed() == true) {
                                        authBlockList(true)
                                    }
                                }
                            }
                        )
                    }
                })
                XPopup.Builder(this)
                    .autoOpenSoftInput(true)
                    .asCustom(shieldDialog)
                    .show()
            }
        }
    }

    /**
     * No shown call passes lastPageNo, so it stays 1. For example, a refresh asks for page 1 with
     * a size of 20, and two load-mores then ask for pages 2 and 3, each with a size of 20.
     */
    private fun authBlockList(isRefresh: Boolean, lastPageNo: Int = 1) {
        if (isRefresh) {
            pageNo = 1
            // Load-more is switched back on with every refresh.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        } else {
            // pageNo advances before the request is sent; an answer without data takes it back.
            pageNo += 1
        }
        UserRequest.authBlockList(
            pageNo,
            lastPageNo * 20,
            object : DialogCallback<AuthBlockListResponse>(this) {
                override fun onResponse(response: SimpleResponse<AuthBlockListResponse, String>?) {
                    if (isRefresh) {
                        // isSuccess is the result of let, which is null when the response,
                        // succeed() or records is null; with records present it is Unit.
                        val isSuccess = response?.succeed()?.records?.let { dataList ->
                            findViewById<LoadingView>(R.id.loadingView).dismiss()
                            // An empty first page empties the list and shows the no-data view.
                            if (dataList.size <= 0) {
                                mAdapter?.setList(dataList)
                                findViewById<LoadingView>(R.id.loadingView)?.showNoData()
                            } else {
                                mAdapter?.setList(dataList)
                            }
                        }
                        if (isSuccess == null) {
                            findViewById<LoadingView>(R.id.loadingView)?.showNoData()
                        }
                    } else {
                        // On load-more, a null response or null records appends nothing, and a
                        // failed one leaves its page to be asked for again.
                        response?.succeed()?.records?.let { dataList ->
                            mAdapter?.addData(dataList)
                        }
                        // For example, if pageNo is 2, a load-more raises it to 3, and a null
                        // succeed() brings it back to 2, so the next load-more sends 3 again.
                        if (response?.succeed() == null) {
                            pageNo -= 1
                        }
                    }
                }

                // The retry registered here always reloads from page 1, whichever kind of request
                // failed, and this path leaves pageNo as it is.
                override fun onException(e: Exception?) {
                    findViewById<LoadingView>(R.id.loadingView)?.showCommonError("无数据", -1)
                    findViewById<LoadingView>(R.id.loadingView)?.registerNoNetworkRefresh {
                        findViewById<LoadingView>(R.id.loadingView)?.showLoading()
                        authBlockList(true)
                    }

                }

                override fun onEnd() {
                    super.onEnd()
                    // Both finish calls run, so the active indicator stops whether this was a
                    // refresh or a load-more.
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                }
            }
        )
    }

    companion object {
        /**
         * A null context is ignored and no screen opens.
         */
        fun startIntent(context: Activity?) {
            context?.let {
                val intent = Intent(it, ShieldActivity::class.java)
                it.startActivity(intent)
            }
        }
    }
}
