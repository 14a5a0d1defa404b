/*
 * Shows one circle's details. It reads the circle id from the launching intent, builds three tabs
 * (hot, all, members) with matching fragments in a paged container, then requests the circle from
 * the server and fills the header. The loaded response is kept in mNetData, which the publish and
 * share buttons read, so until the request succeeds they get null or null fields. The join button
 * toggles between a joined and a not-joined appearance: when not joined a click sends an add
 * request, and when joined it opens a quit confirmation first. Each success posts refresh events
 * on EventBus so that subscribers can reload their circle lists.
 */
package com.rensafen.simplelife.circle

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.adapter.CircleViewPagerAdapter
import com.rensafen.simplelife.circle.widget.QuitCircleDialog
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ContentRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.rensafen.simplelife.publish.PublishActivity
import com.rensafen.simplelife.search.SearchActivity
import com.rensafen.simplelife.widget.noScrollViewPager.NoScrollViewPager
import com.rensafen.simplelife.widget.tabView.TabCategory
import com.rensafen.simplelife.widget.tabView.TabView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

@ActivityInject(layoutId = R.layout.activity_circle_details)
class CircleDetailsActivity : BaseActivity(), TabView.TabListener {


    /**
     * Same order as the fragments list in initView (hot, all, members), so a tab's index here is
     * its page number in onTabItemClick.
     */
    private val categories = ArrayList<TabCategory>()
    private lateinit var mViewPagerAdapter: CircleViewPagerAdapter

    /**
     * Taken from the "id" extra that startIntent puts on the intent. It is null if the extra is
     * absent, and it is the id sent by publicCircle.
     */
    var mId: String? = null

    /**
     * Null until publicCircle gets a successful response, and it stays null if that request fails.
     * Publish and share read it at click time.
     */
    var mNetData: AuthUserCirclesResponse? = null


