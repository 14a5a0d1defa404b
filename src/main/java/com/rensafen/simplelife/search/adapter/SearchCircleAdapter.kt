/*
 * Binds circle search results: each row shows a logo, a name, a member count and a join button
 * whose text, background and colour follow item.joined. Clicking the button on a joined circle
 * opens QuitCircleDialog and quits on confirm. On any other circle, a logged-in user joins at once
 * and a logged-out one gets the login dialog instead. A successful call rewrites item.joined,
 * restyles the same button in place and posts EventBus refresh events so the other circle lists
 * reload.
 */
package com.rensafen.simplelife.search.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.RefreshAllCirclesEvent
import com.rensafen.simplelife.circle.RefreshUserCirclesEvent
import com.rensafen.simplelife.circle.widget.QuitCircleDialog
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

/**
 * No initial data is passed; rows come from whatever list the adapter is later given.
 */
class SearchCircleAdapter: BaseQuickAdapter<AuthUserCirclesResponse, BaseViewHolder>(R.layout.item_search_circle, null) {
    override fun convert(holder: BaseViewHolder, item: AuthUserCirclesResponse) {
        val image = holder.getView<GlideImageView>(R.id.image)
        image.load(item?.logoUrl, R.mipmap.ic_launcher, 4)
        val name = holder.getView<TextView>(R.id.name)
        name.text = item?.name
        val members = holder.getView<TextView>(R.id.members)
        members.text = "${item?.memberCount}人已加入"

        // Read once at bind time, only to pick the button's starting style.
        val isJoined = item?.joined
        val add = holder.getView<TextView>(R.id.add)
        // Only the exact string "YES" counts as joined; "NO", null or any other value gets the
        // join style.
        if (isJoined == "YES") {
            add.text = ResUtils.getStringFromResource(R.string.circle_joined)
            add.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
            add.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
        } else {
            add.text = ResUtils.getStringFromResource(R.string.circle_add_circle)
            add.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
            add.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
        }

        add.setOnClickListener {
            // Read at click time: the join and quit callbacks below rewrite item.joined.
            if (item?.joined == "YES") {
                // Only onClickConfirm is overridden, so only a confirm sends the quit request.
                val dialog = QuitCircleDialog(context)
                dialog.setClickPopListener(object : QuitCircleDialog.OnClickPop {

                    override fun onClickConfirm() {
                        // A null id is sent as 0.
                        val circleId: Long = item?.id ?: 0L
                        UserRequest.quitCircle(circleId,
                            object : DialogCallback<String>(context, true) {
                                override fun onResponse(response: SimpleResponse<String, String>?) {
                                    // A failed or null response leaves both the item and the
                                    // button as they were.
                                    if (null != response && response.isSucceed) {
                                            // With "NO" stored, the next click on this row takes
                                            // the join branch.
                                            item?.joined = "NO"
                                            add.text = ResUtils.getStringFromResource(R.string.circle_add_circle)
                                            add.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                                            add.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
                                            // Both circle lists follow: all circles and the
                                            // user's joined circles.
                                            EventBus.getDefault().postSticky(RefreshAllCirclesEvent())
                                            EventBus.getDefault().post(RefreshUserCirclesEvent())
                                        }
                                    }
                            })
                    }
                })
                // Shows the dialog built above as a custom XPopup popup.
                XPopup.Builder(context)
                    .autoOpenSoftInput(true)
                    .asCustom(dialog).show()
            } else {
                // Joining needs a logged-in user; without one no request is made.
                if (LoginManager.getInstance().isLogin()) {
                    UserRequest.addCircle(item?.id?.toString(),
                        object : DialogCallback<String>(CompatApplication.topActivity) {
                            override fun onResponse(response: SimpleResponse<String, String>?) {
                                if (null != response && response.isSucceed) {
                                    // With "YES" stored, the next click on this row opens the quit
                                    // dialog.
                                    item?.joined = "YES"
                                    add.text = ResUtils.getStringFromResource(R.string.circle_joined)
                                    add.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                                    add.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
                                    ToastUtil.showToast("加入圈子成功")
                                    // After a join, both refresh events go out as plain posts,
                                    // user circles first.
                                    EventBus.getDefault().post(RefreshUserCirclesEvent())
                                    EventBus.getDefault().post(RefreshAllCirclesEvent())
                                }
                            }
                        })
                }else{
                    CompatApplication.appInstance.showLoginDialog()
                }
            }
        }
    }
}
