/*
 * Shows a horizontal, scrollable row of tabs and reports clicks to a TabListener. initData copies
 * the categories into mData, builds a fresh TabCategoryAdapter and selects the first tab. A click
 * looks the tab up in mData by its position, marks it selected and notifies the listener.
 * setSelected does nothing until initData has created the adapter.
 */
package com.rensafen.simplelife.widget.tabView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.rensafen.simplelife.R
import kotlinx.android.synthetic.main.view_tab.view.*

class TabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), OnItemClickListener {

    private var mAdapter: TabCategoryAdapter? = null
    private val mData = arrayListOf<TabCategory>()
    private var mListener: TabListener? = null
    private var layoutManager: LinearLayoutManager

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_tab, this, true)
        layoutManager = LinearLayoutManager(context)
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        view_recycler.layoutManager = layoutManager
        view_recycler.setHasFixedSize(true)
        view_recycler.isNestedScrollingEnabled = false
    }

    fun setSelected(id: String) {
        mAdapter?.setSelected(id)
    }

    // Returns the index of the first tab whose id matches; a missing id returns 0, the same as the
    // first tab.
    private fun getPosition(mPositionId: String): Int {
        for (i in mData.indices) {
            if (mData[i].id == mPositionId) {
                return i
            }
        }
        return 0
    }

    fun initData(categories: ArrayList<TabCategory>?) {
        // Null or empty input only hides the view, so mData and the previous adapter stay as they
        // were.
        if (categories != null && categories.size > 0) {
            mData.clear()
            visibility = View.VISIBLE
            mData.addAll(categories)
            mAdapter = TabCategoryAdapter()
            view_recycler.adapter = mAdapter
            mAdapter?.setList(mData)
            mAdapter?.setOnItemClickListener(this)
            // The size check above ensures index 0 exists, so the first tab always starts
            // selected.
            val category = mData[0]
            mAdapter?.setSelected(category.id)
            mAdapter?.setOnItemClickListener(this)
        } else {
            visibility = View.GONE
        }
    }

    fun setTabListener(listener: TabListener) {
        mListener = listener
    }

    /**
     * 事件处理
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Clicks are ignored while the row is scrolling or settling, so a tap that stops a fling
        // does not change the tab.
        if (view_recycler.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            val category = mData[position]
            mAdapter?.setSelected(category.id)
            // The first argument is this view's own View id, not the tab's id; the tab itself is
            // passed in category.
            mListener?.onTabItemClick(id, category)
        }
    }

    /**
     * 事件回调监听
     */
    interface TabListener {
        fun onTabItemClick(id: Int, item: TabCategory)
    }
}
