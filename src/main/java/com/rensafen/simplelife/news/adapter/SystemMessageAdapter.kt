/*
 * Binds each AuthNotices item into an item_system_message row with its title, content and creation
 * time; unlike the other adapters it has no load-more support.
 */
package com.rensafen.simplelife.news.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.AuthNotices

class SystemMessageAdapter: BaseQuickAdapter<AuthNotices, BaseViewHolder>(R.layout.item_system_message, null) {
    override fun convert(holder: BaseViewHolder, item: AuthNotices) {
        // Each setText returns the holder, so the three bindings chain.
        holder.setText(R.id.title, item?.title)
            .setText(R.id.content, item?.content)
            .setText(R.id.time, item?.createdOn)
    }
}
