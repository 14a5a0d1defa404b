/*
 * Shows a list of attachments as image cells. For each bound row, convert loads its attachmentUrl
 * into the row's GlideImageView, passes 0 as load's second argument and sets no listeners.
 */
package com.rensafen.simplelife.home.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.Attachments

class DetailsInsideImgAdapter() :
    BaseQuickAdapter<Attachments, BaseViewHolder>(R.layout.item_details_inside_img, null) {
    override fun convert(helper: BaseViewHolder, item: Attachments) {
        val glideImageView = helper.getView<GlideImageView>(R.id.image)
        glideImageView.load(item?.attachmentUrl, 0)
    }
}
