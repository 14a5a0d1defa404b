/*
 * Binds each AuthNotices item into an item_news_collection row, loading the creator's avatar as a
 * circle and filling two text views with the creator's name and creation time; LoadMoreModule lets
 * the host list attach the library's load-more paging.
 */
package com.rensafen.simplelife.news.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.AuthNotices

class CollectionAdapter: BaseQuickAdapter<AuthNotices, BaseViewHolder>(R.layout.item_news_collection, null), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: AuthNotices) {
        holder.getView<GlideImageView>(R.id.avatar).loadCircle(item?.createdByAvatar)
        // The content view shows createdByName, not any notice body text.
        holder.getView<TextView>(R.id.content).text = item?.createdByName
        holder.getView<TextView>(R.id.time).text = item?.createdOn
    }
}
