/*
 * Shows a page in a WebView, taking the URL from the "data" extra and the header title from the
 * "title" extra, both put there by startIntent. JavaScript is enabled, and on API 21 and above
 * mixed content uses compatibility mode. A custom WebViewClient asks the user how to handle SSL
 * errors. It also turns links whose text, once "mailto:" is removed, matches an email pattern into
 * a send-email chooser, while other links load in the WebView.
 */
package com.rensafen.simplelife.main

import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.view.KeyEvent
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*
import java.util.regex.Pattern

@ActivityInject(layoutId = R.layout.activity_web)
class WebActivity : BaseActivity() {
    private var webUrl: String? = null
    private var webTitle: String? = null

    override fun initView() {
        whiteImmersionMode()
        // Either extra may be absent; with no URL nothing is loaded, and with no title the header
        // is empty.
        webUrl = intent.getStringExtra("data")
        webTitle = intent.getStringExtra("title")
        webView.settings.javaScriptEnabled = true
        // mixedContentMode exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webUrl?.let {
            webView.loadUrl(it)
        }
        webView.webViewClient = object : WebViewClient() {
            // Loading waits on the dialog: the positive button proceeds, the negative one cancels,
            // and releasing Back cancels and also closes the activity.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                val builder = AlertDialog.Builder(this@WebActivity)
                builder.setMessage("ssl证书验证失败")
                builder.setPositiveButton("继续") { dialog, which ->
                    handler.proceed()
                }
                builder.setNegativeButton("取消") { dialog, which ->
                    handler.cancel()
                }
                // Only the key-up of Back is consumed; other keys return false and fall through.
                builder.setOnKeyListener { dialog, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel()
                        dialog.dismiss()
                        finish()
                        return@setOnKeyListener true
                    }
                    false
                }
                val dialog = builder.create()
                dialog.show()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val emailAddress = url.replace("mailto:", "")
                val pattern =
                    Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")
                val match = pattern.matcher(emailAddress)
                if (match.matches()) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "plain/text"
                    // 设置邮件默认地址
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
                    // 设置邮件默认标题
                    intent.putExtra(Intent.EXTRA_SUBJECT, "")
                    // 设置要默认发送的内容
                    intent.putExtra(Intent.EXTRA_TEXT, "")
                    // 调用系统的邮件系统
                    startActivity(
                        Intent.createChooser(
                            intent, "请选择邮件发送软件"
                        )
                    )
                }
                // 如果不需要其他对点击链接事件的处理返回true，否则返回false（其他链接在本页加载）
                return match.matches()
            }
        }

    }

    override fun initListener() {
        iv_back?.apply {
            this.setOnClickListener {
                finish()
            }
        }
        // Reads webTitle, which initView fills, so it depends on initView having run first.
        title_tv.text = webTitle
    }

    companion object {
        /**
         * title defaults to null, which leaves the header empty.
         */
        fun startIntent(context: Context?, url: String?, title: String? = null) {
            if (context != null) {
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra("data", url)
                intent.putExtra("title", title)
                context.startActivity(intent)
            }
        }
    }

}
