/*
 * Hosts four news tabs, each showing its own child fragment. categories and fragments are parallel
 * lists filled in the same order, so a list index links a tab to its page. The first page is added
 * synchronously. Other pages are added on their first visit and afterwards only hidden or shown,
 * with currentFragment tracking the visible one. Switches come from tab clicks or from a sticky
 * MainNewsEvent.
 */
package com.rensafen.simplelife.news

import androidx.fragment.app.Fragment
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.widget.tabView.TabCategory
import com.rensafen.simplelife.widget.tabView.TabView
import com.zwlee.utilcode.ResUtils
import kotlinx.android.synthetic.main.fragment_main_news.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainNewsFragment : BaseFragment(), TabView.TabListener {

    private var categories: ArrayList<TabCategory> = ArrayList()
    private val fragments: ArrayList<Fragment> = ArrayList()
    /**
     * Assigned in initView before EventBus registration, so the event handler can always hide it.
     */
    private lateinit var currentFragment: Fragment

    override fun initView() {
        val notification = TabCategory().apply {
            id = "0"
            type_content = ResUtils.getStringFromResource(R.string.news_notification_message)
        }
        val collection = TabCategory().apply {
            id = "1"
            type_content = ResUtils.getStringFromResource(R.string.news_praise_collection)
        }
        val concerns = TabCategory().apply {
            id = "2"
            type_content = ResUtils.getStringFromResource(R.string.news_new_concerns)
        }
        val comments = TabCategory().apply {
            id = "3"
            type_content = ResUtils.getStringFromResource(R.string.news_new_comments)
        }

        categories.add(notification)
        categories.add(collection)
        categories.add(concerns)
        categories.add(comments)
        tab_view?.initData(categories)
        tab_view?.setTabListener(this)

        fragments.add(NotificationFragment())
        fragments.add(CollectionFragment())
        fragments.add(ConcernsFragment())
        fragments.add(CommentsFragment())

        currentFragment = fragments[0]
        // commitNow makes the first page count as added at once, so a later switch back to it
        // shows it instead of adding it again.
        childFragmentManager.beginTransaction()
            .add(R.id.container, currentFragment)
            .commitNow()
        // Registered once the first tab is added: a sticky MainNewsEvent is delivered during register.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initListener() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_main_news
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMainNewsEvent(event: MainNewsEvent) {
        // An index outside 0..3, such as 7 or -1, falls back to the first page.
        if (event.index in fragments.indices) {
            switchFragment(fragments[event.index])
        } else {
            switchFragment(fragments[0])
        }
    }

    override fun onTabItemClick(position: Int, item: TabCategory) {
        item.apply {
            // The clicked item's index in categories selects the fragment at the same index.
            val index = categories.indexOf(this)
            val target = fragments[index]
            switchFragment(target)
        }
    }

    private fun switchFragment(targetFragment: Fragment) {
        val transaction = childFragmentManager.beginTransaction()
        // Pages hidden this way keep their view and state until shown again.
        if (!targetFragment.isAdded) {
            transaction.hide(currentFragment).add(R.id.container, targetFragment).commit()
        } else {
            transaction.hide(currentFragment).show(targetFragment).commit()
        }
        currentFragment = targetFragment
    }
}
