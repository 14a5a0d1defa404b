/*
 * Runs a search screen with three panels: history with hot picks, live suggestions, and tabbed
 * results. Every handler that changes panels sets all three visibilities together, so only one
 * shows at a time. Typing starts a circle lookup whose records fill the suggestion list.
 * Submitting from the keyboard, or tapping a suggestion, hot keyword, hot circle or history chip,
 * posts a sticky SearchEvent on the default EventBus and moves the term to the newest history
 * slot. History is a JSON array of strings under the key "SearchHistory" in FileConfig, read and
 * rewritten whole on each change; editTextChangeFromUser and lookupNo keep code-set text and stale
 * lookup answers from reopening the suggestions.
 */
package com.rensafen.simplelife.search

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.CircleActivity
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.response.PublicCircleResponse
import com.rensafen.simplelife.network.response.PublicCirclesResponse
import com.rensafen.simplelife.network.response.SearchHotResponse
import com.rensafen.simplelife.search.adapter.SearchKeywordsAdapter
import com.rensafen.simplelife.search.adapter.SearchViewPagerAdapter
import com.rensafen.simplelife.widget.AutoWrapLineLayout
import com.rensafen.simplelife.widget.ClearEditText
import com.rensafen.simplelife.widget.LoadingView
import com.rensafen.simplelife.widget.noScrollViewPager.NoScrollViewPager
import com.rensafen.simplelife.widget.tabView.TabCategory
import com.rensafen.simplelife.widget.tabView.TabView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.KeyboardUtil
import com.zwlee.utilcode.ResUtils

import org.greenrobot.eventbus.EventBus

@ActivityInject(layoutId = R.layout.activity_search)
class SearchActivity : BaseActivity(), TabView.TabListener {
    /**
     * Tab descriptors, added in the same order as the fragments given to the pager; onTabItemClick
     * turns a tab into a page index through this list, so both orders must stay matched.
     */
    private val categories = ArrayList<TabCategory>()
    private lateinit var mViewPagerAdapter: SearchViewPagerAdapter
    private lateinit var mKeywordsAdapter: SearchKeywordsAdapter

    // Set to false before filling the search box from code so the next text change skips the keyword lookup
    private var editTextChangeFromUser=true
    // Counts suggestion lookups and searches: a lookup's answer shows only if nothing followed it.
    private var lookupNo = 0
    /**
     * Builds the tabs, the result pager and the suggestion list, opens on the history panel, then
     * draws stored history and requests the hot keywords and circles.
     */
    override fun initView() {
        whiteImmersionMode()
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }

        // Four tabs with ids "0" to "3"; their list positions 0 to 3 are the pager pages of the
        // picture, video, user and circle fragments added below.
        TabCategory().apply {
            this.id = "0"
            this.type_content = ResUtils.getStringFromResource(R.string.search_picture)
        }.let {
            categories.add(it)
        }
        TabCategory().apply {
            this.id = "1"
            this.type_content = ResUtils.getStringFromResource(R.string.search_video)
        }.let {
            categories.add(it)
        }
        TabCategory().apply {
            this.id = "2"
            this.type_content = ResUtils.getStringFromResource(R.string.search_user)
        }.let {
            categories.add(it)
        }
        TabCategory().apply {
            this.id = "3"
            this.type_content = ResUtils.getStringFromResource(R.string.search_circle)
        }.let {
            categories.add(it)
        }
        findViewById<TabView>(R.id.tab_view)?.initData(categories)
        findViewById<TabView>(R.id.tab_view)?.setTabListener(this)

        arrayListOf<Fragment>().run {
            add(SearchPictureFragment())
            add(SearchVideoFragment())
            add(SearchUserFragment())
            add(SearchCircleFragment())
            mViewPagerAdapter = SearchViewPagerAdapter(supportFragmentManager, this)
        }

        findViewById<NoScrollViewPager>(R.id.container).adapter = mViewPagerAdapter
        // A limit equal to the tab count (4) keeps every result page created while the user
        // switches tabs, so no fragment is rebuilt on a tab change.
        findViewById<NoScrollViewPager>(R.id.container).offscreenPageLimit = categories.size
        findViewById<NoScrollViewPager>(R.id.container).currentItem = 0

