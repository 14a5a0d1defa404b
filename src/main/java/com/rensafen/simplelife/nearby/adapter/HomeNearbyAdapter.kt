/*
 * Binds nearby-feed posts to rows of item_home_nearby. For each row, convert takes the main image
 * from the first attachment of a picture post, or from the cover otherwise, then sets the avatar
 * and texts. It turns the distance from the app's latest location into one of four string
 * resources and shows the play icon for every non-picture post. Rows are reused, so each image
 * branch sets the height again.
 */
package com.rensafen.simplelife.nearby.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.sunfusheng.progress.GlideApp
import com.sunfusheng.widget.NiceImageView
import com.tencent.map.geolocation.TencentLocationUtils
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.PublicContents
import com.zwlee.utilcode.ResUtils

/**
 * Items are nullable, so each field read uses a safe call, and a null item falls to the
 * non-picture branch.
 */
class HomeNearbyAdapter : BaseQuickAdapter<PublicContents?,BaseViewHolder>(R.layout.item_home_nearby) {
    override fun convert(holder: BaseViewHolder, item: PublicContents?) {
        var iv = holder.getView<NiceImageView>(R.id.image)
        // A null attachment list counts as zero, so a picture post without attachments takes the
        // cover branch.
        if (item?.type == "PIC" && (item?.attachments?.size?:0) > 0) {
            val params = iv.layoutParams
            // Height keeps the first attachment's aspect ratio: a width of 300 and a ratio of 1.5
            // give a height of 200. With no ratio, WRAP_CONTENT lets the image size itself.
            // This assumes the width is already a pixel size.
            if (item?.attachments?.get(0)?.ratio != null) params.height =
                (params.width.toDouble() / (item?.attachments?.get(0)?.ratio ?: 1.0)).toInt()
            else params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            iv.layoutParams = params
            GlideApp.with(context).load(item?.attachments?.get(0)?.attachmentUrl).into(iv)
        } else {
            // A reused row may hold the height a picture item set.
            iv.layoutParams = iv.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
            GlideApp.with(context).load(item?.coverUrl).into(iv)
        }
        var userHead = holder.getView<GlideImageView>(R.id.userhead)
        userHead.loadCircle(item?.createdByAvatar)
        holder.setText(R.id.topic,item?.circleName)
        .setText(R.id.username,item?.createdByName)
            .setText(R.id.content,item?.content)
        // With no latest location the address text is not set here.
        CompatApplication.appInstance.newestLatLng?.let {
            // A post with no coordinates is measured against latitude 0.0, longitude 0.0.
            val distance = TencentLocationUtils.distanceBetween(it.latitude,it.longitude, item?.latitude?:0.0, item?.longitude?:0.0)
            var tv = holder.getView<TextView>(R.id.address)
            // There are four bands by the returned distance: 15000 gives home_distance1, 35000
            // gives home_distance2, 80000 gives home_distance3 and 120000 gives home_distance4.
            // Each bound belongs to the lower band.
            if(distance <= 20000){
                tv.text = ResUtils.getStringFromResource(R.string.home_distance1)
            }else if(distance > 20000 && distance <= 50000){
                tv.text = ResUtils.getStringFromResource(R.string.home_distance2)
            }else if(distance > 50000 && distance <= 100000){
                tv.text = ResUtils.getStringFromResource(R.string.home_distance3)
            }else{
                tv.text = ResUtils.getStringFromResource(R.string.home_distance4)
            }
        }
        // The icon shows for every type other than PIC, a null item included.
        if(item?.type == "PIC"){
            holder.getView<AppCompatImageView>(R.id.play).visibility = View.GONE
        }else{
            holder.getView<AppCompatImageView>(R.id.play).visibility = View.VISIBLE
        }
    }
}
