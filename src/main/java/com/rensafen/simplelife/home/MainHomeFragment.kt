/*
 * Hosts a two-page home screen, a circle page and a discover page, behind a tab strip and a pager.
 * initView builds the pages, registers for EventBus events and picks the starting tab from the
 * current login state. setTabView then reruns on each login, logout, NoJoinCircle or
 * PublishSuccess event. Tab clicks come back through onTabItemClick, which maps the clicked
 * category to a pager index. The EventBus registration in initView is paired with unregistering in
 * onDestroy.
 */
package com.rensafen.simplelife.home

import android.app.Activity
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.CircleActivity
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.adapter.HomeViewPagerAdapter
import com.rensafen.simplelife.publish.PublishSuccess
import com.rensafen.simplelife.search.SearchActivity
import com.rensafen.simplelife.widget.noScrollViewPager.NoScrollViewPager
import com.rensafen.simplelife.widget.tabView.TabCategory
import com.rensafen.simplelife.widget.tabView.TabView
import com.zwlee.utilcode.ResUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainHomeFragment : BaseFragment(), TabView.TabListener {
    private var myCircle: HomeMyCircleFragment? = null
    private var discover: HomeDiscoverWonderfulFragment? = null
    /**
     * Order matters: index 0 is the circle page and index 1 the discover page, matching category
     * ids "0" and "1" in setTabView.
     */
    private val fragments = ArrayList<Fragment>()
    /**
     * Rebuilt by every setTabView call. onTabItemClick looks the clicked item up in this list, so
     * it must hold the same entries the tab view was given.
     */
    private var categories: ArrayList<TabCategory> = ArrayList()
    private lateinit var mViewPagerAdapter: HomeViewPagerAdapter
    override fun getLayoutId(): Int = R.layout.fragment_main_home

    override fun initView() {
        EventBus.getDefault().register(this)
        myCircle = HomeMyCircleFragment()
        discover = HomeDiscoverWonderfulFragment()
        myCircle?.let {
            fragments.add(it)
        }
        discover?.let {
            fragments.add(it)
        }
        mViewPagerAdapter = HomeViewPagerAdapter(childFragmentManager, fragments)
        requireView().findViewById<NoScrollViewPager>(R.id.container).adapter = mViewPagerAdapter
        // With only two pages, a limit of 2 keeps both pages alive, so switching tabs does not
        // recreate either fragment.
        requireView().findViewById<NoScrollViewPager>(R.id.container).offscreenPageLimit = 2
        setTabView(LoginManager.getInstance().isLogin() )
    }


    override fun initListener() {
        view?.findViewById<TabView>(R.id.tab_view)?.setTabListener(this)
        view?.findViewById<LinearLayout>(R.id.search_layout)?.setOnClickListener {
            SearchActivity.startIntent(activity as Activity?)
        }
        view?.findViewById<LinearLayout>(R.id.circle_layout)?.setOnClickListener {
            CircleActivity.startIntent(activity as Activity?)
        }
    }

    /**
     * Runs on the main thread so the tab and pager views can be touched directly; a login moves
     * the user to the circle page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccess(event: LoginManager.LoginSuccess) {
        setTabView(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExitLogin(event: LoginManager.LogOutSuccess) {
        setTabView(false)
    }

    /**
     * Logout, this event and a publish all send the user to the discover page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNoJoinCircle(event: NoJoinCircle) {
        setTabView(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPublishSuccess(event: PublishSuccess) {
        //记得判断tab
        setTabView(false)
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onTabItemClick(index: Int, item: TabCategory) {
        // indexOf compares with equals, so a category not in the current list gives -1.
        val realPagerIndex = categories.indexOf(item)
        if(realPagerIndex!=-1){
            requireView().findViewById<NoScrollViewPager>(R.id.container).setCurrentItem(realPagerIndex,false)
        }else{
            requireView().findViewById<NoScrollViewPager>(R.id.container).setCurrentItem(0,false)
        }
    }

    /**
     * Both tabs are listed whatever the login state; the flag only picks the selected tab and
     * page, e.g. false selects id "1" and shows page 1.
     */
    private fun setTabView(isLogin:Boolean) {
        categories.clear()
        categories.add(TabCategory().apply {
            id = "0"
            type_content = ResUtils.getStringFromResource(R.string.home_my_circle)
        })
        categories.add(TabCategory().apply {
            id = "1"
            type_content = ResUtils.getStringFromResource(R.string.home_discover_wonderful)
        })
        // view is null-checked, so a call after the view is destroyed changes only the categories
        // list.
        view?.findViewById<TabView>(R.id.tab_view)?.initData(categories)
        if(isLogin){
            view?.findViewById<TabView>(R.id.tab_view)?.setSelected("0")
            view?.findViewById<NoScrollViewPager>(R.id.container)?.currentItem=0
        }else{
            view?.findViewById<TabView>(R.id.tab_view)?.setSelected("1")
            view?.findViewById<NoScrollViewPager>(R.id.container)?.currentItem=1
        }
    }

}
