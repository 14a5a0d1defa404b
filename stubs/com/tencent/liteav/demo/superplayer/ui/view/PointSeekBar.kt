// Stand-in for the LiteAV super-player demo's PointSeekBar: an android.widget.SeekBar whose
// change listener receives the PointSeekBar itself.
package com.tencent.liteav.demo.superplayer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

class PointSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SeekBar(context, attrs) {

    interface OnSeekBarChangeListener {
        fun onProgressChanged(seekBar: PointSeekBar?, progress: Int, fromUser: Boolean)
        fun onStartTrackingTouch(seekBar: PointSeekBar?)
        fun onStopTrackingTouch(seekBar: PointSeekBar?)
    }

    fun setOnSeekBarChangeListener(listener: OnSeekBarChangeListener?) {
        super.setOnSeekBarChangeListener(if (listener == null) null else object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) =
                listener.onProgressChanged(this@PointSeekBar, progress, fromUser)

            override fun onStartTrackingTouch(seekBar: SeekBar?) = listener.onStartTrackingTouch(this@PointSeekBar)

            override fun onStopTrackingTouch(seekBar: SeekBar?) = listener.onStopTrackingTouch(this@PointSeekBar)
        })
    }
}
