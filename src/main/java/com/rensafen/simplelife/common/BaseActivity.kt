/*
 * Base for activities: onCreate reads the layout id from the required ActivityInject annotation,
 * optionally sets up ImmersionBar, sets the content view, then calls the subclass hooks initView
 * and initListener in that order. The immersion helpers restyle the bars only after
 * enterImmersionMode has created mImmersionBar; before that, their safe calls do nothing. Weibo
 * sign-in results are forwarded from onActivityResult, and getUserInfo refreshes the logged-in
 * user through LoginManager.
 */
package com.rensafen.simplelife.common

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.rensafen.simplelife.R
import com.rensafen.simplelife.login.LoginDialog
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserResponse
import com.gyf.immersionbar.ImmersionBar
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.APPUtils

abstract class BaseActivity : AppCompatActivity() {

    @LayoutRes
    var mLayoutId = 0

    var mImmersionBar: ImmersionBar? = null

    protected open val isEnableImmersionMode: Boolean = true
    protected open val isAutoInitImmersion: Boolean = true




    override fun onCreate(savedInstanceState: Bundle?) {
        //Android 8.0 上透明或浮动的Activity请求固定方向会抛出
        //java.lang.IllegalStateException: Only fullscreen opaque activities can request orientation
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && APPUtils.isTranslucentOrFloating(this)) {
            // This runs before super.onCreate, where a fixed orientation on such an activity would
            // otherwise throw.
            APPUtils.fixOrientation(this)
        }

        super.onCreate(savedInstanceState)

        // A subclass without @ActivityInject fails here at creation, because the annotation is the
        // only source of the layout id.
        if (!javaClass.isAnnotationPresent(ActivityInject::class.java)) {
            throw RuntimeException("Class must add annotations of ActivityInject.class")
        }
        val annotation = javaClass.getAnnotation(ActivityInject::class.java)!!
        mLayoutId = annotation.layoutId

        // Immersion is set up before setContentView; when isAutoInitImmersion is false,
        // mImmersionBar is created but calling init is left to the subclass.
        if (isEnableImmersionMode) {
            enterImmersionMode()
        }

        setContentView(mLayoutId)
        // The hooks run after setContentView, so subclasses can look up their views here.
        initView()
        initListener()
    }

    protected open fun enterImmersionMode() {
        mImmersionBar = ImmersionBar.with(this)
        if (isAutoInitImmersion) {
            mImmersionBar?.init()
        }
    }

    protected open fun transparentImmersionMode() {
        //透明状态栏，状态栏字体和导航栏图标为深色
        mImmersionBar?.reset()?.transparentBar()?.statusBarDarkFont(true)?.navigationBarDarkIcon(true)?.init()
    }

    protected open fun whiteImmersionMode() {
        mImmersionBar?.reset()?.statusBarColor(R.color.white)?.navigationBarColor(R.color.white)?.fitsSystemWindows(true)
            ?.statusBarDarkFont(true)?.navigationBarDarkIcon(true)?.init()
    }

    protected open fun colorImmersionMode(@ColorRes color: Int) {
        mImmersionBar?.reset()?.statusBarColor(color)?.navigationBarColor(R.color.black)?.fitsSystemWindows(true)
            ?.statusBarDarkFont(false)?.navigationBarDarkIcon(false)?.init()
    }

    protected open fun colorImmersionMode(titleBar: View, @ColorRes color: Int, alpha: Float) {
        mImmersionBar?.reset()?.statusBarColor(R.color.transparent, color, alpha)?.addViewSupportTransformColor(titleBar)?.autoDarkModeEnable(true)
            ?.fitsSystemWindows(false)?.init()
    }

    /** Weibo's sign-in answers through onActivityResult of the activity that started it. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LoginDialog.wbApi?.authorizeCallback(this, requestCode, resultCode, data)
    }

    protected abstract fun initView()

    protected abstract fun initListener()

    /**
     * A succeeded response is passed to loginSuccess, and any exception logs the user out, so a
     * failed check ends the session; a null or not-succeeded response changes nothing.
     */
    fun getUserInfo() {
        UserRequest.authUser(object : DialogCallback<AuthUserResponse>(this, false) {
            override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) {
                response?.succeed()?.run {
                    LoginManager.getInstance().loginSuccess(this)
                }
            }

            override fun onException(e: Exception) {
                LoginManager.getInstance().logout()
            }
        })
    }
}
