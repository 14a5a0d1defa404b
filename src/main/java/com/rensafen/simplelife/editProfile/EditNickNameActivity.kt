/*
 * Lets the user edit their nickname under a weighted length cap and saves it to the profile. The
 * current name arrives as the "name" extra and pre-fills the input. getTextLength counts two units
 * for each character with a code above 255 and one for any other. A text watcher uses it to show
 * the running count, and an input filter uses it to cut input that would push the total past 32
 * units. A second watcher enables the save button only while the input is non-empty, and a
 * successful save updates the cached user, posts an EditEvent and closes the screen.
 */
package com.rensafen.simplelife.editProfile

import android.content.Intent
import android.text.Editable
import android.text.InputFilter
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

@ActivityInject(
        layoutId = R.layout.activity_edit_nick_name
)
class EditNickNameActivity : BaseActivity(){

    private var nickName : String? = null

    companion object {
        fun startIntent(context : android.app.Activity? , name : String?){
            if (context!=null){
                val intent = Intent(context , EditNickNameActivity::class.java)
                intent.putExtra("name" , name)
                context.startActivity(intent)
            }
        }
    }

    override fun initView() {
        whiteImmersionMode()

        // This is null when the extra is missing; the isEmpty check skips pre-filling for both a
        // null and an empty name.
        nickName = intent.getStringExtra("name")
        if (!TextUtils.isEmpty(nickName)){
            findViewById<EditText>(R.id.content).setText(nickName)
        }
        findViewById<EditText>(R.id.content)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable) {

            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

            }

            // The whole text is re-weighed on every change, so the counter shows units rather than
            // characters: "ab中" shows 4.
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                val countLen = getTextLength(p0.toString())
                findViewById<TextView>(R.id.text_count)?.text = countLen.toString()
            }
        })

        // The weight of the entire current content (dest) is compared with the incoming source,
        // not only the replaced range; returning null accepts the source unchanged.
        findViewById<EditText>(R.id.content).filters = arrayOf(InputFilter{ source, start, end, dest, dstart, dend ->
            val srcLen = getTextLength(source.toString())
            val destLen = getTextLength(dest.toString())
            //超过限制的长度
            if (srcLen + destLen > 32){
                // A field already at 32 units rejects the input by replacing it with an empty
                // string.
                if (destLen >= 32){
                    ""
                }else if(destLen == 0){
                    // With an empty field only the first 16 characters are kept; a source over 32
                    // units has at least 17 characters, since each weighs at most 2, so the cut
                    // stays in range.
                    source.toString().substring(0 , 16)
                }
                else{
                    // This keeps as many characters as fit if each weighs two: dest 10 keeps 16 -
                    // 5 = 11, and dest 11 rounds up to 6 and keeps 10.
                    if (destLen % 2 == 0){
                        source.toString().substring(0, 16 - destLen / 2)
                    }else{
                        source.toString().substring(0, 16 - (destLen / 2 + 1))
                    }
                }
            }else{
                null
            }
        })
    }

    /**
     * Empty text returns 0; for example "a中" gives 1 + 2 = 3.
     */
    fun getTextLength(text: String): Int {
        var textLen = 0
        if (text.isNotEmpty()) {
            var index = 0
            val length = text.length
            do {
                // characters above 0xFF count as two
                textLen += if (text[index++].toInt() > 255) 2 else 1
            } while (index < length)
        }
        return textLen
    }

    override fun initListener() {

        findViewById<LinearLayout>(R.id.back_layout)?.setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.right_btn)?.setOnClickListener {
            editAuthUser("nickName" , findViewById<EditText>(R.id.content).text.toString())
        }

        // This is separate from the counting watcher in initView and only toggles the save button.
        findViewById<EditText>(R.id.content)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (TextUtils.isEmpty(p0.toString())){
                    changeButton(false)
                }else{
                    changeButton(true)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        // The button starts disabled and is enabled by the watcher above once the text changes to
        // something non-empty.
        findViewById<TextView>(R.id.right_btn)?.isEnabled = false
    }

    private fun changeButton(b : Boolean){

        findViewById<TextView>(R.id.right_btn)?.isEnabled = b

        if (b){
            findViewById<TextView>(R.id.right_btn)?.setBackgroundResource(R.drawable.bg_ff6700_12_shape)
        }else{
            findViewById<TextView>(R.id.right_btn)?.setBackgroundResource(R.drawable.bg_efefeff_12_shape)
        }
    }

    /**
     * 编辑个人信息
     */
    private fun editAuthUser(key : String , value : String) {
        UserRequest.editAuthUserNew(key = key ,
                value = value ,
                callback = object : DialogCallback<AuthUserResponse>(this) {
                    override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) {
                        // Only a successful result updates LoginManager's user and posts EditEvent
                        // before finishing; otherwise the screen stays open.
                        response?.succeed()?.let {
                            LoginManager.getInstance().updateUser(it)
                            EventBus.getDefault().post(EditEvent())
                            finish()
                        }
                    }
                })
    }

}
