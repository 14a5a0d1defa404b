/*
 * Shows a list of circles, lets the user pick one, and posts the pick through EventBus before
 * closing. On start it loads the user's joined circles, and that request's onEnd then loads page
 * one of public circles. With no search keyword, public circles minus the joined ones are appended
 * after the joined list. With a keyword, the search results replace the whole list. pageNo,
 * keywords and userCircles are shared between the two loaders, and the preselected row is found by
 * matching the passed-in circle by id and name.
 */
package com.rensafen.simplelife.publish

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.recyclerview.widget.LinearLayoutManager

import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.rensafen.simplelife.network.response.PublicCirclesResponse
import com.rensafen.simplelife.publish.adapter.PublishCirclesAdapter
import com.rensafen.simplelife.widget.ClearEditText
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.KeyboardUtil

import com.tencent.bugly.crashreport.BuglyLog

import kotlinx.android.synthetic.main.activity_publish_circles.*

import org.greenrobot.eventbus.EventBus

@ActivityInject(layoutId = R.layout.activity_publish_circles)
class PublishCirclesActivity : BaseActivity() {
    /**
     * Page to request next: a refresh resets it to 1, and load-more increments it before the
     * request goes out.
     */
    private var pageNo = 1
    /**
     * First page of public circles in browse mode, with the joined circles removed.
     */
    private var publicCircles: ArrayList<AuthUserCirclesResponse>? = null
    /**
     * Joined circles from authUserCircles; their count offsets indexes found in the public list.
     */
    private var userCircles: ArrayList<AuthUserCirclesResponse>? = null
    /**
     * Circle handed in through the "choose" extra, used only to preselect a row.
     */
    private var chooseCircles: AuthUserCirclesResponse? = null
    private var mAdapter: PublishCirclesAdapter? = null
    /**
     * Null or empty means browse mode, anything else means search mode; refresh picks its loader
     * by this.
     */
    private var keywords: String? = null
    override fun initView() {
        whiteImmersionMode()
        // Without the extra this is null, so getIndexOf yields -1 and no row starts selected.
        chooseCircles =
            intent.getSerializableExtra("choose") as AuthUserCirclesResponse?
        recycler_view?.layoutManager = LinearLayoutManager(this)
        mAdapter = PublishCirclesAdapter()
        recycler_view?.adapter = mAdapter
        // Starts the chain: joined circles first, then public circles from that callback's onEnd.
        authUserCircles()
    }

