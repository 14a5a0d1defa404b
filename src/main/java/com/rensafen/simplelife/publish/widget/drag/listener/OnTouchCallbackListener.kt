package com.rensafen.simplelife.publish.widget.drag.listener

import androidx.recyclerview.widget.RecyclerView

/**
 * What FeedImageTouchCallback reports while a cell of the publish grid is dragged.
 */
interface OnTouchCallbackListener {

    /**
     * The dragged cell is over another cell.
     */
    fun onItemMove(srcViewHolder: RecyclerView.ViewHolder?, targetViewHolder: RecyclerView.ViewHolder?): Boolean

    /**
     * A drag started (ItemTouchHelper.ACTION_STATE_DRAG) or ended (ACTION_STATE_IDLE).
     */
    fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int)

    /**
     * The dragged cell has been put down and its drag is over.
     */
    fun onClearView()

    /**
     * True while the dragged cell reaches into the delete strip, false when it leaves it.
     */
    fun onChildDeleteState(delete: Boolean)

    /**
     * The cell was let go over the delete strip.
     */
    fun onChildDelete(viewHolder: RecyclerView.ViewHolder?)
}
