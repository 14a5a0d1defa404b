/*
 * Shows a bottom sheet that lists the given DataDictResponse entries through ReportAdapter.
 * Tapping a row passes that entry to the registered OnClickPop and then closes the sheet. If no
 * listener has been set, a tap only closes the sheet.
 */
package com.rensafen.simplelife.report.widget

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.DataDictResponse
import com.rensafen.simplelife.report.adapter.ReportAdapter
import com.zwlee.xpopup.core.BottomPopupView
import kotlinx.android.synthetic.main.view_report_popup.view.*

class ReportPopup(context: Activity, var list: ArrayList<DataDictResponse>?) : BottomPopupView(context) {

    var onClickListener: OnClickPop? = null
    var activity: Activity = context
    private var mAdapter: ReportAdapter? = null

    // The entry passed in is null when the popup was built with a null list.
    interface OnClickPop {
        fun onClickConfirm(data: DataDictResponse?)
    }

    override fun onCreate() {
        mAdapter = ReportAdapter()
        recycler_view?.run {
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
        }
        mAdapter?.run {
            setList(list)
            setOnItemClickListener { _, _, position ->
                onClickListener?.onClickConfirm(list?.get(position))
                dismiss()
            }
        }
    }

    fun setClickPopListener(listener: OnClickPop?) {
        this.onClickListener = listener
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_report_popup
    }
}
