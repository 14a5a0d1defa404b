/*
 * Lists the circles a user can pick when publishing, with one selectable row and optional group
 * headers. setJoinedCircle and setAllCircle replace the list and set the header positions that
 * convert compares each row's position against. setAllCircle clears both positions, so no header
 * is shown. The selection is held in selected as an adapter position, with -1 meaning none. A row
 * tap toggles it and rebinds every row, so only one check mark is shown.
 */
package com.rensafen.simplelife.publish.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.tencent.bugly.crashreport.BuglyLog
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.zwlee.utilcode.ResUtils

class PublishCirclesAdapter : BaseQuickAdapter<AuthUserCirclesResponse, BaseViewHolder>(R.layout.item_publish_circles) {
    /**
     * 选中 item
     */
    var selected = -1

    /**
     * 已加入 Circles 的分组标题位置
     */
    var joinedCirclePosition: Int? = null

    /**
     * 全部 Circles 的分组标题位置
     */
    var allCirclePosition: Int? = null

    fun setJoinedCircle(items: MutableCollection<out AuthUserCirclesResponse>?) {
        setList(items)
        if (items.isNullOrEmpty()) {
            allCirclePosition = 0
        } else {
            joinedCirclePosition = 0
            // The all-circles header goes right after the joined rows, so 3 joined circles put
            // headers at rows 0 and 3.
            allCirclePosition = items.size
        }
    }

    fun setAllCircle(items: MutableCollection<out AuthUserCirclesResponse>?) {
        setList(items)
        joinedCirclePosition = null
        allCirclePosition = null
    }

    override fun convert(holder: BaseViewHolder, item: AuthUserCirclesResponse) {
        holder.getView<GlideImageView>(R.id.act_circles_logo).load(item?.logoUrl, R.mipmap.ic_launcher)

        //赋值
        holder.setText(R.id.act_circles_name, item?.name).setText(R.id.person_count, ResUtils.getStringFromResource(R.string.publish_people_have_joined, item?.memberCount))


        // The -1 check keeps a row whose position lookup fails from matching the no-selection
        // value.
        if (selected != -1 && selected == getItemPosition(item)) {
            BuglyLog.e("chooseLocation",selected.toString())
            holder.setImageResource(R.id.image_tag, R.drawable.choosed)
        } else {
            holder.setImageResource(R.id.image_tag, R.drawable.unselected)
        }

        holder.itemView.setOnClickListener {
            val position = getItemPosition(item)
            // The position is read at click time, so it matches the current list. Tapping the
            // selected row clears it: with selected 2, a tap on row 2 gives -1 and a tap on row 4
            // gives 4.
            selected = if (selected == position) -1 else position
            notifyDataSetChanged()
        }

        // 分离 item
        if (getItemPosition(item) == joinedCirclePosition) {
            holder.getView<TextView>(R.id.title).visibility = View.VISIBLE
            holder.getView<TextView>(R.id.title).text = ResUtils.getStringFromResource(R.string.circle_my_joined_circle)
        } else if (getItemPosition(item) != allCirclePosition) {
            holder.getView<TextView>(R.id.title).visibility = View.GONE
        } else {
            holder.getView<TextView>(R.id.title).visibility = View.VISIBLE
            holder.getView<TextView>(R.id.title).text = ResUtils.getStringFromResource(R.string.circle_all_circle)
        }
    }
}
