/*
 * Drives drag-and-drop and drag-to-delete for the publish grid as an ItemTouchHelper callback.
 * Moves are handed to the listener, which reorders the data. While a cell is dragged, onChildDraw
 * tracks whether the cell reaches the delete strip and reports each change. When the drag ends,
 * getAnimationDuration and clearView read that flag to delete the cell without the return
 * animation. Without a listener, drags still start, but nothing moves and nothing is deleted.
 */
package com.rensafen.simplelife.publish.widget.drag.helper

import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.rensafen.simplelife.publish.adapter.PublishAdapter.Companion.TYPE_ADD
import com.rensafen.simplelife.publish.widget.drag.listener.OnTouchCallbackListener

/**
 * Long-press drag of the publish grid's cells in every direction, no swipe. The "add" cell (view
 * type 1) neither moves nor takes a drop. A cell let go while its bottom edge reaches into the
 * delete strip (the bottom 63dp of the grid's parent) is deleted.
 */
class FeedImageTouchCallback : ItemTouchHelper.Callback() {

    companion object {
        /**
         * Height of the delete strip in dp, converted with the screen density; at density 3 it is
         * 189 px.
         */
        private const val DELETE_STRIP_DP = 63
    }

    private var listener: OnTouchCallbackListener? = null

    // Whether the dragged cell is over the delete strip right now.
    private var inDeleteStrip = false

    fun setTouchCallbackListener(listener: OnTouchCallbackListener) {
        this.listener = listener
    }

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Zero flags make the add cell impossible to pick up.
        if (viewHolder.itemViewType == TYPE_ADD) {
            return makeMovementFlags(0, 0)
        }
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    override fun canDropOver(
        recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
    ): Boolean = target.itemViewType != TYPE_ADD

    /**
     * Returns what the listener returns. True tells ItemTouchHelper the item moved; with no
     * listener, nothing moves.
     */
    override fun onMove(
        recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
    ): Boolean = listener?.onItemMove(viewHolder, target) ?: false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Each new drag starts outside the strip, so a stale flag cannot carry over.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            inDeleteStrip = false
        }
        listener?.onSelectedChanged(viewHolder, actionState)
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        // Checked only while the finger is down. After release isCurrentlyActive is false, so the
        // state at the moment of release is left for clearView.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
            val inStrip = isOverDeleteStrip(recyclerView, viewHolder.itemView, dY)
            // The listener hears only changes, not every frame.
            if (inStrip != inDeleteStrip) {
                inDeleteStrip = inStrip
                listener?.onChildDeleteState(inStrip)
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    /**
     * Compares the cell's bottom edge on screen with the top of the strip, which is the bottom
     * 63dp of the grid's parent (of the window when there is no parent view).
     */
    private fun isOverDeleteStrip(recyclerView: RecyclerView, itemView: View, dY: Float): Boolean {
        val recyclerLocation = IntArray(2)
        recyclerView.getLocationOnScreen(recyclerLocation)
        // The cell bottom's screen y is the grid's screen top, plus the cell's bottom within the
        // grid, plus the drag offset. Example: grid top 300, cell bottom 400 and dY 1100 give
        // 1800. A container at 0 that is 1920 high, at density 3, puts the strip's top at 1920 -
        // 189 = 1731, so the cell is in the strip.
        val itemBottom = recyclerLocation[1] + itemView.bottom + dY

        val container = recyclerView.parent as? View ?: recyclerView.rootView
        val containerLocation = IntArray(2)
        container.getLocationOnScreen(containerLocation)
        val stripHeight = DELETE_STRIP_DP * recyclerView.resources.displayMetrics.density
        val stripTop = containerLocation[1] + container.height - stripHeight
        return itemBottom >= stripTop
    }

    /**
     * A cell let go over the strip is not animated back to its place.
     */
    override fun getAnimationDuration(
        recyclerView: RecyclerView, animationType: Int, animateDx: Float, animateDy: Float
    ): Long {
        // The drag's recover animation is skipped, so clearView runs at once and the cell is never
        // seen sliding back.
        if (animationType == ItemTouchHelper.ANIMATION_TYPE_DRAG && inDeleteStrip) {
            return 0
        }
        return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // The strip state is reported as false before the delete so the strip's look resets;
        // onClearView then follows in every case.
        if (inDeleteStrip) {
            inDeleteStrip = false
            listener?.onChildDeleteState(false)
            listener?.onChildDelete(viewHolder)
        }
        listener?.onClearView()
    }
}
