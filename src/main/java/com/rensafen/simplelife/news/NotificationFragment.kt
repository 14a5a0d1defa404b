package com.rensafen.simplelife.news

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.chat.ChatActivity
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthNotices
import com.rensafen.simplelife.network.response.AuthNoticesResponse
import com.rensafen.simplelife.news.adapter.NotificationAdapter
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.KeyboardUtil
import com.zwlee.utilcode.ResUtils
import kotlinx.android.synthetic.main.fragment_notification.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotificationFragment : BaseFragment() {
    var mAdapter: NotificationAdapter? = null
    private var headerView: View? = null
    private var userIcon: GlideImageView? = null
    private var userName: TextView? = null
    var unreadCount: TextView? = null

    private var pageNo = 1

    override fun getLayoutId(): Int {
        return R.layout.fragment_notification
    }

    override fun initView() {
        EventBus.getDefault().register(this)
        recycler_view?.layoutManager = LinearLayoutManager(activity)
        mAdapter = NotificationAdapter()
        recycler_view?.adapter = mAdapter
        headerView = LayoutInflater.from(activity)
            .inflate(R.layout.item_news_notification, recycler_view, false)
        userIcon = headerView?.findViewById(R.id.user_icon)
        userName = headerView?.findViewById(R.id.user_name)
        unreadCount = headerView?.findViewById(R.id.unreadCount)
        userIcon?.loadDrawable(R.drawable.system_message)
        userName?.text = ResUtils.getStringFromResource(R.string.news_system_message)
        headerView?.let { mAdapter?.addHeaderView(it) }
        loadingView?.showLoading()
        authNotices(true)
        systemMsg()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initListener() {
        refreshLayout?.setOnRefreshListener {
            editNickName?.setText("")
            authNotices(true)
            systemMsg()
        }
        refreshLayout?.setOnLoadMoreListener {
            editNickName?.setText("")
            authNotices(false)
        }
        mAdapter?.setOnItemClickListener { _, _, position ->
            val record = mAdapter?.data?.get(position)
            ChatActivity.startIntent(
                activity,
                record?.createdById?.toString(),
                record?.createdByName
            )
        }
        headerView?.setOnClickListener {
            SystemMessageActivity.startIntent(activity)
        }
        loadingView.registerNoNetworkRefresh {
            authNotices(true)
        }
        select_person?.setOnClickListener { SelectChatActivity.startIntent(activity) }
        editNickName.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(editNickName.text.trim())) {
                    KeyboardUtil.hideKeyboard(v)
                    editNickName.clearFocus()
                    filterList()
                }
            }
            true
        }
        editNickName?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s.toString())) {
                    clear?.visibility = View.GONE
                } else {
                    clear?.visibility = View.VISIBLE
                }
            }
        })
        clear?.setOnClickListener {
            editNickName?.setText("")
            mAdapter?.setList(recordsList)
        }
    }

    private fun authNotices(isRefresh: Boolean) {
        if (isRefresh) {
            pageNo = 1
            refreshLayout.setEnableLoadMore(true)
        } else {
            pageNo++
        }
        UserRequest.authNotices(
            "MESSAGE",
            pageNo,
            20,
            object : DialogCallback<AuthNoticesResponse>(activity) {
                override fun onException(e: Exception) {
                    super.onException(e)
                    if (!isRefresh) {
                        pageNo--
                        refreshLayout?.finishLoadMore()
                    }
                    loadingView?.showCommonError("", null)
                }

                override fun onResponse(response: SimpleResponse<AuthNoticesResponse, String>?) {
                    refreshLayout.finishRefresh()
                    response?.succeed()?.let {
                        if (isRefresh) {
                            loadingView?.dismiss()
                            recordsList.clear()
                        }
                        it.records?.let { recordsList.addAll(it) }
                        mAdapter?.setList(recordsList)
                        if (it.pages == it.current) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            refreshLayout.finishLoadMore()
                        }
                        if (mAdapter != null && mAdapter!!.data != null && mAdapter!!.data.size == 0) {
                            loadingView?.showNoData()
                        }
                    }
                }
            })
    }

    private fun systemMsg() {
        UserRequest.authNotices(
            "NOTICE",
            1,
            20,
            object : DialogCallback<AuthNoticesResponse>(activity) {
                override fun onResponse(response: SimpleResponse<AuthNoticesResponse, String>?) {
                    response?.succeed()?.let {
                        if (it.unreadCount != 0) {
                            unreadCount?.visibility = View.VISIBLE
                            unreadCount?.text = it.unreadCount.toString()
                        } else {
                            unreadCount?.visibility = View.GONE
                        }
                    }
                }
            })
    }

    private var filteredList = arrayListOf<AuthNotices>()
    var recordsList = arrayListOf<AuthNotices>()

    // Shows only the loaded records whose sender name contains the search text
    private fun filterList() {
        val str = editNickName.text.toString()
        filteredList.clear()
        recordsList.forEachIndexed { _, record ->
            if (record.createdByName?.contains(str) == true) {
                filteredList.add(record)
            }
        }
        mAdapter?.setList(filteredList)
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
