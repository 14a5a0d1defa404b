/*
 * Builds a reusable row from view_profile_item, filling its title and content text from XML
 * attributes. A tap anywhere on the row is forwarded to an optional OnClickListener. Content can
 * be replaced later with setContent, but the title is only set during construction.
 */
package com.rensafen.simplelife.mine.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.rensafen.simplelife.R

class ProfileItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var mTitle: String? = null
    private var mContent: String? = null
    var onClickListener: OnClickListener? = null

    init {
        // Passing true attaches the inflated children to this layout, so the findViewById calls
        // below search them.
        LayoutInflater.from(context).inflate(R.layout.view_profile_item, this, true)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProfileItemView)

        mTitle = typedArray.getString(R.styleable.ProfileItemView_profileTitle)
        mContent = typedArray.getString(R.styleable.ProfileItemView_profileContent)

        // recycle() comes after both reads, because the TypedArray must not be read once recycled.
        typedArray.recycle()

        // A missing or empty attribute leaves the text defined in the layout in place.
        if (!mTitle.isNullOrEmpty())
            findViewById<TextView>(R.id.title)?.text = mTitle

        if (!mContent.isNullOrEmpty())
            findViewById<TextView>(R.id.content)?.text = mContent

        // The handler reads onClickListener at tap time, so a listener set after construction
        // still takes effect. With none set, taps do nothing.
        setOnClickListener {
            onClickListener?.onClick()
        }
    }

    fun setContent(content: String?) {
        // Unlike init, this writes null or empty content as given, which clears the text.
        findViewById<TextView>(R.id.content)?.text = content
    }

    fun setClickListener(onClickListener: OnClickListener?) {
        this.onClickListener = onClickListener
    }

    interface OnClickListener {
        fun onClick()
    }
}
