/*
 * Binds each FollowData item into an item_select_chat row, showing the avatar as a circle and the
 * nickname; LoadMoreModule lets the host list attach the library's load-more paging.
 */
package com.rensafen.simplelife.news.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.news.model.FollowData

class SelectChatAdapter: BaseQuickAdapter<FollowData, BaseViewHolder>(R.layout.item_select_chat, null), LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: FollowData) {
        helper.getView<GlideImageView>(R.id.avatar).loadCircle(item?.avatar)
        helper.getView<TextView>(R.id.name).text = item?.nickName
    }
}
