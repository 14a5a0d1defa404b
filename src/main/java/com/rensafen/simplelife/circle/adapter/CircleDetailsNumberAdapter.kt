/*
 * Binds each circle member row with the avatar, nickname, signature and a follow button whose
 * label, background and colour show the member's followed flag. A tap follows at once, or
 * unfollows after a confirmation popup, and both need the user to be logged in first. On success
 * the button is restyled in place and a FollowAuth event is posted on the default EventBus. The
 * button is hidden on the logged-in user's own row.
 */
package com.rensafen.simplelife.circle.adapter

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
import com.rensafen.simplelife.home.event.FollowAuth
import com.rensafen.simplelife.home.widget.FollowDialog
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicCircleUsersResponse
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

class CircleDetailsNumberAdapter :
    BaseQuickAdapter<PublicCircleUsersResponse.PublicCircleUsers, BaseViewHolder>(
        R.layout.item_circle_details_number,
        null
    ) {
    /**
     * This runs on every bind, so the button style, click listener and visibility are all set
     * again here rather than carried over from a recycled row.
     */
    override fun convert(holder: BaseViewHolder, item: PublicCircleUsersResponse.PublicCircleUsers) {
        holder.getView<GlideImageView>(R.id.img1).loadCircle(item?.avatar)
        holder.setText(R.id.title, item?.nickName).setText(R.id.content, item?.sign)

        // Local copy of the followed flag, captured by the click listener and updated after each
        // successful request, so the next tap on this bound row takes the opposite branch. Only
        // the exact string YES counts as followed, so null or any other value shows Follow.
        var isFollow = item?.followed
        val concernBtn = holder.getView<TextView>(R.id.concern_btn)
        if (isFollow == "YES") {
            concernBtn.text = ResUtils.getStringFromResource(R.string.home_followed)
            concernBtn.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
            concernBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
        } else {
            concernBtn.text = ResUtils.getStringFromResource(R.string.home_follow)
            concernBtn.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
            concernBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
        }
        concernBtn.setOnClickListener {
            if (isFollow == "YES") {
                if (LoginManager.getInstance().isLogin) {
                    // Unfollowing asks first, and the request is sent only when the popup's
                    // confirm is pressed. The adapter's context is cast to Activity, so the list
                    // must be hosted by an Activity.
                    val dialog = FollowDialog(
                        context as Activity
                    )
                    dialog.setClickPopListener(object : FollowDialog.OnClickPop {
                        override fun onClickConfirm() {
                            UserRequest.cancelFollowAuth(item?.id,object :
                                DialogCallback<String>(CompatApplication.topActivity) {
                                override fun onResponse(response: SimpleResponse<String, String>?) {
                                    // The button only changes on a reported success, so a failed
                                    // or null response leaves the row as it was.
                                    if (response?.isSucceed == true) {
                                        isFollow = "NO"
                                        concernBtn.text = ResUtils.getStringFromResource(R.string.home_follow)
                                        concernBtn.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                                        concernBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
                                        // Posted after both follow and unfollow with no payload,
                                        // so subscribers only learn that some follow state
                                        // changed.
                                        EventBus.getDefault().post(FollowAuth())

                                        ToastUtil.showToast("取消关注成功")
                                    }
                                }
                            })
                        }
                    })
                    XPopup.Builder(context as Activity).autoOpenSoftInput(true)
                        .asCustom(dialog)
                        .show()
                } else {
                    // When not logged in, no request is sent and only the app's login prompt is
                    // shown.
                    CompatApplication.appInstance.showLoginDialog()
                }
            } else {
                if (LoginManager.getInstance().isLogin) {
                    UserRequest.followAuth(item?.id,object :
                        DialogCallback<String>(CompatApplication.topActivity) {
                        override fun onResponse(response: SimpleResponse<String, String>?) {
                            if (response?.isSucceed == true) {
                                isFollow = "YES"
                                concernBtn.text =
                                    ResUtils.getStringFromResource(R.string.home_followed)
                                concernBtn.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                                concernBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
                                EventBus.getDefault().post(FollowAuth())

                                ToastUtil.showToast("关注成功")
                            }
                        }
                    })
                } else {
                    CompatApplication.appInstance.showLoginDialog()
                }
            }
        }

        val user = LoginManager.getInstance().user
        // Hides the button on the current user's own row. With no logged-in user, the left side
        // becomes the string null, so the button stays visible unless an item id equals that text.
        if (user?.id.toString() == item?.id) {
            concernBtn.visibility = View.GONE
        } else {
            concernBtn.visibility = View.VISIBLE
        }
    }
}
