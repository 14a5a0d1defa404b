/*
 * Renders a menu list of dictionary entries and highlights the row whose adapter position equals
 * the stored selection. The first row always shows a fixed label instead of the item's text.
 */
package com.rensafen.simplelife.circle.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.DataDictResponse
import com.zwlee.utilcode.ResUtils

class AllCircleMenuAdapter : BaseQuickAdapter<DataDictResponse, BaseViewHolder>(R.layout.item_all_circle_menu) {

    /**
     * Holds an adapter position, not a dictionary id, so the default of 0 highlights the first
     * row.
     */
    private var mSelectedId:Int? = 0

    fun setSelected(selectedId:Int?){
        mSelectedId = selectedId
        // Rebinds every row so the old highlight is cleared along with the new one being drawn;
        // passing null matches no row.
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: DataDictResponse) {
        val selectView = holder.getView<View>(R.id.select_view)
        val mName = holder.getView<TextView>(R.id.menu_name)
        if(getItemPosition(item) == 0){
            mName.text = "热门圈子"
        }else{
            mName.text = item?.text
        }

        // For example, after setSelected(2) only the third row shows the indicator and the
        // highlight colour.
        val selected = getItemPosition(item) == mSelectedId
        if (selected) {
            selectView.visibility = View.VISIBLE
            mName.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
        } else {
            selectView.visibility = View.GONE
            mName.setTextColor(ResUtils.getColorFromResource(R.color.color_5A5A5A))
        }
    }
}
