// Stand-in for Android-PickerView's TimePickerBuilder: collects the options the time picker stand-in
// (TimePickerView, backed by Android's date and time picker dialogs) uses. The wheel's look
// (visible item count, line spacing, alpha gradient, dialog or bottom sheet) has no counterpart in
// those dialogs and is accepted without effect.
package com.bigkoo.pickerview.builder

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView

class TimePickerBuilder(private val context: Context, private val selectListener: OnTimeSelectListener) {
    private var changeListener: OnTimeSelectChangeListener? = null
    private var cancelListener: View.OnClickListener? = null
    private var type = booleanArrayOf(true, true, true, false, false, false)

    fun setTimeSelectChangeListener(listener: OnTimeSelectChangeListener): TimePickerBuilder = apply { changeListener = listener }

    /** year, month, day, hours, minutes, seconds. */
    fun setType(type: BooleanArray): TimePickerBuilder = apply { this.type = type }

    fun isDialog(isDialog: Boolean): TimePickerBuilder = this

    fun addOnCancelClickListener(listener: View.OnClickListener): TimePickerBuilder = apply { cancelListener = listener }

    fun setItemVisibleCount(count: Int): TimePickerBuilder = this

    fun setLineSpacingMultiplier(multiplier: Float): TimePickerBuilder = this

    fun isAlphaGradient(alphaGradient: Boolean): TimePickerBuilder = this

    fun build(): TimePickerView = TimePickerView(context, selectListener, changeListener, cancelListener, type)
}
