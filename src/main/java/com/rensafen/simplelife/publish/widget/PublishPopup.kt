/*
 * Shows a bottom popup with video, image and cancel options. Tapping video reports index 0 and
 * tapping image reports index 1 to the OnClickPop listener, then the popup closes. The listener
 * can be set through the property or through setClickPopListener, and it must be in place before
 * the tap to be told. Cancel only dismisses.
 */
package com.rensafen.simplelife.publish.widget

import android.content.Context
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.BottomPopupView

class PublishPopup(context: Context) : BottomPopupView(context) {

    var onClickListener: OnClickPop? = null

    override fun getImplLayoutId(): Int {
        return R.layout.view_publish_popup
    }

    override fun onCreate() {
        super.onCreate()


        val mVideoContent = findViewById<TextView>(R.id.publish_video_content)
        // The listener is told before dismiss runs, and with no listener the tap just closes the
        // popup.
        mVideoContent?.setOnClickListener {
            if (onClickListener != null) {
                onClickListener!!.onClickItem(0)
            }
            dismiss()
        }

        val mImgContent = findViewById<TextView>(R.id.publish_img_content)
        mImgContent?.setOnClickListener {
            if (onClickListener != null) {
                onClickListener!!.onClickItem(1)
            }
            dismiss()
        }

        val mCancel = findViewById<TextView>(R.id.cancel)
        mCancel?.setOnClickListener { dismiss() }
    }

    override fun onShow() {
        super.onShow()
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    /**
     * 设置监听
     * @param listener
     */
    fun setClickPopListener(listener: OnClickPop?) {
        this.onClickListener = listener
    }

    /**
     * Receives the tapped option: 0 for the video entry, 1 for the image entry.
     */
    interface OnClickPop {
        /**
         * 点击了哪一项
         * @param index
         */
        fun onClickItem(index: Int)
    }
}
