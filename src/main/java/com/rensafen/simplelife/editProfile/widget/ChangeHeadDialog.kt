/*
 * Shows a bottom popup with camera, album and cancel buttons. Camera and album taps call the
 * matching OnClickPop method and then dismiss, while cancel only dismisses. The listener is
 * optional, so with none set each button just closes the popup.
 */
package com.rensafen.simplelife.editProfile.widget

import android.app.Activity
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.BottomPopupView

/**
 * @Description:拍照对话框
 */
class ChangeHeadDialog(var context: Activity) : BottomPopupView(context) {


    interface OnClickPop {
        fun onClickAlbum()
        fun onClickCamera()
    }

    /**
     * This field can be set directly or through setClickPopListener, and both write the same
     * field.
     */
    var onClickListener: OnClickPop? = null

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_change_head
    }

    override fun onCreate() {
        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.edit_camera)
            .setOnClickListener {
                onClickListener?.onClickCamera()
                dismiss()

            }

        findViewById<TextView>(R.id.edit_album)
            .setOnClickListener {
                onClickListener?.onClickAlbum()
                dismiss()
            }


    }

    fun setClickPopListener(onClickViewListener: OnClickPop?) {
        this.onClickListener = onClickViewListener
    }
}
