// Stand-in for Android-PickerView's TimePickerView: shows Android's DatePickerDialog (followed by a
// TimePickerDialog when hours or minutes are enabled); OK hands the picked date to onTimeSelect.
package com.bigkoo.pickerview.view

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.View
import android.widget.DatePicker
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class TimePickerView internal constructor(
    private val context: Context,
    private val selectListener: OnTimeSelectListener,
    private val changeListener: OnTimeSelectChangeListener?,
    private val cancelListener: View.OnClickListener?,
    private val type: BooleanArray
) {
    private val calendar: Calendar = Calendar.getInstance()

    /**
     * Whatever type holds, this stub always asks for year, month and day in the date dialog and
     * offers no seconds picker, unlike the library's TimePickerView, which shows only the wheels
     * whose type flag is true.
     */
    fun show() {
        val dialog = object : DatePickerDialog(
            context, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        ) {
            override fun onDateChanged(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                super.onDateChanged(view, year, month, dayOfMonth)
                changeListener?.onTimeSelectChanged(picked(year, month, dayOfMonth).time)
            }
        }
        dialog.setOnDateSetListener { view, year, month, dayOfMonth ->
            val picked = picked(year, month, dayOfMonth)
            if (type.getOrElse(3) { false } || type.getOrElse(4) { false }) {
                TimePickerDialog(context, { _, hour, minute ->
                    picked.set(Calendar.HOUR_OF_DAY, hour)
                    picked.set(Calendar.MINUTE, minute)
                    selectListener.onTimeSelect(picked.time, view)
                }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), true).show()
            } else {
                selectListener.onTimeSelect(picked.time, view)
            }
        }
        dialog.setOnCancelListener { cancelListener?.onClick(dialog.datePicker) }
        dialog.show()
    }

    private fun picked(year: Int, month: Int, dayOfMonth: Int): Calendar = (calendar.clone() as Calendar).apply {
        set(year, month, dayOfMonth)
        if (!type.getOrElse(3) { false }) set(Calendar.HOUR_OF_DAY, 0)
        if (!type.getOrElse(4) { false }) set(Calendar.MINUTE, 0)
        if (!type.getOrElse(5) { false }) set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
