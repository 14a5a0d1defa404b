/*
 * Shows COMMENT and Q notices as a list that loads page by page as the user scrolls. Above the
 * list sits a bar that asks the user to allow notifications. initView builds the adapter and asks
 * for page 1, and authNotices shares pageNo with the load-more listener, which raises it before
 * each further request. onResume decides on every return whether the bar shows, and closing the
 * bar stores a flag in FileConfig that keeps it hidden afterwards. Login and logout events over
 * EventBus reload the list or show the empty state.
 */
package com.rensafen.simplelife.news

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthNoticesResponse
import com.rensafen.simplelife.news.adapter.CommentsAdapter
import com.rensafen.simplelife.utils.NotificationUtil
import com.rensafen.simplelife.widget.CustomLoadMoreView
import com.zwlee.network.simple.SimpleResponse
import kotlinx.android.synthetic.main.fragment_comments.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommentsFragment : BaseFragment() {

    private var mAdapter: CommentsAdapter? = null
    /**
     * Holds the page last requested, starting at 1; a failed load-more lowers it again so the
     * retry asks for the same page.
     */
    private var pageNo = 1

    override fun getLayoutId(): Int {
        return R.layout.fragment_comments
    }

    override fun initView() {
        // Registered here and unregistered in onDestroy, so the login and logout subscribers get
        // events only between these calls.
        EventBus.getDefault().register(this)
        recycler_view?.layoutManager = LinearLayoutManager(activity)
        mAdapter = CommentsAdapter()
        recycler_view?.adapter = mAdapter
        mAdapter?.loadMoreModule?.loadMoreView = CustomLoadMoreView()
        mAdapter?.loadMoreModule?.isAutoLoadMore = true
        // With this off, a first page that does not fill the screen never starts load-more on its
        // own.
        mAdapter?.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false
        authNotices(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The check runs on each resume, so coming back from the system settings with notifications
     * now allowed hides the bar.
     */
    override fun onResume() {
        super.onResume()
        // The flag stays false until the user closes the bar with notice_off.
        val notificationBool = FileConfig.get().getBoolean("Notification", false)
        // show the hint bar unless it was closed before or notifications are already allowed
        val isShowTopLayout = notificationBool == false && !NotificationUtil.isPermissionOpen(activity)
        topLayout?.apply {
            if (isShowTopLayout) {
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
    }

    override fun initListener() {

        notification_permission?.setOnClickListener {
            NotificationUtil.openPermissionSetting(activity)
        }

        // Storing the flag makes later onResume calls keep the bar hidden, even while
        // notifications are still off.
        notice_off?.setOnClickListener {
            topLayout?.visibility = View.GONE
            FileConfig.get().setBooleanApply("Notification", true)
        }

        // The listeners below use safe calls on mAdapter, so they attach only after initView has
        // created it.
        mAdapter?.loadMoreModule?.setOnLoadMoreListener {
            pageNo++
            authNotices(false)
        }

        mAdapter?.setOnItemClickListener { _, _, position ->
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
        val types = "COMMENT,Q"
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
                    // A current page equal to the page count ends load-more: current 2 of 2 pages
                    // stops it, and 1 of 2 lets the footer ask for page 2.
                    if (it.current == it.pages) {
                        mAdapter?.loadMoreModule?.loadMoreEnd()
                    } else {
                        mAdapter?.loadMoreModule?.loadMoreComplete()
                    }
                    // The adapter's whole list is tested, so only an empty list shows the no-data
                    // state.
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
        // Logout switches to the empty state without clearing the adapter's rows.
        loadingView?.showNoData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(event: LoginManager.LoginSuccess) {
        // A new login reloads from page 1.
        authNotices(true)
    }
}
