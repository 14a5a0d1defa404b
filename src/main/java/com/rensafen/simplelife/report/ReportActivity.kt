/*
 * A screen for reporting a piece of content, reached through startIntent with a target id.
 * initView reads the id and starts loading the report types. Tapping the type row opens
 * ReportPopup, whose confirm callback fills selectType and the label. The report button checks
 * that a type and a description are present before calling authReport. A text watcher and an input
 * filter both measure text with getTextLength, which counts characters above code 255 as two
 * units. The watcher shows the running count, and the filter caps the description at 280 units.
 */
package com.rensafen.simplelife.report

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
import androidx.constraintlayout.widget.ConstraintLayout
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.DataDictRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.DataDictResponse
import com.rensafen.simplelife.report.widget.ReportPopup
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.xpopup.XPopup

@ActivityInject(layoutId = R.layout.activity_report)
class ReportActivity : BaseActivity() {
    companion object {
        fun startIntent(context: Activity?, targetId: String?) {
            context?.apply {
                val intent = Intent(context, ReportActivity::class.java)
                intent.putExtra("targetId", targetId)
                startActivity(intent)
            }
        }
    }

    /**
     * Becomes empty rather than null when the intent has no "targetId" extra, and is sent in that
     * form.
     */
    private var targetId: String = ""

    override fun initView() {
        whiteImmersionMode()
        targetId = intent.getStringExtra("targetId").orEmpty()
        dataDict()
    }

    override fun initListener() {
        findViewById<LinearLayout?>(R.id.back_layout)?.setOnClickListener {
            finish()
        }

        findViewById<TextView?>(R.id.reportBtn)?.setOnClickListener {
            // selectType stays empty until a type is confirmed in the popup.
            if (TextUtils.isEmpty(selectType)) {
                ToastUtil.showToast("请选择举报类型")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.content).text.toString())) {
                ToastUtil.showToast("请输入描述内容")
                return@setOnClickListener
            }
            authReport()
        }

        findViewById<ConstraintLayout?>(R.id.selectReportTypeLayout)?.setOnClickListener {
            showReportPopup()
        }

        findViewById<EditText>(R.id.content).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Counts the whole current text in weighted units, so "ab中" shows 4.
                val mTextCount = getTextLength(s.toString())
                findViewById<TextView?>(R.id.text_count)?.text = "$mTextCount"
            }

            override fun afterTextChanged(s: Editable) {

            }

        })
        // Returning null accepts the edit unchanged, "" rejects it, and any other value replaces
        // the inserted text. With dest at 100 units, 140 - 100/2 = 90 source characters are kept;
        // that is exactly 180 units if they are all two-unit characters, giving 280. With dest at
        // 101 units, 140 - 51 = 89 characters are kept, at most 178 units, giving 279.
        findViewById<EditText>(R.id.content).filters = arrayOf<InputFilter>(object : InputFilter {
            override fun filter(
                source: CharSequence,
                start: Int,
                end: Int,
                dest: Spanned,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // 判断当前内容是否已达到上限
                return if (getTextLength(dest.toString()) + getTextLength(source.toString()) > 280) {
                    // 判断当前是否已经达到上限
                    if (getTextLength(dest.toString()) >= 280) {
                        ""
                    } else {
                        // 一个汉字等于两个英文字符
                        when {
                            // With an empty field, an over-limit paste is cut to its first 140
                            // characters, which is at most 280 units.
                            getTextLength(dest.toString()) == 0 -> {
                                source.toString().subSequence(0, 140)
                            }
                            getTextLength(dest.toString()) % 2 == 0 -> {
                                source.toString()
                                    .subSequence(
                                        0,
                                        140 - getTextLength(dest.toString()) / 2
                                    )
                            }
                            else -> {
                                source.toString()
                                    .subSequence(
                                        0,
                                        140 - (getTextLength(dest.toString()) / 2 + 1)
                                    )
                            }
                        }
                    }
                } else {
                    null
                }
            }

        })
    }

    /**
     * Walks every UTF-16 char. Code 255 and below adds 1 and anything above adds 2, so "a中" gives
     * 3 and an empty string gives 0.
     */
    fun getTextLength(text: String): Int {
        var length = 0
        var i = 0
        val len = text.length
        while (i < len) {
            if (text[i].toInt() > 255) { // 按中文字符算
                length += 2
            } else {
                length++
            }
            i++
        }

        return length
    }

    /**
     * Holds the dictionary value of the confirmed type, not its display text.
     */
    private var selectType: String = ""
    /**
     * Stays null until the dataDict response succeeds; showReportPopup passes whatever it holds at
     * that moment.
     */
    private var list: ArrayList<DataDictResponse>? = null

    private fun authReport() {
        val param = HashMap<String, String>()
        param["type"] = selectType
        param["targetId"] = targetId
        // The target type is fixed, so this screen only reports content items.
        param["targetType"] = "CONTENT"
        param["description"] = findViewById<EditText>(R.id.content).text.toString()
        UserRequest.authReport(
            param,
            object : DialogCallback<String>(this) {
                override fun onResponse(response: SimpleResponse<String, String>?) {
                    // Only a successful response shows the toast and closes the screen; otherwise
                    // the user stays on the screen with their input intact.
                    if (response?.isSucceed() == true) {
                        ToastUtil.showToast("举报成功")
                        finish()
                    }
                }
            })
    }

    private fun dataDict() {
        // "ILLEGAL_TYPE" is the dictionary key used to fetch the selectable report types.
        DataDictRequest.dataDict("ILLEGAL_TYPE", object : DialogCallback<ArrayList<DataDictResponse>>(this) {
            override fun onResponse(response: SimpleResponse<ArrayList<DataDictResponse>, String>?) {
                response?.succeed()?.apply {
                    list = this
                }
            }
        })
    }

    private fun showReportPopup() {
        val reportPopup = ReportPopup(this, list)
        reportPopup.setClickPopListener(object : ReportPopup.OnClickPop {
            override fun onClickConfirm(data: DataDictResponse?) {
                findViewById<TextView?>(R.id.selectReportType)?.text = data?.text
                // A null selection clears selectType to "", so the submit check rejects it again.
                selectType = data?.value ?: ""
            }
        })
        // A new ReportPopup is built on every tap, so it always receives the latest list.
        XPopup.Builder(this)
            .autoOpenSoftInput(true)
            .asCustom(reportPopup)
            .show()
    }
}
