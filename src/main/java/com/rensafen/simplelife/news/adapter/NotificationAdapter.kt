/*
 * Binds each AuthNotices item into an item_news_notification row: a circular avatar, the creator's
 * name and an unread badge; LoadMoreModule lets the host list attach load-more paging.
 */
package com.rensafen.simplelife.news.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.AuthNotices

class NotificationAdapter: BaseQuickAdapter<AuthNotices, BaseViewHolder>(R.layout.item_news_notification, null), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: AuthNotices) {
        holder.getView<GlideImageView>(R.id.avatar).loadCircle(item?.createdByAvatar)
        holder.getView<TextView>(R.id.name).text = item?.createdByName

        val unreadCountView = holder.getView<TextView>(R.id.unreadCount)
        // A count of 0 hides the badge entirely; any other count shows it as text, for example 3
        // becomes "3". The branch runs on every bind, so recycled rows reset their visibility.
        if (item?.unreadCount == 0) {
            unreadCountView.visibility = View.GONE
        } else {
            unreadCountView.visibility = View.VISIBLE
            unreadCountView.text = item?.unreadCount.toString()
        }
    }
}
