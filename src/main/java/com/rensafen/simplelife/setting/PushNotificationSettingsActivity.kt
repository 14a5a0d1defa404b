/*
 * Shows five push-notification switches for the logged-in user and saves each change to the
 * server. initView copies the stored user's extFiledClass into extFiled5 and sets each switch from
 * its push flags. initListener wires the back button and the switch listeners. A toggle writes
 * "YES" or "NO" into the matching field under push, push.interactivity or push.conversation, and
 * editAuthUser then sends the whole extFiled5 as fastjson text. On success, the stored user is
 * replaced and extFiled5 is reloaded from it.
 */
package com.rensafen.simplelife.setting

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import com.alibaba.fastjson.JSON
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserResponse
import com.rensafen.simplelife.setting.widget.SettingItemView
import com.zwlee.network.simple.SimpleResponse

@ActivityInject(layoutId = R.layout.activity_push_notification_settings)
class PushNotificationSettingsActivity : BaseActivity() {

    /**
     * Last user read from LoginManager; it is read again after every successful save.
     */
    var userInfo: AuthUserResponse? = null
    /**
     * Working copy of the settings that each toggle edits and sends. It starts as an empty
     * default, so listeners still have an object when no stored settings exist.
     */
    var extFiled5: AuthUserResponse.ExtFiled5? = AuthUserResponse.ExtFiled5()

    companion object {
        // Opens this screen from the given activity; a null context does nothing.
        fun startIntent(context: Activity?) {
            if (context != null) {
                val intent = Intent(context, PushNotificationSettingsActivity::class.java)
                context.startActivity(intent)
            }
        }
    }

    override fun initView() {
        whiteImmersionMode()

        userInfo = LoginManager.getInstance().user
        // Switch states are set only when the user and its extField5 exist. Otherwise the switches
        // keep their layout defaults and extFiled5 remains the empty default.
        if (userInfo != null && userInfo!!.extField5 != null) {
            extFiled5 = userInfo?.extFiledClass

            // 不接收消息通知
            findViewById<SettingItemView>(R.id.do_not_accept_message_notification).setSwitchState(extFiled5?.push?.switch)
            // 资讯点赞收藏
            findViewById<SettingItemView>(R.id.news_praise_collection).setSwitchState(extFiled5?.push?.interactivity?.likeOrFavourite)
            // 新的关注
            findViewById<SettingItemView>(R.id.news_new_concerns).setSwitchState(extFiled5?.push?.interactivity?.follow)
            // 新的评论
            findViewById<SettingItemView>(R.id.news_new_comments).setSwitchState(extFiled5?.push?.interactivity?.commentOrQ)
            // 私信对话
            findViewById<SettingItemView>(R.id.setting_private_letter_dialogue).setSwitchState(extFiled5?.push?.conversation?.whisper)
        }
    }

    /**
     * The switch listeners are attached here whether or not initView found stored settings, so
     * toggling with no stored data edits the empty default object.
     */
    override fun initListener() {
        findViewById<LinearLayout>(R.id.back)?.setOnClickListener {
            finish()
        }
        // 不接收消息通知
        findViewById<SettingItemView>(R.id.do_not_accept_message_notification).setSwitchListener(object :
            SettingItemView.OnClickSwitch {
            override fun onClickSwitch(state: Boolean) {
                // A null push makes the safe call skip this assignment, but the request below
                // still goes out.
                extFiled5?.push?.switch = getStateString(state)
                editAuthUser(JSON.toJSONString(extFiled5))
            }
        })
        // 资讯点赞收藏
        findViewById<SettingItemView>(R.id.news_praise_collection).setSwitchListener(object :
            SettingItemView.OnClickSwitch {
            override fun onClickSwitch(state: Boolean) {
                // Two nested safe calls mean that a missing push or interactivity object drops
                // this change, while the rest of extFiled5 is still sent.
                extFiled5?.push?.interactivity?.likeOrFavourite = getStateString(state)
                // The whole extFiled5 is sent on every toggle, so all five flags travel together,
                // not just the one that changed.
                editAuthUser(JSON.toJSONString(extFiled5))
            }
        })
        // 新的关注
        findViewById<SettingItemView>(R.id.news_new_concerns).setSwitchListener(object :
            SettingItemView.OnClickSwitch {
            override fun onClickSwitch(state: Boolean) {
                extFiled5?.push?.interactivity?.follow = getStateString(state)
                editAuthUser(JSON.toJSONString(extFiled5))
            }
        })
        // 新的评论
        findViewById<SettingItemView>(R.id.news_new_comments).setSwitchListener(object :
            SettingItemView.OnClickSwitch {
            override fun onClickSwitch(state: Boolean) {
                extFiled5?.push?.interactivity?.commentOrQ = getStateString(state)
                editAuthUser(JSON.toJSONString(extFiled5))
            }
        })
        // 私信对话
        findViewById<SettingItemView>(R.id.setting_private_letter_dialogue).setSwitchListener(object :
            SettingItemView.OnClickSwitch {
            override fun onClickSwitch(state: Boolean) {
                // This flag lives under push.conversation rather than push.interactivity, so it
                // has its own null path.
                extFiled5?.push?.conversation?.whisper = getStateString(state)
                editAuthUser(JSON.toJSONString(extFiled5))
            }
        })

    }

    private fun editAuthUser(value: String) {
        // Only a succeeded response updates anything. A failure leaves the local edit in extFiled5
        // and the switch as the user left it.
        UserRequest.editAuthUserExtField5(value, object : DialogCallback<AuthUserResponse>(this) {
            override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) {
                response?.succeed()?.let {
                    LoginManager.getInstance().updateUser(it)
                    userInfo = LoginManager.getInstance().user
                    if (userInfo != null) {
                        // Reloading from the stored user makes the next toggle start from the
                        // values the server returned.
                        extFiled5 = userInfo?.extFiledClass;
                    }
                }
            }
        })
    }

    private fun getStateString(state: Boolean): String {
        // Turns the switch state into the flag strings: true gives "YES" and false gives "NO".
        return if (state) {
            "YES"
        } else {
            "NO"
        }
    }
}