    override fun initView() {
        whiteImmersionMode()
        // Must be read before publicCircle runs at the end of this method, since that request
        // sends mId.
        mId = intent.getStringExtra("id")

        categories.add(TabCategory().apply {
            id = "0"
            type_content = ResUtils.getStringFromResource(R.string.circle_hot)
        })

        categories.add(TabCategory().apply {
            id = "1"
            type_content = ResUtils.getStringFromResource(R.string.circle_all)
        })

        categories.add(TabCategory().apply {
            id = "2"
            type_content = ResUtils.getStringFromResource(R.string.circle_member)
        })

        findViewById<TabView>(R.id.tab_view)?.initData(categories)
        findViewById<TabView>(R.id.tab_view)?.setTabListener(this)

        val fragments: ArrayList<Fragment> = java.util.ArrayList<Fragment>().apply {
            add(CircleDetailsHotFragment())
            add(CircleDetailsAllFragment())
            add(CircleDetailsNumberFragment())
        }
        mViewPagerAdapter = CircleViewPagerAdapter(supportFragmentManager, fragments)
        findViewById<NoScrollViewPager>(R.id.container).adapter = mViewPagerAdapter
        findViewById<NoScrollViewPager>(R.id.container).offscreenPageLimit = categories.size;
        findViewById<NoScrollViewPager>(R.id.container).currentItem = 0
        // Runs after the tabs and pager are set up. The header, the join button and its click
        // listener are only filled in when the response arrives.
        publicCircle()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout)?.setOnClickListener {
            finish()
        }
        findViewById<AppCompatImageView>(R.id.search)?.setOnClickListener {
            SearchActivity.startIntent(this)
        }
        findViewById<ImageView>(R.id.circle_publish)?.setOnClickListener {
            // Passes whatever mNetData holds when clicked, which is null if the circle has not
            // loaded yet.
            PublishActivity.startIntent(this, mNetData)
        }
        findViewById<AppCompatImageView>(R.id.share)?.setOnClickListener {
            // The link is built by appending mNetData?.id to the fixed URL, and the circle name is
            // passed alongside it. Both are read at click time.
            CompatApplication.appInstance.showShareDialogUrl(
                "https://share.example/circle.html?id=" + mNetData?.id,
                mNetData?.name
            )
        }
    }

    private fun publicCircle() {
        ContentRequest.publicCircle(mId, object : DialogCallback<AuthUserCirclesResponse>(this) {
            override fun onResponse(response: SimpleResponse<AuthUserCirclesResponse, String>?) {
                // Only a non-null result from succeed() updates the screen. Otherwise nothing
                // changes and mNetData keeps its previous value.
                response?.succeed()?.let { netData ->
                    mNetData = netData
                    // A local var captured by the click listener and both request callbacks below.
                    // Each successful join or quit flips it, so the next click takes the other
                    // branch; netData.joined itself is not updated.
                    var isJoin = netData.joined
                    findViewById<GlideImageView>(R.id.circle_icon)?.load(
                        netData.logoUrl,
                        R.mipmap.ic_launcher
                    )
                    findViewById<TextView>(R.id.circle_title)?.text = netData.name
                    findViewById<TextView>(R.id.circle_name)?.text = netData.name
                    findViewById<TextView>(R.id.circle_description)?.text = netData.intro
                    // Only the exact string "YES" counts as joined. Any other value, including
                    // null, shows the grey-less orange add state.
                    if (isJoin == "YES") {
                        findViewById<TextView>(R.id.add).text = ResUtils.getStringFromResource(R.string.circle_joined)
                        findViewById<TextView>(R.id.add).setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                        findViewById<TextView>(R.id.add).setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
                    } else {
                        findViewById<TextView>(R.id.add).text =
                            ResUtils.getStringFromResource(R.string.circle_add_circle)
                        findViewById<TextView>(R.id.add).setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                        findViewById<TextView>(R.id.add).setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
                    }
                    // This listener is attached only after a successful load, so before that the
                    // button has no listener set by this code.
                    findViewById<TextView>(R.id.add).setOnClickListener {
                        if (isJoin == "YES") {
                            // Leaving a circle needs confirmation: the quit request runs only from
                            // the dialog's onClickConfirm.
                            XPopup.Builder(this@CircleDetailsActivity)
                                .autoOpenSoftInput(true)
                                .asCustom(QuitCircleDialog(this@CircleDetailsActivity).apply {
                                    setClickPopListener(object : QuitCircleDialog.OnClickPop {
                                        override fun onClickConfirm() {
                                            // A missing circle id is sent as 0L.
                                            UserRequest.quitCircle(
                                                netData.id ?: 0L,
                                                object : DialogCallback<String>(
                                                    this@CircleDetailsActivity,
                                                    true
                                                ) {
                                                    override fun onResponse(response: SimpleResponse<String, String>?) {
                                                        // The condition is true both when response is null
                                                        // and when isSucceed() is true. Only an explicit
                                                        // false leaves the button in the joined state.
                                                        if (response?.isSucceed() != false) {
                                                            isJoin = "NO"
                                                            this@CircleDetailsActivity.findViewById<TextView>(R.id.add).text =
                                                                ResUtils.getStringFromResource(R.string.circle_add_circle)
                                                            this@CircleDetailsActivity.findViewById<TextView>(R.id.add).setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                                                            this@CircleDetailsActivity.findViewById<TextView>(R.id.add).setTextColor(
                                                                ResUtils.getColorFromResource(R.color.color_FF6700)
                                                            )
                                                            // The all-circles refresh is posted sticky, so a
                                                            // subscriber that registers later still receives the
                                                            // last one. The user-circles refresh is a plain
                                                            // post, which reaches only current subscribers.
                                                            EventBus.getDefault()
                                                                .postSticky(
                                                                    RefreshAllCirclesEvent()
                                                                )
                                                            EventBus.getDefault()
                                                                .post(RefreshUserCirclesEvent())
                                                        }

                                                    }
                                                })
                                        }
                                    })
                                }).show()
                        } else {
                            // Joining sends the id as a String (null if missing), whereas quitting
                            // sends a Long.
                            UserRequest.addCircle(
                                netData.id?.toString(),
                                object : DialogCallback<String>(this@CircleDetailsActivity) {
                                    override fun onResponse(response: SimpleResponse<String, String>?) {
                                        // A null response, or one whose isSucceed() is false,
                                        // leaves isJoin and the button unchanged.
                                        response?.let {
                                            if (it.isSucceed()) {
                                                isJoin = "YES"
                                                findViewById<TextView>(R.id.add).text =
                                                    ResUtils.getStringFromResource(R.string.circle_joined)
                                                findViewById<TextView>(R.id.add).setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                                                findViewById<TextView>(R.id.add).setTextColor(
                                                    ResUtils.getColorFromResource(R.color.color_ACACAC)
                                                )
                                                ToastUtil.showToast("加入圈子成功")
                                                // Both refresh events are plain posts here, unlike
                                                // the sticky all-circles event posted after
                                                // quitting.
                                                EventBus.getDefault()
                                                    .post(RefreshUserCirclesEvent())
                                                EventBus.getDefault()
                                                    .post(RefreshAllCirclesEvent())
                                            }
                                        }

                                    }
                                })
                        }
                    }
                }
            }
        })
    }

    override fun onTabItemClick(id: Int, item: TabCategory) {
        // indexOf depends on TabCategory equality. An item not found (-1) falls back to the first
        // page, and passing false switches without animation.
        val index = categories.indexOf(item)
        if (index != -1) {
            findViewById<NoScrollViewPager>(R.id.container).setCurrentItem(index, false)
        } else {
            findViewById<NoScrollViewPager>(R.id.container).setCurrentItem(0, false)
        }
    }


    companion object {


        /**
         * 启动 CircleDetailsActivity
         *
         * @param context
         */
        fun startIntent(context: Activity?, id: String?) {
            // A null activity makes this a silent no-op. The id may be null; it is stored as the
            // "id" extra that initView reads into mId.
            if (context == null) {
                return
            }
            val intent = Intent(context, CircleDetailsActivity::class.java).apply {
                putExtra("id", id)
            }
            context?.startActivity(intent)
        }


    }


}
