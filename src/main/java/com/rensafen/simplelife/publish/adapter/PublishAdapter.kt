/*
 * Feeds the publish screen's media grid from a list of MediaData and appends an add cell while the
 * list is shorter than selectMax. The item count and the view type both derive from data.size. A
 * data observer keeps the add cell in step after removals. Cells are sized square from the grid's
 * width, and thumbnails load through Glide.
 */
package com.rensafen.simplelife.publish.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.rensafen.simplelife.R
import com.rensafen.simplelife.publish.model.MediaData

/**
 * The grid of chosen pictures (or the one video's cover), followed by an "add" cell (view type 1)
 * while fewer than selectMax are chosen. The list given to setList is used as it is, not copied,
 * so the activity's changes to it show after a notify call.
 */
class PublishAdapter(private val activity: Activity, private val onAddClick: () -> Unit) :
    RecyclerView.Adapter<PublishAdapter.ViewHolder>() {

    companion object {
        const val TYPE_MEDIA = 0
        const val TYPE_ADD = 1
    }

    /**
     * Replaced, not copied, by setList; every count and every bind reads it.
     */
    private var data: MutableList<MediaData> = mutableListOf()

    // Whether the add cell was counted the last time the item count was asked for.
    private var addShown = false

    /**
     * 9 for pictures, 1 for a video.
     */
    var selectMax: Int = 9

    init {
        // A removal that frees a place brings the add cell back. Tell the RecyclerView about it
        // too, so its item count stays consistent with getItemCount.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Runs after each removal. Example: with selectMax 9 and 9 pictures no add cell is
            // shown; removing one leaves 8, so the add cell is announced at position 8. addShown
            // is set first so the same removal does not announce it twice.
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                if (!addShown && data.size < selectMax) {
                    addShown = true
                    notifyItemInserted(data.size)
                }
            }
        })
    }

    fun setList(list: MutableList<MediaData>) {
        data = list
        notifyDataSetChanged()
    }

    /**
     * Recomputed on every call, which is how addShown learns the add cell's state. With selectMax
     * 9, four pictures give 5 items and nine give 9; with selectMax 1 and one video, only the
     * video shows.
     */
    override fun getItemCount(): Int {
        addShown = data.size < selectMax
        return if (addShown) data.size + 1 else data.size
    }

    /**
     * At most one position lies at or past data.size, since getItemCount adds only one extra item.
     */
    override fun getItemViewType(position: Int): Int =
        if (position >= data.size) TYPE_ADD else TYPE_MEDIA

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_publish, parent, false)
        // Square cells, three to a row. While the grid is first measured only its layout manager
        // knows the width; the screen's width is the last resort.
        var width = (parent as? RecyclerView)?.layoutManager?.width ?: parent.width
        if (width <= 0) {
            width = activity.resources.displayMetrics.widthPixels
        }
        // Padding comes off before dividing. For example, width 1080 with 24 px padding on each
        // side gives (1080 - 48) / 3 = 344 px, and integer division drops any remainder.
        view.layoutParams.height = (width - parent.paddingLeft - parent.paddingRight) / 3
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A cell dragged onto the delete strip was hidden; a reused one shows again.
        holder.itemView.visibility = View.VISIBLE
        if (getItemViewType(position) == TYPE_ADD) {
            holder.add.visibility = View.VISIBLE
            holder.image.visibility = View.GONE
            holder.video.visibility = View.GONE
            holder.add.setOnClickListener { onAddClick() }
            return
        }
        holder.add.visibility = View.GONE
        // Cleared because a reused holder may have been an add cell before.
        holder.add.setOnClickListener(null)
        holder.image.visibility = View.VISIBLE
        val item = data[position]
        // VID marks a video, following MediaData's PIC | VID type.
        val isVideo = item.type == "VID"
        holder.video.visibility = if (isVideo) View.VISIBLE else View.GONE
        // A video without a cover passes its own path to Glide.
        val source = if (isVideo && !item.videoCover.isNullOrEmpty()) item.videoCover else item.path
        Glide.with(activity).load(source).centerCrop().into(holder.image)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.publish_item_image)
        val video: View = itemView.findViewById(R.id.publish_item_video)
        val add: View = itemView.findViewById(R.id.publish_item_add)
    }
}
