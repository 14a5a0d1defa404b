/*
 * Binds one row per circle and lets the user join or leave that circle from the row's button. The
 * button's label, background and text colour follow the item's joined flag. A tap sends either an
 * add request or, after a confirmation dialog, a quit request. On a success the row restyles
 * itself in place, and a RefreshUserCirclesEvent is posted on the default EventBus so other
 * subscribers can reload the user's circles.
 */
package com.rensafen.simplelife.circle.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.RefreshUserCirclesEvent
import com.rensafen.simplelife.circle.widget.QuitCircleDialog
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

class AllCircleAdapter : BaseQuickAdapter<AuthUserCirclesResponse, BaseViewHolder>(R.layout.item_all_circle) {

    /**
     * Runs for each bind, including when a recycled view is bound to a different item, so every
     * view property and the click listener are set again here.
     */
    override fun convert(holder: BaseViewHolder, item: AuthUserCirclesResponse) {
        val cover = holder.getView<GlideImageView>(R.id.item_img)
        cover.load(item?.logoUrl, R.mipmap.ic_launcher)
        holder.setText(R.id.item_top_name,item?.name)
            .setText(R.id.item_count, "已加入" + item?.memberCount + "人")
            .setText(R.id.item_content,item?.intro)
        // Local copy of the joined flag that the click listener reads and rewrites, so each tap
        // after a successful request takes the opposite branch without rebinding the row; the item
        // keeps it too, for when the row is bound again.
        var isJoined = item?.joined
        val view = holder.getView<TextView>(R.id.add)
        // Only the exact string "YES" counts as joined; null or any other value gets the join
        // styling.
        if (isJoined == "YES") {
            view.text = ResUtils.getStringFromResource(R.string.circle_joined)
            view.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
            view.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
        } else {
            view.text = ResUtils.getStringFromResource(R.string.circle_add_circle)
            view.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
            view.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
        }
        // Setting the listener on every bind replaces the one left from an earlier item. The new
        // listener captures this item, this view and the local flag.
        view.setOnClickListener {
            if (isJoined == "YES") {//点击按钮，退出圈子
                // Leaving goes through a confirmation dialog, and the request is sent only from
                // onClickConfirm.
                val dialog = QuitCircleDialog(context)
                dialog.setClickPopListener(object : QuitCircleDialog.OnClickPop {
                    override fun onClickConfirm() {
                        // A missing id is sent as 0L.
                        UserRequest.quitCircle(item?.id ?: 0L, object : DialogCallback<String>(context, true) {
                            override fun onResponse(response: SimpleResponse<String, String>?) {
                                // The row switches to not joined when the response is null or
                                // reports success.
                                if (response == null || response.isSucceed()) {
                                    isJoined = "NO"
                                    item?.joined = isJoined
                                    view.text = ResUtils.getStringFromResource(R.string.circle_add_circle)
                                    view.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                                    view.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
                                    // Lets other subscribers refresh the user's circle list after
                                    // the change.
                                    EventBus.getDefault().post(RefreshUserCirclesEvent())
                                }
                            }
                        })
                    }
                })
                // The dialog is shown only after its confirm listener is attached.
                XPopup.Builder(context)
                    .autoOpenSoftInput(true)
                    .asCustom(dialog)
                    .show();
            } else {//点击按钮，进圈子
                // The id is passed as a string, or as null when the item has no id.
                UserRequest.addCircle(item?.id?.toString(), object : DialogCallback<String>(context, true) {
                    override fun onResponse(response: SimpleResponse<String, String>?) {
                        // Unlike the quit branch, a null response changes nothing here; only a
                        // non-null success marks the row joined and shows the toast.
                        if (response != null && response.isSucceed()) {
                            isJoined = "YES"
                            item?.joined = isJoined
                            view.text = ResUtils.getStringFromResource(R.string.circle_joined)
                            view.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                            view.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
                            ToastUtil.showToast("加入圈子成功")
                            EventBus.getDefault().post(RefreshUserCirclesEvent())
                        }
                    }
                })
            }
        }
    }
}
