/*
 * Builds a bottom tab bar by inflating its layout into itself and wiring five tabs whose root
 * views carry Int tags 0 to 4. A click on a tagged root goes through onClick, which calls
 * setSelectedStatus to record and restyle, then reports the index to the listener. Styling only
 * flips the selected and enabled states of each tab's image and text. Tabs 3 and 4 are recorded
 * without restyling, so the previous highlight stays.
 */
package com.rensafen.simplelife.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.rensafen.simplelife.R

class NavigationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), View.OnClickListener {

    /**
     * Last in-range index given to setSelectedStatus, including 3 and 4; the listener receives
     * this value.
     */
    private var mSelected = 0
    /**
     * When false, onClick drops every click, so neither selection nor listener changes.
     */
    var mClickEnabled: Boolean = true
    private val mTabViews = ArrayList<TabView>()
    private var mListener: NavigationListener? = null

    init {
        init(context)
    }

    private fun init(context: Context) {
        mTabViews.clear()
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.layout_navigation_bar, this as ViewGroup, true)
        val home = TabView()
        home.root = findViewById(R.id.navigation_btn_home)
        home.image = findViewById(R.id.navigation_home_img)
        home.text = findViewById(R.id.navigation_home_txt)
        // The tag is the index read back in onClick and must match this tab's position in
        // mTabViews.
        home.root?.tag = 0
        mTabViews.add(home)
        home.root?.setOnClickListener(this)
        val nearby = TabView()
        nearby.root = findViewById(R.id.navigation_btn_nearby)
        nearby.image = findViewById(R.id.navigation_nearby_img)
        nearby.text = findViewById(R.id.navigation_nearby_txt)
        nearby.root?.tag = 1
        mTabViews.add(nearby)
        nearby.root?.setOnClickListener(this)
        val news = TabView()
        news.root = findViewById(R.id.navigation_btn_news)
        news.image = findViewById(R.id.navigation_news_img)
        news.text = findViewById(R.id.navigation_news_txt)
        news.root?.tag = 2
        mTabViews.add(news)
        news.root?.setOnClickListener(this)
        val me = TabView()
        me.root = findViewById(R.id.navigation_btn_me)
        me.image = findViewById(R.id.navigation_me_img)
        me.text = findViewById(R.id.navigation_me_txt)
        me.root?.tag = 3
        mTabViews.add(me)
        me.root?.setOnClickListener(this)
        // The center tab has only a root, so image and text updates skip it through the safe
        // calls.
        val center = TabView()
        center.root = findViewById(R.id.navigation_btn_center)
        center.root?.tag = 4 // 在setSelectedStatus()里应该省略
        mTabViews.add(center)
        center.root?.setOnClickListener(this)
        // Home starts selected, which also leaves the other tabs enabled.
        setSelectedStatus(0)
        // The bar itself has no tag here, so clicks on it fail the tag check in onClick and do
        // nothing.
        setOnClickListener(this)
    }

    /**
     * Walks every index from 0 to the last and clears selection on all tabs except pos.
     */
    private fun resetTab(pos: Int) {
        val i = 0
        val j = mTabViews.size - 1
        if (i <= j) {
            var k = i
            while (true) {
                if (k != pos) {
                    val tabView = mTabViews[k]
                    tabView.image?.visibility = View.VISIBLE
                    tabView.image?.isSelected = false
                    // Other tabs stay enabled only while home is selected; pos 1 disables tabs 0,
                    // 2 and 3.
                    tabView.image?.isEnabled = (pos == 0)
                    tabView.text?.isSelected = false
                    tabView.text?.isEnabled = (pos == 0)
                }
                if (k == j) {
                    return
                }
                k++
            }
        }
    }

    fun setSelectedStatus(pos: Int) {
        // Out-of-range indices are dropped without touching mSelected.
        if (pos < 0 || pos >= mTabViews.size) {
            return
        }
        mSelected = pos
        if (pos == 4 || pos == 3) { // 3:我的 4:中间按钮 不改变选中样式
            return
        }
        resetTab(pos)
        val tabView = mTabViews[pos]
        tabView.image?.isSelected = true
        tabView.text?.isSelected = true
    }

    fun setOnNavigationListener(listener: NavigationListener) {
        mListener = listener;
    }

    override fun onClick(v: View?) {
        if (!mClickEnabled) {
            return
        }
        if (v?.tag != null) {
            // Expects an Int tag; the listener gets mSelected, which equals the tag when it is in
            // range.
            setSelectedStatus(v.tag as Int);
            mListener?.onNavigationBarClick(mSelected);
        }
    }

    private class TabView {
        var root: View? = null
        var image: ImageView? = null
        var text: TextView? = null
    }

    interface NavigationListener {
        fun onNavigationBarClick(index: Int)
    }
}
