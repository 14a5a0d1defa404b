/*
 * Binds each AuthMsgs to one item_chat row, showing either its left or its right half. A message
 * whose createdById equals the logged-in user's id goes on the right with the current user's
 * avatar and nickname. Any other message goes on the left with the avatar and name carried in the
 * item.
 */
package com.rensafen.simplelife.chat.adapter

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.network.response.AuthMsgs

class ChatAdapter: BaseQuickAdapter<AuthMsgs?,BaseViewHolder>(R.layout.item_chat) {

    /**
     * These three values are read once, when the adapter is built. If no user is logged in, myId
     * is null, and then an item with a null createdById, or a null item, counts as the user's own
     * message.
     */
    private val myId = LoginManager.getInstance().user?.id?.toInt()
    private val avatar = LoginManager.getInstance().user?.avatar
    private val userName = LoginManager.getInstance().user?.nickName

    override fun convert(holder: BaseViewHolder, item: AuthMsgs?) {
        val leftLayout = holder.getView<RelativeLayout>(R.id.left_layout)
        val leftIcon = holder.getView<GlideImageView>(R.id.left_icon)
        val leftName = holder.getView<TextView>(R.id.left_name)
        val leftContent = holder.getView<TextView>(R.id.left_content)
        val rightLayout = holder.getView<RelativeLayout>(R.id.right_layout)
        val rightIcon = holder.getView<GlideImageView>(R.id.right_icon)
        val rightName = holder.getView<TextView>(R.id.right_name)
        val rightContent = holder.getView<TextView>(R.id.right_content)
        // Both halves are set on every bind because row holders are recycled. Setting only one
        // half would leave the other half visible from a previous row.
        if (myId == item?.createdById) {
            leftLayout.visibility = View.GONE
            rightLayout.visibility = View.VISIBLE
            rightIcon.loadCircle(avatar, R.mipmap.ic_launcher_round)
            rightContent.text = item?.content
            rightName.text = userName
        } else {
            leftLayout.visibility = View.VISIBLE
            rightLayout.visibility = View.GONE
            leftIcon.loadCircle(item?.osUserAvatar, R.mipmap.ic_launcher_round)
            leftContent.text = item?.content
            leftName.text = item?.osUserName
        }
    }
}
