/*
 * Settings row that inflates view_setting_item into itself, takes its title from the settingTitle
 * XML attribute and acts as an on/off switch. mState holds the current state and is the only
 * source for which drawable is shown. Tapping the switch image flips the state, swaps the image
 * and reports the new state to the listener. Either setSwitchState overload sets the state from
 * code and redraws it without notifying the listener.
 */
package com.rensafen.simplelife.setting.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.rensafen.simplelife.R

class SettingItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var mState: Boolean = false
    private var mTitle: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_setting_item, this, true)
        val typedArray: TypedArray =
            getContext().obtainStyledAttributes(attrs, R.styleable.SettingItemView)

        mTitle = typedArray.getString(R.styleable.SettingItemView_settingTitle)

        // The title has been read into mTitle, so releasing the attributes here is fine.
        typedArray.recycle()

        // A missing or empty title leaves the layout's default text in place.
        if (!mTitle.isNullOrEmpty()) {
            findViewById<TextView>(R.id.title)?.text = mTitle
        }

        findViewById<AppCompatImageView>(R.id.switch_img)?.setOnClickListener {
            mState = !mState

            if (mState) {
                findViewById<AppCompatImageView>(R.id.switch_img)
                    ?.setImageResource(R.drawable.switch_on)
            } else {
                findViewById<AppCompatImageView>(R.id.switch_img)
                    ?.setImageResource(R.drawable.switch_off)
            }
            // The listener receives the state after the image already shows it.
            onClickListener?.onClickSwitch(mState)
        }
    }

    private var onClickListener: OnClickSwitch? = null

    interface OnClickSwitch {
        fun onClickSwitch(state: Boolean)
    }

    fun setSwitchState(state: Boolean? = false) {
        // Null and false both give off; only true turns the switch on.
        mState = state == true
        if (mState) {
            findViewById<AppCompatImageView>(R.id.switch_img)?.setImageResource(R.drawable.switch_on)
        } else {
            findViewById<AppCompatImageView>(R.id.switch_img)?.setImageResource(R.drawable.switch_off)
        }
    }

    fun setSwitchState(state: String? = "NO") {
        // Only the exact string "YES" turns it on, so "yes", null or "NO" all give off.
        mState = state == "YES"
        if (mState) {
            findViewById<AppCompatImageView>(R.id.switch_img)?.setImageResource(R.drawable.switch_on)
        } else {
            findViewById<AppCompatImageView>(R.id.switch_img)?.setImageResource(R.drawable.switch_off)
        }
    }

    fun setSwitchListener(listener: OnClickSwitch?) {
        this.onClickListener = listener
    }

}
