/*
 * Binds one user search result to a list row: circular avatar, nickname, signature and a follow
 * button. The button's text, background and color show whether item.followed is "YES". A tap on
 * the button needs a logged-in user; otherwise it only opens the login dialog. Unfollowing goes
 * through UserRequest.cancelFollowAuth after the user confirms a FollowDialog, and following goes
 * through UserRequest.followAuth. Each success flips item.followed, restyles the button and shows
 * a toast. The button is hidden on the row whose id matches the logged-in user's id.
 */
package com.rensafen.simplelife.search.adapter

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.home.widget.FollowDialog
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicCircleUsersResponse
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup

class SearchUsersAdapter : BaseQuickAdapter<PublicCircleUsersResponse.PublicCircleUsers, BaseViewHolder>(R.layout.item_search_users, null) {

    override fun convert(holder: BaseViewHolder, item: PublicCircleUsersResponse.PublicCircleUsers) {
        holder.getView<GlideImageView>(R.id.avatar).loadCircle(item?.avatar)

        holder.setText(R.id.user_name, item?.nickName)
            .setText(R.id.sign, item?.sign)

        // Used only for the initial styling. Any value other than "YES", including null, gets the
        // unfollowed style, the same style the unfollow callback applies.
        val isFollow = item?.followed
        val concernBtn = holder.getView<TextView>(R.id.concern_btn)
        if (isFollow == "YES") {
            // 已关注
            concernBtn.text = ResUtils.getStringFromResource(R.string.home_followed)
            concernBtn.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
            concernBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
        } else {
            // 未关注
            concernBtn.text = ResUtils.getStringFromResource(R.string.home_follow)
            concernBtn.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
            concernBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
        }
        concernBtn.setOnClickListener{
            // Unfollowing asks for confirmation in a FollowDialog first. Following sends the
            // request at once. Read at click time: the callbacks below rewrite item.followed.
            if (item?.followed == "YES") {
                // Login is checked at click time, not at bind time, so a user who logs in after
                // the list was shown can act without a rebind.
                if (LoginManager.getInstance().isLogin) { // 已经登录
                    // The cast requires the adapter's context to be an Activity; any other context
                    // throws ClassCastException on the first unfollow tap.
                    val dialog = FollowDialog(context as Activity)
                    dialog.setClickPopListener(object : FollowDialog.OnClickPop {
                        override fun onClickConfirm() {
                            // The unfollow request is sent only from onClickConfirm. Its callback
                            // is built on CompatApplication.topActivity rather than on the
                            // adapter's context.
                            UserRequest.cancelFollowAuth(item?.id, object : DialogCallback<String>(CompatApplication.topActivity) {
                                override fun onResponse(response: SimpleResponse<String?, String?>?) {
                                    // Button state and item.followed change only on a succeeded
                                    // response. A failure leaves the button as it was.
                                    if (response?.isSucceed == true) {
                                        // 取消关注
                                        item?.followed = "NO"
                                        concernBtn.text = ResUtils.getStringFromResource(R.string.home_follow)
                                        concernBtn.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                                        concernBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
                                        ToastUtil.showToast("取消关注成功")
                                    }
                                }
                            })
                        }
                    })
                    XPopup.Builder(context)
                        .autoOpenSoftInput(true)
                        .asCustom(dialog)
                        .show()
                } else {
                    CompatApplication.appInstance.showLoginDialog()
                }
            } else {
                if (LoginManager.getInstance().isLogin) { // 已经登录
                    // 关注用户
                    UserRequest.followAuth(item?.id, object : DialogCallback<String>(CompatApplication.topActivity) {
                        override fun onResponse(response: SimpleResponse<String?, String?>?) {
                            // Applies the same followed style as the bind step, so the row matches
                            // one bound with followed set to "YES".
                            if (response?.isSucceed == true) {
                                item?.followed = "YES"
                                concernBtn.text = ResUtils.getStringFromResource(R.string.home_followed)
                                concernBtn.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                                concernBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
                                ToastUtil.showToast("关注成功")
                            }
                        }
                    })
                } else {
                    CompatApplication.appInstance.showLoginDialog()
                }
            }
        }
        // 判断是否是自己
        if (LoginManager.getInstance().user?.id.toString() == (item?.id ?: "").toString()) {
            concernBtn.visibility = View.GONE
        } else {
            concernBtn.visibility = View.VISIBLE
        }
    }

}
