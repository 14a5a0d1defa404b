/*
 * Binds the user's joined circles into a SwipeRecyclerView, showing the logo (falling back to the
 * launcher icon), the name and the intro. The image button opens that row's right-side swipe menu
 * through the recycler passed in, so it must be the recycler this adapter is attached to.
 */
package com.rensafen.simplelife.circle.adapter

import androidx.appcompat.widget.AppCompatImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.yanzhenjie.recyclerview.SwipeRecyclerView

class MyJoinedCircleAdapter(val recycler: SwipeRecyclerView) :
    BaseQuickAdapter<AuthUserCirclesResponse, BaseViewHolder>(R.layout.item_my_joined_circle, null) {

    override fun convert(holder: BaseViewHolder, item: AuthUserCirclesResponse) {
        holder.getView<GlideImageView>(R.id.avatar)
            .load(item?.logoUrl, R.mipmap.ic_launcher)
        holder.setText(R.id.name, item?.name)
            .setText(R.id.content, item?.intro)

        holder.getView<AppCompatImageView>(R.id.img).setOnClickListener {
            // The position is looked up from the item at click time, so it stays correct after
            // rows above it move.
            recycler.smoothOpenRightMenu(getItemPosition(item))
        }
    }
}
