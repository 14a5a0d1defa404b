/*
 * Binds each AuthNotices item into an item_news_concerns row with avatar, name, time and a follow
 * button whose look follows item.follow. A click reads item.follow at that moment. When it is
 * "YES", a confirmation dialog runs the unfollow request. Otherwise the follow request is sent at
 * once. On a successful response the callback writes the new state back into the item and restyles
 * the button. Because the item itself is changed, a later rebind of the row keeps the new state.
 */
package com.rensafen.simplelife.news.adapter

import android.app.Activity
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.home.widget.FollowDialog
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthNotices
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup

class ConcernsAdapter: BaseQuickAdapter<AuthNotices, BaseViewHolder>(R.layout.item_news_concerns, null), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: AuthNotices) {
        holder.getView<GlideImageView>(R.id.avatar).loadCircle(item?.createdByAvatar)
        holder.getView<TextView>(R.id.content).text = item?.createdByName
        holder.getView<TextView>(R.id.time).text = item?.createdOn

        // Styling here runs on every bind, so a recycled row always shows the state of its current
        // item.
        val followBtn = holder.getView<TextView>(R.id.concern_btn)
        // Only the exact string "YES" counts as followed; any other value, including null, gets
        // the orange follow style.
        if (item?.follow == "YES") {
            followBtn.text = ResUtils.getStringFromResource(R.string.home_followed)
            followBtn.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
            followBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
        } else {
            followBtn.text = ResUtils.getStringFromResource(R.string.home_follow)
            followBtn.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
            followBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
        }

        // The branch is chosen at click time, so after a successful follow the next click on the
        // same row takes the unfollow path.
        followBtn.setOnClickListener {
            if (item?.follow == "YES") {
                // Already followed: ask for confirmation before unfollowing
                // The adapter's context must be an Activity, or this cast throws.
                val dialog = FollowDialog(context as Activity)
                dialog.setClickPopListener(object: FollowDialog.OnClickPop {
                    override fun onClickConfirm() {
                        // The request runs only after the user confirms; dismissing the dialog
                        // leaves both the item and the button unchanged.
                        UserRequest.cancelFollowAuth(item.userId.toString(), object : DialogCallback<String>(context) {
                            override fun onResponse(response: SimpleResponse<String, String>?) {
                                if (response?.isSucceed == true) {
                                    // The item is updated only on success; a failed or null
                                    // response leaves it as "YES" with the grey followed style.
                                    item.follow = "NO"
                                    followBtn.text = ResUtils.getStringFromResource(R.string.home_follow)
                                    followBtn.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                                    followBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
                                }
                            }
                        })
                    }
                })
                // The dialog is built and its listener set before it is shown through XPopup.
                XPopup.Builder(context).autoOpenSoftInput(true).asCustom(dialog).show()
            } else {
                // Following needs no confirmation; the user id is sent as a string.
                UserRequest.followAuth(item?.userId.toString(), object : DialogCallback<String>(context) {
                    override fun onResponse(response: SimpleResponse<String, String>?) {
                        if (response?.isSucceed == true) {
                            // Marking the item "YES" routes the next click on this row into the
                            // confirmation branch.
                            item?.follow = "YES"
                            followBtn.text = ResUtils.getStringFromResource(R.string.home_followed)
                            followBtn.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                            followBtn.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
                        }
                    }
                })
            }
        }
    }

    private fun showFollowDialog()  {

    }

    private fun cancelFollowAuth() {

    }

    private fun followAuth() {

    }
}
