/*
 * Binds each DataDictResponse to an item_report row by putting its text into the name view; the
 * adapter is built with no list, so rows arrive through setList.
 */
package com.rensafen.simplelife.report.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.DataDictResponse

class ReportAdapter : BaseQuickAdapter<DataDictResponse, BaseViewHolder>(R.layout.item_report, null) {
    override fun convert(holder: BaseViewHolder, item: DataDictResponse) {
        holder.setText(R.id.name, item?.text)
    }
}
