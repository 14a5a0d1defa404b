/*
 * Binds each blocked-user record to an item_shield row, showing the blocked user's avatar cropped
 * to a circle and their name.
 */
package com.rensafen.simplelife.setting.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.AuthBlock

class ShieldAdapter : BaseQuickAdapter<AuthBlock, BaseViewHolder>(R.layout.item_shield, null) {

    override fun convert(holder: BaseViewHolder, item: AuthBlock) {
        // The avatar goes through GlideImageView's circular loader rather than a plain image set.
        holder.getView<GlideImageView>(R.id.userAvatarImg).loadCircle(item?.blockedUserAvatar)
        holder.setText(R.id.userNameTv, item?.blockedUserName)
    }

}
