/*
 * Hosts a three-page ViewPager (home, nearby, news) driven by a custom navigation bar, and
 * dispatches any URL carried by its launch Intent. PageAdapter serves as the pager adapter and
 * also listens for bar clicks and page changes. It shares lastPos with the activity's EventBus
 * handlers so the highlighted bar item and the shown page stay in step. Bar indexes 3 and 4 are
 * not pages: 3 opens the mine screen after a login check, and 4 asks for storage permission before
 * publishing. EventBus registration happens in initView and is undone in onDestroy.
 */
package com.rensafen.simplelife.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.tencent.bugly.crashreport.BuglyLog
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.AppExit
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.common.UrlSchemeDispatchManager
import com.rensafen.simplelife.home.MainHomeFragment
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.nearby.MainNearbyFragment
import com.rensafen.simplelife.news.MainNewsEvent
import com.rensafen.simplelife.news.MainNewsFragment
import com.rensafen.simplelife.publish.PublishActivity
import com.rensafen.simplelife.publish.PublishSuccess
import com.rensafen.simplelife.widget.NavigationBar
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@ActivityInject(layoutId = R.layout.activity_main)
class MainActivity : BaseActivity() {
    companion object {
        /**
         * Does nothing when context is null; the Intent carries no extras.
         */
        fun startIntent(context: Activity?) {
            if (context != null) {
                context.startActivity(Intent(context, MainActivity::class.java))
            }
        }
    }


    /**
     * Created in initView and null before it runs.
     */
    private var mPageAdapter: PageAdapter? = null


