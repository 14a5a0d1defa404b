/*
 * Binds a user's circles into a swipeable list, showing each circle's logo, name and intro;
 * tapping a row's image slides open that row's right-hand swipe menu.
 */
package com.rensafen.simplelife.mine.adapter

import androidx.appcompat.widget.AppCompatImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.yanzhenjie.recyclerview.SwipeRecyclerView

class MyCircleAdapter(val recycler: SwipeRecyclerView) : BaseQuickAdapter<AuthUserCirclesResponse, BaseViewHolder>(R.layout.item_my_circle, null) {

    override fun convert(holder: BaseViewHolder, item: AuthUserCirclesResponse) {
        (holder.getView<GlideImageView>(R.id.rid)).load(item?.logoUrl,R.mipmap.ic_launcher)
        holder.setText(R.id.circle_name, item?.name)
                .setText(R.id.circle_desc, item?.intro)

        val img = holder.getView<AppCompatImageView>(R.id.img)
        // The position is looked up at click time, not bind time, so the menu opens on the right
        // row even after rows above it change.
        img.setOnClickListener {
            recycler.smoothOpenRightMenu(getItemPosition(item))
        }
    }
}
