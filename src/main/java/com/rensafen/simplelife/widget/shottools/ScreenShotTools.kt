/*
 * Exposes one lazily created instance that forwards each capture request to a single
 * ScreenShotImpl built with a BitmapConvertImpl. The overloads differ only in what extra inputs
 * they pass along: top and bottom bitmaps, a width, or a false flag. Results come back through the
 * nullable IScreenShotCallBack.
 */
package com.rensafen.simplelife.widget.shottools

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.rensafen.simplelife.widget.shottools.model.engine.BitmapConvertImpl
import com.rensafen.simplelife.widget.shottools.model.engine.ScreenShotImpl
import com.rensafen.simplelife.widget.shottools.model.i.IScreenShotCallBack
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class ScreenShotTools private constructor() {

    companion object {
        /**
         * Created on first access under a lock, so concurrent first callers share one instance.
         */
        val instance: ScreenShotTools by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ScreenShotTools()
        }
    }

    /**
     * Built on the first capture call and reused for every later one.
     */
    private val screenShot: ScreenShotImpl by lazy {
        ScreenShotImpl(BitmapConvertImpl())
    }

    fun takeCapture(context: Context, view: View, callBack: IScreenShotCallBack?) {
        screenShot.takeCapture(context, view, callBack)
    }

    fun takeCaptureNoSaveFile(
        context: Context,
        view: View,
        callBack: IScreenShotCallBack?
    ) {
        // Same as the three-argument takeCapture except for the trailing false argument.
        screenShot.takeCapture(context, view, callBack, false)
    }

    fun takeCapture(
        context: Context,
        view: View,
        topBitmap: Bitmap?,
        callBack: IScreenShotCallBack?
    ) {
        screenShot.takeCapture(context, view, topBitmap, callBack)
    }

    fun takeCapture(
        context: Context,
        view: View,
        topBitmap: Bitmap?,
        bottomBitmap: Bitmap?,
        callBack: IScreenShotCallBack?
    ) {
        screenShot.takeCapture(
            context,
            view,
            topBitmap,
            bottomBitmap,
            callBack
        )
    }

    fun takeCapture(
        context: Context,
        view: View,
        topBitmap: Bitmap?,
        bottomBitmap: Bitmap?,
        width: Int,
        callBack: IScreenShotCallBack?
    ) {
        screenShot.takeCapture(
            context,
            view,
            topBitmap,
            bottomBitmap,
            width,
            callBack
        )
    }

}