        findViewById<RecyclerView>(R.id.associational_view).layoutManager =
            LinearLayoutManager(this)
        mKeywordsAdapter = SearchKeywordsAdapter()
        findViewById<RecyclerView>(R.id.associational_view)?.adapter = mKeywordsAdapter
        // Tapping a suggestion runs the same steps as submitting that text: result panel shown,
        // term posted and saved to history.
        mKeywordsAdapter.setOnItemClickListener { _, view, position ->
            val response = mKeywordsAdapter.data[position]
            // The adapter's records may be null or lack a name; a null name is still posted, but
            // addHistorySearch rejects it without saving.
            val name = response?.name
            // As for the chips: the text change skips the suggestion lookup, whose late answer
            // would bring the suggestions back over the results.
            editTextChangeFromUser=false
            findViewById<ClearEditText>(R.id.edit_search).setText(name)
            KeyboardUtil.hideKeyboard(view)
            findViewById<LinearLayout>(R.id.history_layout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.associational_layout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.result_layout).visibility = View.VISIBLE
            // Sticky posting keeps this latest term in EventBus, so subscribers that register
            // after the post still receive it.
            EventBus.getDefault().postSticky(SearchEvent(name))
            addHistorySearch(name)
        }

        // Starting state: only the history panel is visible until the user types or picks a term.
        findViewById<LinearLayout>(R.id.history_layout).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.associational_layout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.result_layout).visibility = View.GONE
        showSearchHistory()
        getSearchHot()
    }

    /**
     * Fetches hot circles and hot keywords once, when the screen opens. On success the loading
     * view is dismissed and both chip groups are drawn. On failure the loading view shows the
     * response's failure text, or the data_error string when there is none.
     */
    private fun getSearchHot() {
        PUBRequest.searchHot(object : DialogCallback<SearchHotResponse>(this) {
            override fun onStart() {
                findViewById<LoadingView>(R.id.loadingView)?.showLoading()
            }

            override fun onResponse(response: SimpleResponse<SearchHotResponse, String>?) {
                val data = response?.succeed()
                if (data != null) {
                    findViewById<LoadingView>(R.id.loadingView)?.dismiss()
                    showSearchCircles(data.circles)
                    showSearchKeyword(data.keywords)
                } else {
                    val error = response?.failed() ?: ResUtils.getStringFromResource(
                        R.string.data_error
                    )
                    findViewById<LoadingView>(R.id.loadingView)?.showCommonError(error, -1)
                }
            }
        })
    }

    /**
     * Asks for circles matching the typed text and shows their records as suggestions. A text
     * change set from code, flagged by editTextChangeFromUser being false, only resets the flag
     * and returns, so the flag covers exactly one following text change. Each real lookup takes a
     * new number; for example, lookupNo 3 gives asked 4, and if the user types again (5) before
     * the answer arrives, the answer for 4 is dropped.
     */
    private fun getSearchKeywords(keywords: String) {
        if (!editTextChangeFromUser) {
            editTextChangeFromUser = true
            return
        }
        val asked = ++lookupNo

        PUBRequest.searchCircles(
            keywords,
            object : DialogCallback<PublicCirclesResponse>(this, false) {
                override fun onResponse(response: SimpleResponse<PublicCirclesResponse, String>?) {
                    // Any later lookup or search has raised lookupNo, so this answer is stale and
                    // changes nothing on screen.
                    if (asked != lookupNo) return
                    val records = response?.succeed()?.records
                    // A failed answer or one without records returns to the history panel. A
                    // non-null record list, even an empty one, opens the suggestion panel with
                    // that list.
                    if (records != null) {
                        findViewById<LinearLayout>(R.id.history_layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.associational_layout).visibility =
                            View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.result_layout).visibility = View.GONE
                        mKeywordsAdapter.setList(records)
                    } else {
                        findViewById<LinearLayout>(R.id.history_layout).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.associational_layout).visibility =
                            View.GONE
                        findViewById<ConstraintLayout>(R.id.result_layout).visibility = View.GONE
                    }
                }
            })
    }

    /**
     * Wires the circle shortcut, the keyboard search action, the live text listener and the
     * history delete button.
     */
    override fun initListener() {
        findViewById<AppCompatImageView>(R.id.circle_layout).setOnClickListener {
            CircleActivity.startIntent(this@SearchActivity)
        }
        findViewById<ClearEditText>(R.id.edit_search).setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    // Blank or whitespace-only input does nothing; otherwise the trimmed text is
                    // what is posted and stored in history.
                    if (findViewById<ClearEditText>(R.id.edit_search).text.trim().isNotEmpty()) {
                        // A suggestion lookup still under way is now stale: its late answer
                        // must not bring the suggestions back over the results.
                        lookupNo++
                        findViewById<LinearLayout>(R.id.history_layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.associational_layout).visibility =
                            View.GONE
                        findViewById<ConstraintLayout>(R.id.result_layout).visibility = View.VISIBLE
                        EventBus.getDefault()
                            .postSticky(
                                SearchEvent(
                                    findViewById<ClearEditText>(R.id.edit_search).text.trim()
                                        .toString()
                                )
                            )
                        // Hiding the keyboard and clearing focus leaves the result panel in full
                        // view after a submit.
                        KeyboardUtil.hideKeyboard(v)
                        findViewById<ClearEditText>(R.id.edit_search).clearFocus()
                        addHistorySearch(
                            findViewById<ClearEditText>(R.id.edit_search).text.trim().toString()
                        )
                    }
                }
            }
            // Returning true for every action id consumes all editor actions, not only the search
            // action.
            true
        }
        findViewById<ClearEditText>(R.id.edit_search)
            .setOnTextChangedListener(object : ClearEditText.OnTextChangedListener {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // An emptied box goes back to the history panel without starting a lookup; any
                    // other text, including spaces only, goes through getSearchKeywords.
                    if (TextUtils.isEmpty(s.toString())) {
                        findViewById<LinearLayout>(R.id.history_layout).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.associational_layout).visibility =
                            View.GONE
                        findViewById<ConstraintLayout>(R.id.result_layout).visibility = View.GONE
                    } else {
                        getSearchKeywords(s.toString())
                    }
                }

                override fun onFocusChange(v: View, hasFocus: Boolean) {

                }
            })
        // After the stored history is cleared, redrawing lets showSearchHistory find no entries
        // and hide the history section.
        findViewById<ImageView>(R.id.historySearchDelete).setOnClickListener {
            cleanHistory()
            showSearchHistory()
        }
    }

    /**
     * indexOf compares tabs with TabCategory's equals. A tab not found in categories falls back to
     * the first page, and the page changes without animation.
     */
    override fun onTabItemClick(position: Int, item: TabCategory) {
        val i = categories.indexOf(item)
        if (i != -1) {
            findViewById<NoScrollViewPager>(R.id.container).setCurrentItem(i, false)
        } else {
            findViewById<NoScrollViewPager>(R.id.container).setCurrentItem(0, false)
        }
    }

    companion object {
        /**
         * Does nothing when the context is null; otherwise opens this screen from the given
         * activity.
         */
        fun startIntent(context: Activity?) {
            context?.run {
                startActivity(Intent(this, SearchActivity::class.java))
            }
        }
    }

    /**
     * From the result panel, Back returns to the history panel and redraws the history so the term
     * just searched appears first. From any other panel, Back runs the default behaviour.
     */
    override fun onBackPressed() {
        if (findViewById<ConstraintLayout>(R.id.result_layout).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.history_layout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.associational_layout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.result_layout).visibility = View.GONE
            showSearchHistory()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Draws the hot keywords as chips, or hides the title and chip group when the list is null or
     * empty. Removing all views first keeps repeated calls from adding the chips twice. A chip tap
     * clears editTextChangeFromUser before setText, so the text change that follows starts no
     * lookup, then shows results and posts and saves the keyword.
     */
    internal fun showSearchKeyword(keywords: ArrayList<String>?) {
        if (keywords?.isNotEmpty() == true) {
            findViewById<TextView>(R.id.hot_search_title).visibility = View.VISIBLE
            findViewById<AutoWrapLineLayout>(R.id.hot_search).visibility = View.VISIBLE
            findViewById<AutoWrapLineLayout>(R.id.hot_search).removeAllViews()
            keywords.forEach { str ->
                val chip = ViewGroup.inflate(this, R.layout.item_search_history, null)
                chip.findViewById<TextView>(R.id.name).apply {
                    text = str
                    setOnClickListener {
                        editTextChangeFromUser=false
                        this@SearchActivity.findViewById<ClearEditText>(R.id.edit_search).setText(str)
                        this@SearchActivity.findViewById<LinearLayout>(R.id.history_layout).visibility = View.GONE
                        this@SearchActivity.findViewById<ConstraintLayout>(R.id.associational_layout).visibility =
                            View.GONE
                        this@SearchActivity.findViewById<ConstraintLayout>(R.id.result_layout).visibility = View.VISIBLE
                        EventBus.getDefault().postSticky(SearchEvent(str))
                        addHistorySearch(str)
                    }
                }
                findViewById<AutoWrapLineLayout>(R.id.hot_search).addView(chip)
            }
        } else {
            findViewById<TextView>(R.id.hot_search_title).visibility = View.GONE
            findViewById<AutoWrapLineLayout>(R.id.hot_search).visibility = View.GONE
        }
    }

    /**
     * Works like showSearchKeyword but for hot circles: each chip shows, searches for and saves
     * the circle's name.
     */
    internal fun showSearchCircles(circles: ArrayList<PublicCircleResponse>?) {
        if (circles?.isNotEmpty() == true) {
            findViewById<TextView>(R.id.hot_circle_title).visibility = View.VISIBLE
            findViewById<AutoWrapLineLayout>(R.id.hot_circle).visibility = View.VISIBLE
            findViewById<AutoWrapLineLayout>(R.id.hot_circle).removeAllViews()
            circles.forEach { circle ->
                val chip = ViewGroup.inflate(this, R.layout.item_search_history, null)
                chip.findViewById<TextView>(R.id.name).apply {
                    text = circle.name
                    setOnClickListener {
                        editTextChangeFromUser=false
                        this@SearchActivity.findViewById<ClearEditText>(R.id.edit_search).setText(circle.name)
                        this@SearchActivity.findViewById<LinearLayout>(R.id.history_layout).visibility = View.GONE
                        this@SearchActivity.findViewById<ConstraintLayout>(R.id.associational_layout).visibility =
                            View.GONE
                        this@SearchActivity.findViewById<ConstraintLayout>(R.id.result_layout).visibility = View.VISIBLE
                        EventBus.getDefault().postSticky(SearchEvent(circle.name))
                        addHistorySearch(circle.name)
                    }
                }
                findViewById<AutoWrapLineLayout>(R.id.hot_circle).addView(chip)
            }
        } else {
            findViewById<TextView>(R.id.hot_circle_title).visibility = View.GONE
            findViewById<AutoWrapLineLayout>(R.id.hot_circle).visibility = View.GONE
        }
    }

    /**
     * Draws the stored terms as chips, newest first, or hides the history section when nothing is
     * stored or the stored value cannot be read. Each chip's click handler captures its term from
     * the list read at drawing time.
     */
    private fun showSearchHistory() {
        val historySearch = getHistorySearch()
        if (historySearch?.isNotEmpty() == true) {
            findViewById<LinearLayout>(R.id.search_history).visibility = View.VISIBLE
            findViewById<AutoWrapLineLayout>(R.id.history).visibility = View.VISIBLE
            findViewById<AutoWrapLineLayout>(R.id.history).removeAllViews()
            // Newest entries are stored last, so show them first
            // Example: stored [a, b, c] produces chips c, b, a.
            (historySearch.size - 1 downTo 0).forEach { i: Int ->
                val chip = ViewGroup.inflate(this@SearchActivity, R.layout.item_search_history, null)
                chip.findViewById<TextView>(R.id.name).apply {
                    text = historySearch[i]
                    setOnClickListener {
                        editTextChangeFromUser=false
                        this@SearchActivity.findViewById<ClearEditText>(R.id.edit_search).setText(historySearch[i])
                        this@SearchActivity.findViewById<LinearLayout>(R.id.history_layout).visibility =
                            View.GONE
                        this@SearchActivity.findViewById<ConstraintLayout>(R.id.associational_layout).visibility =
                            View.GONE
                        this@SearchActivity.findViewById<ConstraintLayout>(R.id.result_layout).visibility =
                            View.VISIBLE
                        EventBus.getDefault().postSticky(SearchEvent(historySearch[i]))
                        addHistorySearch(historySearch[i])
                    }
                }
                findViewById<AutoWrapLineLayout>(R.id.history).addView(chip)
            }
        } else {
            findViewById<LinearLayout>(R.id.search_history).visibility = View.GONE
            findViewById<AutoWrapLineLayout>(R.id.history).visibility = View.GONE
        }
    }


    /**
     * Moves a term to the newest slot and writes the list back. For example, stored [a, b, c] plus
     * b becomes [a, c, b], which is shown as b, c, a. A null or empty term returns false without
     * writing, and any exception while reading or writing also returns false.
     */
    private fun addHistorySearch(str: String?): Boolean {
        try {
            if (str.isNullOrEmpty())
                return false
            val historySearch = getHistorySearch()
            val list: MutableList<String>
            // With no readable stored history, a new list holding only this term replaces whatever
            // was stored.
            if (historySearch == null) {
                list = mutableListOf()
                list.add(str)
            } else {
                if (historySearch.contains(str)) {
                    historySearch.remove(str)
                }
                historySearch.add(str)
                list = historySearch
            }
            // The whole list is serialized to one JSON string and saved with setStringApply under
            // the same key that getHistorySearch reads.
            FileConfig.get().setStringApply("SearchHistory", JSONObject.toJSONString(list))
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Reads the JSON string stored under "SearchHistory" and parses it into a mutable list of
     * strings. Any exception during the read or the parse yields null, which callers treat as
     * having no history.
     */
    private fun getHistorySearch(): MutableList<String>? {
        try {
            return JSONArray.parseArray(
                FileConfig.get().getObject("SearchHistory", String::class.java),
                String::class.java
            )
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Removes the stored history key, returning false only if FileConfig throws.
     */
    private fun cleanHistory(): Boolean {
        try {
            FileConfig.get().clear("SearchHistory")
            return true
        } catch (e: Exception) {
            return false
        }
    }
}
