/*
 * Edits the user's signature text, capped at 80 width units, where each character above code 255
 * counts as two. initView fills the field from the "sign" extra, shows a live width count and
 * installs an InputFilter that trims or rejects inserts past the cap. initListener wires the back
 * and save buttons and enables saving only while the field is non-empty. Saving sends the text
 * under the key "sign". A successful response updates LoginManager's user, posts an EditEvent and
 * finishes.
 */
package com.rensafen.simplelife.editProfile

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.editProfile.event.EditEvent
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserResponse
import com.zwlee.network.simple.SimpleResponse
import org.greenrobot.eventbus.EventBus

@ActivityInject(layoutId = R.layout.activity_edit_sign)
class EditSignActivity : BaseActivity() {
    private var sign: String? = null

    companion object {
        /**
         * Passes sign as the "sign" extra even when it is null. Nothing happens when context is
         * null.
         */
        fun startIntent(context: Activity?, sign: String?){
            context?.let {
                val intent = Intent(context, EditSignActivity::class.java)
                intent.putExtra("sign", sign)
                context.startActivity(intent)
            }
        }
    }

    override fun initView() {
        whiteImmersionMode()
        sign = intent.getStringExtra("sign")
        // Only a non-empty signature is written into the field; null or empty leaves it blank.
        if (!TextUtils.isEmpty(sign)){
            findViewById<EditText>(R.id.content).setText(sign)
        }
        findViewById<EditText>(R.id.content)?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Shows the width in units rather than characters, so "ab中" shows 4.
                val length = getTextLength(s.toString())
                findViewById<TextView>(R.id.text_count)?.text = length.toString()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        // Counts the signature loaded above, set before this watcher was added.
        findViewById<TextView>(R.id.text_count)?.text = getTextLength(sign ?: "").toString()
        // Installed after the setText above, so the loaded signature is not passed through this
        // filter.
        findViewById<EditText>(R.id.content).filters = arrayOf(object : InputFilter{
            override fun filter(
                source: CharSequence,
                start: Int,
                end: Int,
                dest: Spanned,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // Caps the signature at 80 width units as counted by getTextLength. Returning ""
                // rejects the insert, null accepts source unchanged, and any other value inserts
                // that shortened text instead. The text being replaced (dstart to dend) is not
                // counted.
                val kept = dest.toString().removeRange(dstart, dend)
                if (getTextLength(kept)+getTextLength(source.toString()) > 80) {
                    if (getTextLength(kept) >= 80) {
                        return ""
                    } else {
                        var keptText: CharSequence?
                        if (getTextLength(kept) == 0) {
                            // With an empty field, keeps the first 40 characters of source. That
                            // is 80 units only when every character is wide; ASCII-only source
                            // ends up at 40 units.
                            keptText = source.toString().substring(0, 40) 
                        } else {
                            // Otherwise keeps 40 minus half the kept width, rounded up, in
                            // characters, sized as if every source character were wide. With kept
                            // 30 it keeps 25 characters, which is 50 units if all are wide, for a
                            // total of 80. With kept 31 it keeps 24 characters, which is 48 units,
                            // for a total of 79.
                            keptText = if (getTextLength(kept)%2 == 0) {
                                source.toString().substring(0, 40-getTextLength(kept)/2)
                            } else {
                                source.toString()
                                    .substring(0, 40-(getTextLength(kept)/2 + 1))
                            }
                        }
                        return keptText
                    }
                }

                return null
            }

        })
    }

    /**
     * Sums a width per character: 2 for any character whose code is above 255, and 1 otherwise. An
     * empty string gives 0, and "ab中文" gives 1+1+2+2 = 6. The InputFilter and the counter both use
     * this measure.
     */
    public fun getTextLength(text: String): Int {
        var textLength = 0
        val textLen = text.length
        if (textLen > 0) {
            for (i in 0 until textLen) {
                if (text[i].toInt() > 255) {
                    textLength += 2
                } else {
                    ++textLength
                }
            }
        }

        return textLength
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout)?.setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.right_btn)?.setOnClickListener {
            // Sends the field's text as it stands; no width check is made here.
            editAuthUser("sign", findViewById<EditText>(R.id.content).text.toString())
        }
        findViewById<EditText>(R.id.content)?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Runs after every change, so clearing the field disables saving and any non-empty
            // text enables it.
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s.toString())) {
                    changeButton(false)
                } else {
                    changeButton(true)
                }
            }

        })
        // Saving starts disabled, and only the watcher above turns it back on.
        findViewById<TextView>(R.id.right_btn)?.isEnabled = false
    }

    /**
     * Sets the enabled state and a matching background together, so the button's look shows
     * whether tapping it will save.
     */
    private fun changeButton(b: Boolean) {
        findViewById<TextView>(R.id.right_btn)?.isEnabled = b
        if (b) {
            findViewById<TextView>(R.id.right_btn)?.setBackgroundResource(R.drawable.bg_ff6700_12_shape)
        } else {
            findViewById<TextView>(R.id.right_btn)?.setBackgroundResource(R.drawable.bg_efefeff_12_shape)
        }
    }

    private fun editAuthUser(key: String, value: String) {
        // Only a succeeded response updates the user, posts EditEvent and closes the screen. On
        // any other response the screen stays open with the typed text intact.
        UserRequest.editAuthUserNew(key, value, object : DialogCallback<AuthUserResponse>(this){
            override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) {
                response?.succeed()?.let {
                    LoginManager.getInstance().updateUser(it)
                    EventBus.getDefault().post(EditEvent())
                    finish()
                }
            }
        })
    }
}
