package com.rensafen.simplelife.common

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.tencent.bugly.crashreport.BuglyLog
import com.rensafen.simplelife.circle.CircleDetailsActivity
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.main.WebActivity
import com.rensafen.simplelife.news.MainNewsEvent
import com.rensafen.simplelife.news.SystemMessageActivity
import org.greenrobot.eventbus.EventBus

object UrlSchemeDispatchManager {
    private const val TAG = "UrlSchemeDispatchManager"

    fun dispatchUrlScheme(context: Context?, url: String?) {
        // Starting activities needs an Activity, so an application or service context is logged
        // and not dispatched.
        if (context != null && context is Activity) {
            dispatchUrlSchemeByActivity(context, url)
        } else {
            BuglyLog.e(TAG, "context is null or context cannot cast to Activity.")
        }
    }

    private fun dispatchUrlSchemeByActivity(activity: Activity?, url: String?) {
        if (url != null) {
            var baseUrl = url
            try {
                // An empty url or a null activity skips dispatch without logging.
                if (!TextUtils.isEmpty(url)) {
                    if (activity != null) {
                        //去掉查询参数，只用前面的部分匹配scheme
                        if (url.contains("?")) {
                            baseUrl = url.substring(0, url.indexOf("?"))
                        }
                        // The full url, query included, is parsed so that id, targetId and type
                        // can be read; a missing parameter comes back null and is passed on as is.
                        val uri = Uri.parse(url)
                        BuglyLog.e(TAG, uri.toString())
                        val id = uri.getQueryParameter("id")
                        when (baseUrl) {
                            "xsh://content" -> {
                                // 内容详情
                                DetailsInsideActivity.startIntent(activity, id)
                            }
                            "xsh://circle" -> {
                                // 圈子详情
                                CircleDetailsActivity.startIntent(activity, id)
                            }
                            "xsh://notice" -> {
                                // 通知内容
                                val targetId = uri.getQueryParameter("targetId")
                                val type = uri.getQueryParameter("type")
                                // A notice without a type parameter, or with a type not listed
                                // below, does nothing.
                                type?.let {
                                    // The MainNewsEvent index groups the types: MESSAGE 0, LIKE
                                    // and FAVOURITE 1, FOLLOW 2, COMMENT and Q 3; postSticky keeps
                                    // the event for subscribers that register later. LIKE,
                                    // FAVOURITE, COMMENT and Q also open the details for targetId.
                                    when (type) {
                                        "MESSAGE" -> {
                                            EventBus.getDefault().postSticky(MainNewsEvent(0))
                                        }
                                        "LIKE" -> {
                                            EventBus.getDefault().postSticky(MainNewsEvent(1))
                                            DetailsInsideActivity.startIntent(
                                                activity,
                                                targetId
                                            )
                                        }
                                        "FAVOURITE" -> {
                                            EventBus.getDefault().postSticky(MainNewsEvent(1))
                                            DetailsInsideActivity.startIntent(
                                                activity,
                                                targetId
                                            )
                                        }
                                        "FOLLOW" -> {
                                            //关注通知
                                            EventBus.getDefault().postSticky(MainNewsEvent(2))
                                        }
                                        "COMMENT" -> {
                                            //评论通知
                                            EventBus.getDefault().postSticky(MainNewsEvent(3))
                                            DetailsInsideActivity.startIntent(
                                                activity,
                                                targetId
                                            )
                                        }
                                        "Q" -> {
                                            EventBus.getDefault().postSticky(MainNewsEvent(3))
                                            DetailsInsideActivity.startIntent(
                                                activity,
                                                targetId
                                            )
                                        }
                                        "NOTICE" -> {
                                            //系统消息
                                            SystemMessageActivity.startIntent(activity)
                                        }
                                    }
                                }
                            }
                            else -> {
                                //http(s) 链接用 WebActivity 打开
                                if (url.trim { it <= ' ' }.startsWith("http") ||
                                    url.trim { it <= ' ' }.startsWith("https")
                                ) {
                                    // The full url, query included, is opened with an empty second
                                    // argument; other schemes fall through with no action.
                                    WebActivity.startIntent(activity, url, "")
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception with no message is logged as an empty string.
                BuglyLog.e(TAG, e.message ?: "")
            }
        }
    }
}
