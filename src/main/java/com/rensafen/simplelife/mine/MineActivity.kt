/*
 * Shows the signed-in user's own profile page: a header filled from the user response and three
 * tabs (publish, collection, circle) paged by a pager. initView registers with EventBus, builds
 * the tab categories and their fragments in the same order, then requests the user; the response
 * is stored through LoginManager and drawn by refreshUserInfo. The same refreshUserInfo also runs
 * when an AuthUserResponse is posted on EventBus, and an EditEvent redraws from the user held by
 * LoginManager. A LogOutSuccess event closes the screen, and onDestroy unregisters from EventBus.
 */
package com.rensafen.simplelife.mine

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View

import androidx.fragment.app.Fragment

import com.sunfusheng.progress.GlideApp
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.editProfile.EditProfileActivity
import com.rensafen.simplelife.editProfile.event.EditEvent
import com.rensafen.simplelife.mine.adapter.MineViewPagerAdapter
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserResponse
import com.rensafen.simplelife.setting.SettingActivity
import com.rensafen.simplelife.utils.ZodiacUtil
import com.rensafen.simplelife.widget.tabView.TabCategory
import com.rensafen.simplelife.widget.tabView.TabView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.DeviceUtils
import com.zwlee.utilcode.ResUtils

import kotlinx.android.synthetic.main.activity_mine.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode


/* 我的主页 */
@ActivityInject(layoutId = R.layout.activity_mine)
class MineActivity : BaseActivity(), TabView.TabListener {

    // Tab数据
    private var categories = ArrayList<TabCategory>()
    // ViewPager
    private lateinit var mViewPagerAdapter: MineViewPagerAdapter

    companion object {
        /**
         * A null context makes this a silent no-op instead of a crash.
         */
        fun startIntent(context: Context?) {
            if (context == null) return
            context.startActivity(Intent(context, MineActivity::class.java))
        }
    }

    override fun initView() {
        statusBarHeight.layoutParams.height = DeviceUtils.getStatusBarHeight()
        // Reassigning layoutParams makes the view apply the new height; changing the height field
        // alone does not request a new layout.
        statusBarHeight.layoutParams = statusBarHeight.layoutParams
        // Without this registration none of the three @Subscribe methods below fire; it is paired
        // with unregister in onDestroy.
        EventBus.getDefault().register(this)

        back.setOnClickListener {
            finish()
        }

        // Ids and insertion order must match the fragment order in list below, because
        // onTabItemClick turns a tab's index in categories into the pager page.
        categories.add(TabCategory().apply {
            id = "0"
            type_content = ResUtils.getStringFromResource(R.string.mine_my_publish)
        })
        categories.add(TabCategory().apply {
            id = "1"
            type_content = ResUtils.getStringFromResource(R.string.mine_my_collection)
        })
        categories.add(TabCategory().apply {
            id = "2"
            type_content = ResUtils.getStringFromResource(R.string.mine_my_circle)
        })

        tab_view?.initData(categories)
        tab_view?.setTabListener(this)

        val list = java.util.ArrayList<Fragment>()
        list.add(MyPublishFragment())
        list.add(MyCollectionFragment())
        list.add(MyCircleFragment())
        mViewPagerAdapter = MineViewPagerAdapter(supportFragmentManager, list)
        container.adapter = mViewPagerAdapter
        // With 3 categories the limit is 3, more than the 2 other pages, so no tab fragment is
        // torn down when switching.
        container.offscreenPageLimit = categories.size

        container.currentItem = 0

        authUser()
    }

    override fun initListener() {
        edit_btn?.setOnClickListener(){
            EditProfileActivity.startIntent(this@MineActivity)
        }

        setting_btn.setOnClickListener(){
            SettingActivity.startIntent(this@MineActivity)
        }
    }

    override fun onTabItemClick(position: Int, item: TabCategory) {
        // The page comes from the item's index in categories, not from position; the collection
        // tab gives index 1 and page 1, while an item not found gives -1 and falls back to page 0.
        val index = categories.indexOf(item)
        if (index != -1) {
            container.setCurrentItem(index, false)
        } else {
            container.setCurrentItem(0, false)
        }
    }

    /* 获取个人信息 */
    private fun authUser() {
        UserRequest.authUser(object : DialogCallback<AuthUserResponse>(this) {
            override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) {
                // Nothing happens for a null response or when succeed() yields null; otherwise the
                // user is stored before drawing, and exceptions thrown while drawing are caught
                // and dropped.
                response?.succeed()?.let {
                    LoginManager.getInstance().updateUser(it)
                    try {
                        refreshUserInfo(it)
                    } catch (e: Exception) {
                    }
                }
            }
        })
    }

    /**
     * Runs directly from authUser and also on the main thread whenever an AuthUserResponse is
     * posted to EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshUserInfo(it: AuthUserResponse) {
        user_icon?.loadCircle(it.avatar)
        user_name?.text = it.nickName
        mine_top_bg?.let { topBg -> GlideApp.with(this).load(it.bg).into(topBg) }
        introduction?.text = it.sign
        follow?.text = it.followCount
        fans?.text = it.followerCount

        // "M" and "F" each show the row with their own icon; any other value, including null,
        // hides the whole row.
        if("M" == it?.gender){
            sex_layout.visibility = View.VISIBLE
            sex?.setImageResource(R.drawable.nan)
        }else if("F" == it?.gender){
            sex_layout.visibility = View.VISIBLE
            sex?.setImageResource(R.drawable.nv)
        }else{
            sex_layout.visibility = View.GONE
        }

        // Region, industry and constellation are visible only while their text is non-empty.
        if(!TextUtils.isEmpty(it.region)){
            region?.visibility = View.VISIBLE
            region?.text = it.region
        }else{
            region?.visibility = View.GONE
        }

        if(!TextUtils.isEmpty(it.industry)){
            industry?.visibility = View.VISIBLE
            industry?.text = it.industry
        }else{
            industry?.visibility = View.GONE
        }

        // The raw birthday is never displayed; ZodiacUtil converts it into the constellation
        // label.
        if (!TextUtils.isEmpty(it.birthday)) {
            constellation?.visibility = View.VISIBLE
            constellation?.text = ZodiacUtil.date2Constellation(it.birthday)
        }else{
            constellation?.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun logout(it: LoginManager.LogOutSuccess){
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: EditEvent){
        // The event's contents are not read; the header is redrawn from the user kept in
        // LoginManager, which authUser also updates.
        val user = LoginManager.getInstance().user
        refreshUserInfo(user)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this);
    }
}
