/*
 * Renders a single-choice list of DataDictResponse rows, each showing its title and a tick image
 * drawn from the selected position. A tap stores the row's position in selected and redraws every
 * row with notifyDataSetChanged, so convert recomputes each tick. Setting selected to -1 with
 * showNowLocation true ticks the first row instead, and getSelected then returns null.
 */
package com.rensafen.simplelife.editProfile.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.DataDictResponse

class IndustryAdapter :
    BaseQuickAdapter<DataDictResponse, BaseViewHolder>(R.layout.item_industry) {


    var selected: Int? = null

    var showNowLocation: Boolean? = false

    override fun convert(holder: BaseViewHolder, item: DataDictResponse) {
        holder.setText(R.id.name, item?.title)
        val selectPosition = this.selected
        val position = this.getItemPosition(item)

        when {
            selectPosition != null && selectPosition == position ->
                holder.setImageResource(R.id.image_tag, R.drawable.choosed)
            getItemPosition(item) == 0 -> {
                // -1 marks the current location, shown as the first item
                if (selectPosition == -1 && showNowLocation == true) {
                    holder.setImageResource(R.id.image_tag, R.drawable.choosed)
                } else {
                    holder.setImageResource(R.id.image_tag, R.drawable.unselected)
                }
            }
            else -> holder.setImageResource(R.id.image_tag, R.drawable.unselected)
        }
        holder.itemView.setOnClickListener {
            val p = getItemPosition(item)
            // The position is written only when it differs, so tapping a row that is already
            // chosen keeps it chosen rather than clearing it.
            if (this.selected == null || this.selected != p) {
                this.selected = p
            }
            notifyDataSetChanged()
        }
    }

    fun getSelected(): DataDictResponse? {
        val selectPosition = this.selected
        // Negative positions such as -1 give null, so the current-location choice is never
        // returned as a list item.
        if (selectPosition != null && selectPosition >= 0) {
            return data[selectPosition]
        }
        return null
    }
}
