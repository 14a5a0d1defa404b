/*
 * Shows a screen with a two-tab header over a paged container holding two fragments. The tab list
 * and the fragment list are kept in the same order, so a tab's position in categories is also its
 * page index. initView builds the tabs, hands them to the TabView, registers this activity as the
 * tab listener and then attaches the pager adapter. onTabItemClick maps a clicked tab back to its
 * page. The back row closes the screen and the search row opens search.
 */
package com.rensafen.simplelife.circle

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.adapter.CircleViewPagerAdapter
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.search.SearchActivity
import com.rensafen.simplelife.widget.noScrollViewPager.NoScrollViewPager
import com.rensafen.simplelife.widget.tabView.TabCategory
import com.rensafen.simplelife.widget.tabView.TabView
import com.zwlee.utilcode.ResUtils

@ActivityInject(layoutId = R.layout.activity_circle)
class CircleActivity : BaseActivity(), TabView.TabListener {


    /**
     * Order must match the fragments list in initView (index 0 my circles, index 1 all circles),
     * because onTabItemClick uses an item's index here as the page number.
     */
    private val categories = ArrayList<TabCategory>()
    private lateinit var mViewPagerAdapter: CircleViewPagerAdapter


    override fun initView() {
        whiteImmersionMode()
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.search_layout).setOnClickListener {
            SearchActivity.startIntent(this)
        }

        categories.add(TabCategory().apply {
            id = "0"
            type_content = ResUtils.getStringFromResource(R.string.circle_my_circle)
        })

        categories.add(TabCategory().apply {
            id = "1"
            type_content = ResUtils.getStringFromResource(R.string.circle_all_circle)
        })

        findViewById<TabView>(R.id.tab_view)?.initData(categories)
        findViewById<TabView>(R.id.tab_view)?.setTabListener(this)

        val fragments: ArrayList<Fragment> = java.util.ArrayList<Fragment>().apply {
            add(MyJoinedCircleFragment())
            add(AllCircleFragment())
        }
        mViewPagerAdapter = CircleViewPagerAdapter(supportFragmentManager, fragments)
        findViewById<NoScrollViewPager>(R.id.container).adapter = mViewPagerAdapter
        // The limit equals the tab count (2), so the pager keeps both fragments alive while
        // switching pages.
        findViewById<NoScrollViewPager>(R.id.container).offscreenPageLimit = categories.size;
        findViewById<NoScrollViewPager>(R.id.container).currentItem = 0

    }


    override fun initListener() {

    }


    override fun onTabItemClick(id: Int, item: TabCategory) {
        // indexOf depends on TabCategory equality. An item not found here (-1) falls back to page
        // 0, and passing false switches pages without animation.
        val index = categories.indexOf(item)
        if (index != -1) {
            findViewById<NoScrollViewPager>(R.id.container).setCurrentItem(index, false)
        } else {
            findViewById<NoScrollViewPager>(R.id.container).setCurrentItem(0, false)
        }
    }


    companion object {


        /**
         * 启动 CircleActivity
         *
         * @param context
         */
        fun startIntent(context: Activity?) {
            // A null activity makes this a silent no-op.
            if (context == null) {
                return
            }
            val intent = Intent(context, CircleActivity::class.java)
            context?.startActivity(intent)
        }


    }


}