    // 收到新的Intent时重新分发其中携带的协议
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored Intent is needed because handleUrlDispatch reads the activity's
        // intent property, which would otherwise still hold the first launch Intent.
        setIntent(intent)
        handleUrlDispatch()
    }

    /**
     * Only Intents with a data URI are dispatched; the URI string is logged, then handed to
     * UrlSchemeDispatchManager with this activity as context.
     */
    private fun handleUrlDispatch() {
        intent?.let {
            it.data?.let {
                val urlScheme = it.toString()
                BuglyLog.e("启动协议", urlScheme)
                UrlSchemeDispatchManager.dispatchUrlScheme(this, urlScheme)
            }
        }
    }

    override fun initView() {
        // Registering here means a sticky MainNewsEvent posted earlier is delivered during this
        // call.
        EventBus.getDefault().register(this)
        whiteImmersionMode()
        mPageAdapter = PageAdapter(supportFragmentManager, main_view_pager, main_navigation_bar)
        main_view_pager.adapter = mPageAdapter
        // With only three pages, a limit of 3 keeps every page alive, so swiping between them does
        // not destroy pages.
        main_view_pager.offscreenPageLimit = 3
        // Handles the URL of the launching Intent; Intents that arrive later reach dispatch
        // through onNewIntent.
        handleUrlDispatch()
    }

    override fun initListener() {
        // The push SDK is started here only if the user is already logged in.
        if (LoginManager.getInstance().isLogin()) {
            CompatApplication.appInstance.initTPNSPushSDK()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Both login events refresh user info the same way, through getUserInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginWXSuccess(event: LoginManager.LoginWXSuccess) {
        getUserInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginWBSuccess(event: LoginManager.LoginWBSuccess) {
        getUserInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPublishSuccess(event: PublishSuccess) {
        // Bar, lastPos and pager are set together so that onPageScrollStateChanged and
        // onNavigationBarClick treat page 0 as already current.
        main_navigation_bar.setSelectedStatus(0)
        lastPos = 0
        main_view_pager.setCurrentItem(0, false)
    }

    /**
     * Being sticky, an event posted before this activity registers is still received; the handler
     * does not remove it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMainNewsEvent(event: MainNewsEvent) {
        main_navigation_bar.setSelectedStatus(2)
        lastPos = 2
        main_view_pager.setCurrentItem(2, false)

    }


    /**
     * Index last shown or tapped, used by onNavigationBarClick and onPageScrollStateChanged to
     * skip redundant work; it can hold 3 or 4 after a tap on those bar items, though no such page
     * exists.
     */
    private var lastPos: Int = 0
    /**
     * Set in onPageSelected, and only for fragments that extend BaseFragment.
     */
    private var mCurFragment: BaseFragment? = null

    /**
     * Registers itself with both the bar and the pager in init, so constructing it is enough to
     * wire navigation.
     */
    private inner class PageAdapter(
        manager: FragmentManager,
        private val main_view_pager: ViewPager,
        naviBar: NavigationBar
    ) : FragmentStatePagerAdapter(manager), NavigationBar.NavigationListener, ViewPager.OnPageChangeListener {
        init {
            naviBar.setOnNavigationListener(this)
            main_view_pager.addOnPageChangeListener(this)
        }

        override fun getCount(): Int {
            return 3
        }

        /**
         * Any position other than 0 or 1 yields the news page; each new fragment is recorded so
         * onPageSelected can find it.
         */
        override fun getItem(position: Int): Fragment {
            val fragment = when (position) {
                0 -> Fragment.instantiate(
                    this@MainActivity,
                    MainHomeFragment::class.java.name,
                    null
                )
                1 -> Fragment.instantiate(
                    this@MainActivity,
                    MainNearbyFragment::class.java.name,
                    null
                )
                else -> {
                    Fragment.instantiate(
                        this@MainActivity,
                        MainNewsFragment::class.java.name,
                        null
                    )
                }
            }
            mRegisteredFragments.put(position, fragment)
            return fragment
        }

        /**
         * Keyed by page position, filled by getItem and cleared by destroyItem.
         */
        var mRegisteredFragments = SparseArray<Fragment>()

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            mRegisteredFragments.remove(position)
            super.destroyItem(container, position, obj)
        }

        override fun onPageScrollStateChanged(state: Int) {

            // Example: swiping from page 0 to 1 leaves lastPos at 0 while moving, then at idle the
            // bar and lastPos both become 1.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                //topic:如果position和 viewPager的当前item不同，说明从index切换到position，否则从index切换到index
                if (lastPos != main_view_pager.currentItem) {
                    val position = main_view_pager.currentItem
                    main_navigation_bar.setSelectedStatus(position)
                    //执行操作，避免在滚动时执行操作
                    lastPos = position
                }
            }
        }

        override fun onPageSelected(position: Int) {
            // Null when getItem has not created the fragment at this position.
            val fragment = mRegisteredFragments.get(position)
            if (fragment != null && fragment is BaseFragment) {
                mCurFragment = fragment
                mCurFragment?.onPageSelected()
            }
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onNavigationBarClick(index: Int) {
            // A repeat tap on the current page is ignored, but 3 and 4 always proceed because they
            // launch screens rather than change pages.
            if (lastPos == index && index != 3 && index != 4) {
                return
            }
            // After a tap on 3 or 4, lastPos differs from every page, so the next swipe to any
            // page updates the bar.
            lastPos = index
            when (index) {
                3 -> {
                    // Without login only the login dialog is shown and nothing is launched.
                    if (!LoginManager.getInstance().isLogin()) {
                        CompatApplication.appInstance.showLoginDialog()
                        return
                    } else {
                        MineActivity.startIntent(this@MainActivity)
                    }
                }
                4 -> {
                    publishWithPermission()
                }
                else -> {
                    main_view_pager.setCurrentItem(index, false)
                }
            }
        }

    }

    /**
     * Permission is requested first and login is checked only after it is granted; a cancelled
     * request does nothing.
     */
    private fun publishWithPermission() {


        CompatApplication.appInstance.requestPermission(object :
            CompatApplication.PermissionGrantedListener {
            override fun onPermissionGranted() {
                if (!LoginManager.getInstance().isLogin()) {
                    CompatApplication.appInstance.showLoginDialog()
                    return
                } else {
                    PublishActivity.startIntent(this@MainActivity)
                }
            }

            override fun onPermissionCancel() {
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE)


    }


    override fun onBackPressed() {
        // Back handling is delegated to AppExit instead of the default finish.
        AppExit.onBackPressed(this)
    }
}
