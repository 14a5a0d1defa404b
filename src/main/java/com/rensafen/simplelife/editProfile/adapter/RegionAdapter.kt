/*
 * Renders a single-choice list of DataDictResponse rows labelled by text, ticking the row whose
 * position equals selected. Tapping a row stores its position and redraws all rows, and
 * getSelected reads data back at that position.
 */
package com.rensafen.simplelife.editProfile.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.DataDictResponse

class RegionAdapter : BaseQuickAdapter<DataDictResponse, BaseViewHolder>(R.layout.item_region) {

    var selected: Int? = null

    override fun convert(holder: BaseViewHolder, item: DataDictResponse) {
        holder.setText(R.id.name, item?.text)
        val selectPosition = this.selected
        val position = this.getItemPosition(item)

        when {
            // Every row stays unticked while selected is null, so the list starts with no choice
            // shown.
            selectPosition == null || selectPosition != position ->
                holder.setImageResource(R.id.image_tag, R.drawable.unselected)
            else -> holder.setImageResource(R.id.image_tag, R.drawable.choosed)
        }
        holder.itemView.setOnClickListener {
            val p = getItemPosition(item)
            if (this.selected == null || this.selected != p) {
                this.selected = p
            }
            notifyDataSetChanged()
        }
    }


    fun getSelected(): DataDictResponse? {
        val selectPosition = this.selected
        // Any non-null position is used directly as the index into data.
        if (selectPosition != null) {
            return data[selectPosition]
        }
        return null
    }
}
