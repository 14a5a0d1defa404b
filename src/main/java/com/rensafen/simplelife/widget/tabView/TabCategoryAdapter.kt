/*
 * Binds each TabCategory to a tab cell, showing its type_content as the text and styling the cell
 * as selected or unselected. Selection is held as a single id rather than a position. setSelected
 * stores that id and redraws every row, so the old tab and the new tab both restyle.
 */
package com.rensafen.simplelife.widget.tabView

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rensafen.simplelife.R
import com.zwlee.utilcode.ResUtils

class TabCategoryAdapter : BaseQuickAdapter<TabCategory, BaseViewHolder>(R.layout.item_tab_view) {

    private var mSelectedId: String? = null

    fun setSelected(selectedId: String?) {
        mSelectedId = selectedId
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: TabCategory) {
        val textView = holder.getView<TextView>(R.id.item_tab_tv)
        val bottomLine = holder.getView<View>(R.id.item_tab_line)
        textView.text = item?.type_content
        // The null check keeps a tab with a null id from matching while nothing is selected. A
        // matching row gets black text and a color_FF6700 underline; every other row gets grey
        // text and a transparent line.
        if (mSelectedId != null && mSelectedId == item?.id) {
            textView.setTextColor(ResUtils.getColorFromResource(R.color.black))
            bottomLine.setBackgroundColor(ResUtils.getColorFromResource(R.color.color_FF6700))
        } else {
            textView.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
            bottomLine.setBackgroundColor(Color.TRANSPARENT)
        }
    }
}
