/*
 * Builds the settings screen: it shows the signed-in user's nickname and gives each row a click
 * action. Most rows open another screen through that screen's startIntent helper, or open a
 * WebActivity page titled from a string resource. Logout and cache clearing first show an XPopup
 * dialog and act only when its confirm callback fires. On confirm, logout clears the login state
 * and the stored token, posts a LogOutSuccess event on the default EventBus, and closes this
 * screen.
 */
package com.rensafen.simplelife.setting

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.main.WebActivity
import com.rensafen.simplelife.setting.widget.ClearCacheDialog
import com.rensafen.simplelife.setting.widget.QuitLoginDialog
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

@ActivityInject(layoutId = R.layout.activity_setting)
class SettingActivity : BaseActivity() {

    override fun initView() {
        whiteImmersionMode()

        // The nickname is read only here in initView, so the text stays as it was when the view
        // was set up.
        findViewById<TextView>(R.id.wx_username)?.let {
            it.text = LoginManager.getInstance().user.nickName
        }

    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back)?.setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.push_setting)?.setOnClickListener {
            PushNotificationSettingsActivity.startIntent(this)
        }

        findViewById<LinearLayout>(R.id.privacy_settings)?.setOnClickListener {
            PrivacySettingsActivity.startIntent(this)
        }

        findViewById<LinearLayout>(R.id.shield_list)?.setOnClickListener {
            ShieldActivity.startIntent(this)
        }

        // Unlike the rows above, this lookup and the cache and link rows below use a plain call
        // instead of ?., so these views must be present in the layout.
        findViewById<TextView>(R.id.setting_logout).setOnClickListener {
            val quitLoginDialog = QuitLoginDialog(this)
            quitLoginDialog.setClickPopListener(object : QuitLoginDialog.OnClickPop {
                override fun onClickConfirm() {
                    // The event is posted only after the login state and the stored token are
                    // cleared, so subscribers handling it find both already gone; finish comes
                    // last, after the toast is queued.
                    LoginManager.getInstance().logout()
                    FileConfig.get().clear(Constants.TOKEN_DATA)
                    EventBus.getDefault().post(LoginManager.LogOutSuccess())
                    ToastUtil.showToast("退出登录成功")
                    finish()
                }
            })
            XPopup.Builder(this)
                .autoOpenSoftInput(true)
                .asCustom(quitLoginDialog)
                .show()
        }

        findViewById<LinearLayout>(R.id.clear_cache).setOnClickListener {
            val clearCacheDialog = ClearCacheDialog(this)
            clearCacheDialog.setClickPopListener(object : ClearCacheDialog.OnClickPop {
                override fun onClickConfirm() {
                    // Removes this app's internal cache directory together with everything under
                    // it; other storage is not touched.
                    cacheDir.deleteRecursively()
                    ToastUtil.showToast("清除成功")
                }
            })
            XPopup.Builder(this)
                .autoOpenSoftInput(true)
                .asCustom(clearCacheDialog)
                .show()
        }

        findViewById<LinearLayout>(R.id.setting_service_agreement).setOnClickListener {
            WebActivity.startIntent(
                this,
                "https://app.example/agreement.html",
                ResUtils.getStringFromResource(R.string.setting_service_agreement)
            )
        }

        findViewById<LinearLayout>(R.id.setting_privacy_policy).setOnClickListener {
            WebActivity.startIntent(
                this,
                "https://app.example/privacy.html",
                ResUtils.getStringFromResource(R.string.setting_privacy_policy)
            )
        }

        findViewById<LinearLayout>(R.id.setting_contact_us).setOnClickListener {
            ContactUsActivity.startIntent(this)
        }

    }


    companion object {

        /**
         * A null context does nothing, so callers need no null check of their own.
         */
        fun startIntent(context: Activity?) {
            context?.let {
                val intent = Intent(it, SettingActivity::class.java)
                it.startActivity(intent)
            }
        }
    }
}
