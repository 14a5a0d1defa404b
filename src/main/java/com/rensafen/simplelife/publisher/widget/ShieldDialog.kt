/*
 * A bottom popup that asks the user to confirm shielding something. onCreate sets the prompt from
 * status. Cancel only dismisses the popup. Confirm calls the registered OnClickPop and then
 * dismisses. The listener has to be set through setClickPopListener or the public field before
 * confirm is tapped; otherwise confirm just closes the popup.
 */
package com.rensafen.simplelife.publisher.widget

import android.app.Activity
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.core.BottomPopupView

class ShieldDialog(
    var context: Activity,
    //是否已经屏蔽
    var status: String?
) : BottomPopupView(context) {
    var onClickListener: OnClickPop? = null

    override fun onCreate() {
        // Only the exact string "YES" selects tip 2; null, lowercase or any other value falls
        // through to tip 1.
        if ("YES" == status) {
            findViewById<TextView?>(R.id.shield)?.text =
                ResUtils.getStringFromResource(R.string.home_shield_tips2)
        } else {
            findViewById<TextView?>(R.id.shield)?.text =
                ResUtils.getStringFromResource(R.string.home_shield_tips1)
        }
        findViewById<TextView?>(R.id.cancelView)?.setOnClickListener {
            dismiss()
        }
        findViewById<TextView?>(R.id.determine)?.setOnClickListener {
            onClickListener?.onClickConfirm()
            dismiss()
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_shield
    }

    interface OnClickPop {
        fun onClickConfirm()
    }

    fun setClickPopListener(listener: OnClickPop?) {
        this.onClickListener = listener
    }
}