    override fun initListener() {
        back?.setOnClickListener {
            finish()
        }

        determine_btn?.setOnClickListener {
            // A negative selected index means no row is chosen, which is what getIndexOf gives
            // when nothing matched.
            if ((mAdapter?.selected ?: 0) < 0) {
                ToastUtil.showToast("请选择一个圈子")
            } else {
                val response = mAdapter?.getItem(mAdapter?.selected ?: 0)
                // The choice reaches listeners only through the default EventBus; no result intent
                // is set before finishing.
                EventBus.getDefault().post(OnChooseCircles(response))
                finish()
            }
        }
        // The search key acts only on non-blank text, and returning true consumes the IME action
        // in every case.
        edit_search.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (edit_search.text.trim().isNotEmpty()) {
                    KeyboardUtil.hideKeyboard(v)
                    edit_search.clearFocus()
                    keywords = edit_search.text.trim().toString()
                    publicCircles(true)
                }
            }
            true
        }
        // Every text change also searches; clearing the field returns to browse mode and reloads
        // the joined circles.
        edit_search.setOnTextChangedListener(object : ClearEditText.OnTextChangedListener {
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (TextUtils.isEmpty(s.toString())) {
                    // 清空搜索的内容执行需要的操作
                    keywords = null
                    authUserCircles()
                } else {
                    keywords = edit_search.text.trim().toString()
                    publicCircles(true)
                }
            }

            override fun onFocusChange(v: View, hasFocus: Boolean) {
            }
        })


        // Pull-to-refresh reloads whichever mode the current keywords select.
        refreshLayout.setOnRefreshListener {
            if (keywords.isNullOrEmpty()) {
                authUserCircles()
            } else {
                publicCircles(true)
            }

        }
        // Load-more always pages public circles with the current keywords.
        refreshLayout.setOnLoadMoreListener {
            publicCircles(false)
        }
    }

    /**
     * Fetches the joined circles, hands them to the adapter with setJoinedCircle and preselects
     * the passed-in circle if it is among them; onEnd then requests public circles page one.
     */
    private fun authUserCircles() {
        UserRequest.authUserCircles(object :
            DialogCallback<PublicCirclesResponse>(this@PublishCirclesActivity) {
            override fun onResponse(response: SimpleResponse<PublicCirclesResponse, String>?) {
                response?.succeed()?.let {
                    it.records?.let { records ->
                        userCircles = records
                        BuglyLog.e(
                            "chooseLocation",
                            "chooseLocation1111 = ${
                                getIndexOf(
                                    records,
                                    chooseCircles,
                                )
                            }"
                        )
                        // This is a direct index, because the joined records occupy the start of
                        // the adapter.
                        mAdapter?.selected = getIndexOf(records, chooseCircles)
                        mAdapter?.setJoinedCircle(userCircles)
                    }
                }
            }

            override fun onEnd() {
                super.onEnd()
                publicCircles(true)
            }
        })
    }

    /**
     * A refresh resets paging and re-enables load-more; otherwise the next page is appended. The
     * response decides whether more pages remain.
     */
    fun publicCircles(isRefresh: Boolean) {
        if (isRefresh) {
            pageNo = 1
            refreshLayout.setEnableLoadMore(true)
        } else {
            pageNo++
        }
        PUBRequest.publicCircles(
            "ALL",
            keywords,
            999,
            pageNo,
            object :
                DialogCallback<PublicCirclesResponse>(this@PublishCirclesActivity) {
                override fun onResponse(response: SimpleResponse<PublicCirclesResponse, String>?) {
                    refreshLayout.finishRefresh()
                    if (isRefresh) {
                        response?.succeed()?.let {
                            it.records?.let { records ->
                                if (keywords.isNullOrEmpty()) {
                                    publicCircles = records
                                    // Drops joined circles so none is listed twice; removal relies
                                    // on AuthUserCirclesResponse equality.
                                    userCircles?.let { userCircle ->
                                        publicCircles?.removeAll(userCircle)
                                    }
                                    publicCircles?.let { publicCircle ->
                                        if (mAdapter?.selected == -1) {
                                            BuglyLog.e(
                                                "chooseLocation",
                                                "chooseLocation2222 = ${
                                                    getIndexOf(
                                                        publicCircles,
                                                        chooseCircles,
                                                    )
                                                }"
                                            )

                                            // Public circles follow the joined ones in the adapter
                                            val index = getIndexOf(
                                                publicCircles,
                                                chooseCircles,
                                            )
                                            // Example: with 3 joined circles and a match at public
                                            // index 2, selected becomes 5; -1 stays -1.
                                            mAdapter?.selected =
                                                if (index < 0) index else index + (userCircles?.size ?: 0)
                                        }
                                        mAdapter?.addData(publicCircle)
                                    }
                                } else {
                                    BuglyLog.e(
                                        "chooseLocation",
                                        "chooseLocation33333 = ${
                                            getIndexOf(
                                                records,
                                                chooseCircles,
                                            )
                                        }"
                                    )
                                    // Search mode: results replace the whole adapter list, so the
                                    // found index is used as is.
                                    mAdapter?.selected = getIndexOf(records, chooseCircles)
                                    mAdapter?.setAllCircle(records)
                                }
                            }
                        }
                    } else {
                        // Load-more appends the page after whatever is already shown.
                        response?.succeed()?.let {
                            it.records?.let { circlesResponses ->
                                mAdapter?.addData(circlesResponses)
                            }
                        }
                    }
                    response?.succeed()?.let {
                        // When the current page equals the page count, load-more is turned off
                        // until a refresh re-enables it. Example: pages 2, current 2.
                        if (it.pages == it.current) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            refreshLayout.finishLoadMore()
                        }
                    }
                }

                override fun onEnd() {
                    super.onEnd()
                    // Finishing both indicators here ends any that are still running once the
                    // request completes.
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                }
            })
    }

    /**
     * Linear search that matches on both id and name; returns -1 for a null or empty list or a
     * null item. Example: ids [4, 9] with item id 9 and the same name gives 1.
     */
    private fun getIndexOf(
        arr: java.util.ArrayList<AuthUserCirclesResponse>?,
        item: AuthUserCirclesResponse?,
    ): Int {
        val notFound = -1
        if (arr == null || arr.isEmpty()) return notFound
        if (item == null) return notFound
        for (i in arr.indices) {
            if (item.id == arr[i].id && item.name == arr[i].name) return i
        }
        return notFound
    }

    companion object {
        /**
         * A null context does nothing; the activity is started with request code 1000.
         */
        fun startIntent(context: Activity?, chooseCircles: AuthUserCirclesResponse?) {
            if (context != null) {
                val intent = Intent(context, PublishCirclesActivity::class.java)
                intent.putExtra("choose", chooseCircles)
                context.startActivityForResult(intent, 1000)
            }
        }
    }

}
