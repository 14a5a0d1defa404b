// Stand-in for Tencent UGCKit's TelephonyUtil: reports the call state (ringing, off-hook, idle)
// through Android's TelephonyManager/PhoneStateListener, using UGCKit's application context.
package com.tencent.qcloud.ugckit.utils

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import com.tencent.qcloud.ugckit.UGCKit

class TelephonyUtil private constructor() {

    interface OnTelephoneListener {
        fun onRinging()
        fun onOffhook()
        fun onIdle()
    }

    private var onTelephoneListener: OnTelephoneListener? = null
    private var phoneListener: PhoneStateListener? = null

    fun setOnTelephoneListener(listener: OnTelephoneListener?) {
        onTelephoneListener = listener
    }

    /** Must run on a thread with a Looper (the main thread). */
    fun initPhoneListener() {
        if (phoneListener != null) return
        val listener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                when (state) {
                    TelephonyManager.CALL_STATE_RINGING -> onTelephoneListener?.onRinging()
                    TelephonyManager.CALL_STATE_OFFHOOK -> onTelephoneListener?.onOffhook()
                    TelephonyManager.CALL_STATE_IDLE -> onTelephoneListener?.onIdle()
                }
            }
        }
        try {
            manager()?.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            phoneListener = listener
        } catch (e: SecurityException) {
            Log.w(TAG, "cannot listen to the call state", e)
        }
    }

    fun uninitPhoneListener() {
        phoneListener?.let { manager()?.listen(it, PhoneStateListener.LISTEN_NONE) }
        phoneListener = null
    }

    private fun manager(): TelephonyManager? =
        UGCKit.getAppContext().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    companion object {
        private const val TAG = "TelephonyUtil"
        private val instance = TelephonyUtil()

        @JvmStatic
        fun getInstance(): TelephonyUtil = instance
    }
}
