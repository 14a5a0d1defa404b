/*
 * Binds circle records as search keyword rows, putting only each item's name into the name view
 * and leaving every other field of the record unused.
 */
package com.rensafen.simplelife.search.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse

/**
 * 搜索关键词适配器
 */
class SearchKeywordsAdapter: BaseQuickAdapter<AuthUserCirclesResponse, BaseViewHolder>(R.layout.item_search_keywords, null) {

    override fun convert(holder: BaseViewHolder, item: AuthUserCirclesResponse) {
        holder.setText(R.id.name, item?.name)
    }
}
