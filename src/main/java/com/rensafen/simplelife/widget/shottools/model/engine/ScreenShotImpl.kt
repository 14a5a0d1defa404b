/*
 * The public takeCapture overloads fill in defaults (no top or bottom bitmap, width 0, saving on)
 * and delegate to the private one. That method captures the view, merges only when something must
 * be added or resized, saves if asked, and reports through the callback on the calling thread.
 */
package com.rensafen.simplelife.widget.shottools.model.engine

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.rensafen.simplelife.widget.shottools.model.i.IScreenShotCallBack

/**
 * Captures a view, optionally with a bitmap above and below it, into one bitmap, saves it unless
 * told not to, and reports through the callback.
 */
class ScreenShotImpl(private val converter: BitmapConvertImpl) {

    fun takeCapture(context: Context, view: View, callBack: IScreenShotCallBack?) {
        takeCapture(context, view, null, null, 0, callBack, true)
    }

    /**
     * This is the only entry point that can skip saving, and it never adds top or bottom bitmaps.
     */
    fun takeCapture(context: Context, view: View, callBack: IScreenShotCallBack?, save: Boolean) {
        takeCapture(context, view, null, null, 0, callBack, save)
    }

    fun takeCapture(context: Context, view: View, topBitmap: Bitmap?, callBack: IScreenShotCallBack?) {
        takeCapture(context, view, topBitmap, null, 0, callBack, true)
    }

    fun takeCapture(
        context: Context, view: View, topBitmap: Bitmap?, bottomBitmap: Bitmap?,
        callBack: IScreenShotCallBack?
    ) {
        takeCapture(context, view, topBitmap, bottomBitmap, 0, callBack, true)
    }

    /**
     * A width of 0 or less keeps the view's own width.
     */
    fun takeCapture(
        context: Context, view: View, topBitmap: Bitmap?, bottomBitmap: Bitmap?, width: Int,
        callBack: IScreenShotCallBack?
    ) {
        takeCapture(context, view, topBitmap, bottomBitmap, width, callBack, true)
    }

    private fun takeCapture(
        context: Context, view: View, topBitmap: Bitmap?, bottomBitmap: Bitmap?, width: Int,
        callBack: IScreenShotCallBack?, save: Boolean
    ) {
        try {
            val viewBitmap = converter.viewToBitmap(view)
            val targetWidth = if (width > 0) width else viewBitmap.width
            // With nothing to stack and no resize, the view's bitmap is used as is, avoiding a
            // second full-size bitmap. For example, a view 1080 wide with width 0 and no extras
            // skips merge, while width 720 would merge and scale.
            val bitmap = if (topBitmap == null && bottomBitmap == null && targetWidth == viewBitmap.width) {
                viewBitmap
            } else {
                converter.merge(topBitmap, viewBitmap, bottomBitmap, targetWidth)
            }
            val path = if (save) converter.save(context, bitmap) else null
            callBack?.onResult(bitmap, path)
        } catch (e: Exception) {
            callBack?.onError(e)
        } catch (e: OutOfMemoryError) {
            callBack?.onError(e)
        }
    }
}
