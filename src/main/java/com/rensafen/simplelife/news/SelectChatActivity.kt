/*
 * Shows the user's followings in a paged list, lets them narrow it by nickname, and opens a chat
 * with the person tapped. initView sets up the adapter and its load-more footer and starts the
 * first request. followings appends each returned page to recordsList, then gives the adapter
 * either that list or its nickname matches. filterList is called both by the search action and by
 * each response, so an active search stays applied as more pages arrive. The clear button brings
 * back the full list received so far.
 */
package com.rensafen.simplelife.news

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.chat.ChatActivity
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.news.adapter.SelectChatAdapter
import com.rensafen.simplelife.news.model.FollowData
import com.rensafen.simplelife.news.model.FollowResponse
import com.rensafen.simplelife.widget.CustomLoadMoreView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.KeyboardUtil
import kotlinx.android.synthetic.main.activity_select_chat.*

@ActivityInject(layoutId = R.layout.activity_select_chat)
class SelectChatActivity : BaseActivity() {
    // Null until initView assigns it; the listeners in initListener are registered through it with
    // safe calls, so they attach only if it is already set.
    var mAdapter: SelectChatAdapter? = null
    // Starts at 1 and is incremented before each load-more request (and stepped back when one
    // fails); it is never reset, so later requests always fetch the following page.
    private var pageNo = 1
    // Holds the nickname matches last built by filterList; this is the list the adapter shows
    // while a search is active.
    var filteredList = ArrayList<FollowData>()
    // Every follow record received so far, in page order; nothing in this class removes entries
    // from it.
    var recordsList = ArrayList<FollowData>()

    override fun initView() {
        whiteImmersionMode()

        mAdapter = SelectChatAdapter()
        recycler?.layoutManager = LinearLayoutManager(this)
        recycler?.adapter = mAdapter
        mAdapter?.loadMoreModule?.loadMoreView = CustomLoadMoreView()
        // Load-more fires on its own when the list is scrolled to its end, but with the next
        // setting it does not fire when the first page is too short to fill the screen.
        mAdapter?.loadMoreModule?.isAutoLoadMore = true
        mAdapter?.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false

        loadingView?.showLoading()
        followings(true)
    }

    override fun initListener() {
        back_layout?.setOnClickListener {
            finish()
        }

        // The page number is raised before the request, so each scroll to the end asks for the
        // next page of 20.
        mAdapter?.loadMoreModule?.setOnLoadMoreListener {
            pageNo++
            followings(false)
        }
        // The position indexes the adapter's current data, which is the filtered list during a
        // search, so the row tapped maps to the right person; the id is passed on as a string.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            val item = mAdapter?.data?.get(position)
            ChatActivity.startIntent(this@SelectChatActivity, item?.id?.toString(), item?.nickName)
        }
        // A search runs only on the keyboard's search action and only with non-blank text;
        // returning true consumes every editor action, including other action ids.
        editNickName.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (editNickName.text.trim().isNotEmpty()) {
                    KeyboardUtil.hideKeyboard(v)
                    editNickName?.clearFocus()
                    filterList()
                }
            }
            true
        }
        editNickName?.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // This only shows or hides the clear button; typing alone does not filter the list
            // again.
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s.toString())){
                    clear?.visibility = View.GONE
                }else{
                    clear?.visibility = View.VISIBLE
                }
            }
        })
        clear?.setOnClickListener {
            editNickName?.setText("")
            // Shows all records received so far again, replacing any filter result.
            mAdapter?.setList(recordsList)
        }
    }

    private fun followings(isRefresh: Boolean) {
        if (isRefresh) {
            loadingView?.showLoading()
        }

        // Asks for page pageNo with 20 items per page.
        UserRequest.followings(pageNo, 20, object : DialogCallback<FollowResponse>(this) {
            override fun onResponse(response: SimpleResponse<FollowResponse, String>?) {
               // The loading view is dismissed on any response, before success is checked.
               loadingView?.dismiss()
                if (response?.succeed() == null && !isRefresh) {
                    // A failed load-more steps back to the page it asked for; its footer retries it.
                    pageNo--
                    mAdapter?.loadMoreModule?.loadMoreFail()
                }
                response?.succeed()?.let { result ->
                    if (isRefresh) {
                        filteredList.clear()
                    }
                    // Each page is appended, and the whole accumulated list, or its matches while a
                    // search text is entered, is then set on the adapter.
                    result.records?.let { recordsList.addAll(it) }
                    if (editNickName.text.trim().isNotEmpty()) filterList() else mAdapter?.setList(recordsList)
                    // Example: current 3 of 3 pages ends load-more, so no further requests are
                    // made; current 2 of 3 completes this load and lets the footer ask for page 3.
                    if (result.current == result.pages){
                        mAdapter?.loadMoreModule?.loadMoreEnd(false)
                    }else{
                        mAdapter?.loadMoreModule?.loadMoreComplete()
                    }
                    // The empty state also appears when a search active during this response has
                    // no matches.
                    if (mAdapter?.data?.size == 0) {
                        loadingView?.showNoData()
                    }
                }
            }

            override fun onException(e: Exception?) {
                super.onException(e)
                // Only the initial load switches the screen to the error state; a failed load-more
                // leaves the list as shown.
                if (isRefresh) loadingView?.showCommonError("", null)
            }

        })
    }

    // Keeps records whose nickName contains the raw entered text, matching case-sensitively, and
    // skips records with a null nickName. Example: with "Anna", "Ann" and a null name, "Ann" keeps
    // the first two and "ann" keeps none. The text is not trimmed here, so " Ann" also needs the
    // leading space.
    private fun filterList(){
        val searchText = editNickName.text.toString()
        filteredList.clear()
        recordsList.forEach {
            it.nickName?.let { name ->
                if (name.contains(searchText)){
                    filteredList.add(it)
                }
            }
        }
        mAdapter?.setList(filteredList)
    }
    companion object {
        /**
         * Does nothing when context is null.
         */
        fun startIntent(context: Context?) {
            context?.let {
                val intent = Intent(it, SelectChatActivity::class.java)
                it.startActivity(intent)
            }
        }
    }
}
