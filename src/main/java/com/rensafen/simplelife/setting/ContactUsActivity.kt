/*
 * Shows the contact-us screen, whose layout comes from the ActivityInject annotation. The back row
 * closes it, and startIntent opens it from another activity.
 */
package com.rensafen.simplelife.setting

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity

/**
 * 联系我们: a title, a back button and the contact line.
 */
@ActivityInject(layoutId = R.layout.activity_contact_us)
class ContactUsActivity : BaseActivity() {

    override fun initView() {
        whiteImmersionMode()
    }

    override fun initListener() {
        // When the layout has no back view, no listener is set.
        findViewById<LinearLayout>(R.id.back)?.setOnClickListener {
            finish()
        }
    }

    companion object {

        /**
         * A null context starts nothing.
         */
        fun startIntent(context: Activity?) {
            context?.let {
                it.startActivity(Intent(it, ContactUsActivity::class.java))
            }
        }
    }
}
