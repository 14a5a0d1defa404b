/*
 * Receives a capture's outcome: onResult with the bitmap, or onError with the caught exception or
 * OutOfMemoryError.
 */
package com.rensafen.simplelife.widget.shottools.model.i

import android.graphics.Bitmap

/**
 * The result of a screen capture.
 */
interface IScreenShotCallBack {
    /**
     * The captured bitmap, and the file it was saved to (null when the capture was not saved).
     */
    fun onResult(bitmap: Bitmap, filePath: String?)

    fun onError(e: Throwable)
}
