/*
 * Shows four privacy switches for the logged-in user and saves every change to the server.
 * initView copies the stored user's extFiledClass into extFiled5, sets each switch from its
 * privacy flag and attaches the listeners. A toggle writes "YES" or "NO" into extFiled5,
 * serializes the whole object with fastjson and passes it to editAuthUser. A successful reply
 * replaces the stored user and reloads extFiled5 from it, so the next toggle builds on the
 * server's copy.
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

@ActivityInject(layoutId = R.layout.activity_privacy_settings)
class PrivacySettingsActivity : BaseActivity() {

    /**
     * Last user read from LoginManager; it is read again after each successful save.
     */
    var userInfo: AuthUserResponse? = null
    /**
     * Working copy of the settings that every toggle sends. It starts as an empty default, so the
     * listeners still have an object when the user has no stored extField5.
     */
    var extFiled5: AuthUserResponse.ExtFiled5? = AuthUserResponse.ExtFiled5()

    companion object {
        // Opens this screen from the given activity; a null context starts nothing.
        fun startIntent(context: Activity?) {
            if (context != null) {
                val intent = Intent(context, PrivacySettingsActivity::class.java)
                context.startActivity(intent)
            }
        }
    }

    override fun initView() {
        whiteImmersionMode()

        userInfo = LoginManager.getInstance().user
        // Switch states are set only when both the user and its extField5 exist. Otherwise the
        // switches keep their layout defaults and extFiled5 stays the empty default.
        if (userInfo != null && userInfo!!.extField5 != null) {
            extFiled5 = userInfo?.extFiledClass
            // 不让别人看我的圈子
            findViewById<SettingItemView>(R.id.no_let_people_see_my_circle).setSwitchState(extFiled5?.privacy?.notShowCircles)
            // 不让别人搜索到我
            findViewById<SettingItemView>(R.id.no_let_people_search_for_me).setSwitchState(extFiled5?.privacy?.notShowInSearch)
            // 在附近页面隐藏我的帖子
            findViewById<SettingItemView>(R.id.hide_my_posts_from_nearby_pages).setSwitchState(extFiled5?.privacy?.hideContentNearby)
            // 只允许我关心的人给我写悄悄话
            findViewById<SettingItemView>(R.id.only_those_i_care_about_are_allowed_to_write_to_me).setSwitchState(extFiled5?.privacy?.followerWhisperOnly)
        }

        // 不让别人看我的圈子
        findViewById<SettingItemView>(R.id.no_let_people_see_my_circle).setSwitchListener(object :
            SettingItemView.OnClickSwitch {
            override fun onClickSwitch(state: Boolean) {
                // If privacy is null, the safe call skips this assignment, but the request below
                // is still sent.
                extFiled5?.privacy?.notShowCircles = getStateString(state)
                // The full extFiled5 is sent, not just the changed flag, so every other setting it
                // holds goes along with it.
                editAuthUser(JSON.toJSONString(extFiled5))
            }
        })
        // 不让别人搜索到我
        findViewById<SettingItemView>(R.id.no_let_people_search_for_me).setSwitchListener(object :
            SettingItemView.OnClickSwitch {
            override fun onClickSwitch(state: Boolean) {
                extFiled5?.privacy?.notShowInSearch = getStateString(state)
                editAuthUser(JSON.toJSONString(extFiled5))
            }
        })
        // 在附近页面隐藏我的帖子
        findViewById<SettingItemView>(R.id.hide_my_posts_from_nearby_pages).setSwitchListener(object :
            SettingItemView.OnClickSwitch {
            override fun onClickSwitch(state: Boolean) {
                extFiled5?.privacy?.hideContentNearby = getStateString(state)
                editAuthUser(JSON.toJSONString(extFiled5))

            }
        })
        // 只允许我关心的人给我写悄悄话
        findViewById<SettingItemView>(R.id.only_those_i_care_about_are_allowed_to_write_to_me).setSwitchListener(
            object :
                SettingItemView.OnClickSwitch {
                override fun onClickSwitch(state: Boolean) {
                    extFiled5?.privacy?.followerWhisperOnly = getStateString(state)
                    editAuthUser(JSON.toJSONString(extFiled5))
                }
            })

    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back)?.setOnClickListener {
            finish()
        }
    }

    private fun editAuthUser(value: String) {
        // Only a succeeded response changes state. On failure, extFiled5 keeps the local change
        // and the switch is not reset here.
        UserRequest.editAuthUserExtField5(value, object : DialogCallback<AuthUserResponse>(this) {
            override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) {
                response?.succeed()?.let {
                    LoginManager.getInstance().updateUser(it)
                    userInfo = LoginManager.getInstance().user
                    if (userInfo != null) {
                        // Taking the stored user's copy keeps later toggles in step with what the
                        // server returned.
                        extFiled5 = userInfo?.extFiledClass;
                    }
                }
            }
        })
    }

    private fun getStateString(state: Boolean): String {
        // Maps the switch state to the string flags that the settings hold: true gives "YES" and
        // false gives "NO".
        return if (state) {
            "YES"
        } else {
            "NO"
        }
    }
}
