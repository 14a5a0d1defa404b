/*
 * Renders views into ARGB_8888 bitmaps on white, stacks several bitmaps top to bottom at one
 * width, and hands the result to ImageUtil for saving. ScreenShotImpl calls viewToBitmap, then
 * merge when needed, then save.
 */
package com.rensafen.simplelife.widget.shottools.model.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import com.rensafen.simplelife.utils.picture.ImageUtil

/**
 * Turns views into bitmaps, stacks bitmaps and saves them.
 */
class BitmapConvertImpl {

    /**
     * Draws the view (a scroll view with its whole content) on a white background.
     */
    fun viewToBitmap(view: View): Bitmap {
        // For a scroll view, the first child's height is the full content height. An 800 px tall
        // ScrollView holding 3000 px of content gives a 3000 px tall bitmap, while the width stays
        // the view's own.
        val height = when (view) {
            is ScrollView -> if (view.childCount > 0) view.getChildAt(0).height else view.height
            is NestedScrollView -> if (view.childCount > 0) view.getChildAt(0).height else view.height
            else -> view.height
        }
        // Before layout the size is 0, which createBitmap would reject; this fails early with a
        // readable message instead.
        require(view.width > 0 && height > 0) { "view is not laid out" }
        val bitmap = Bitmap.createBitmap(view.width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Stacks top, middle and bottom, each scaled to the given width keeping its aspect ratio.
     */
    fun merge(top: Bitmap?, middle: Bitmap, bottom: Bitmap?, width: Int): Bitmap {
        val parts = listOfNotNull(top, middle, bottom).map { scaleToWidth(it, width) }
        val result = Bitmap.createBitmap(width, parts.sumOf { it.height }, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE)
        // Each part is drawn at the sum of the heights above it. Heights 100, 800 and 50 are drawn
        // at y 0, 100 and 900 on a 950 px bitmap.
        var y = 0f
        for (part in parts) {
            canvas.drawBitmap(part, 0f, y, null)
            y += part.height
        }
        return result
    }

    private fun scaleToWidth(bitmap: Bitmap, width: Int): Bitmap {
        // A bitmap that already has the width is returned as the same instance, with no copy.
        if (bitmap.width == width) return bitmap
        // For example, 1080 x 300 scaled to width 720 gives 300 * 720 / 1080 = 200. maxOf keeps a
        // very flat bitmap from rounding to height 0.
        val height = maxOf(1, Math.round(bitmap.height * width.toFloat() / bitmap.width))
        return ImageUtil.resizeImage(bitmap, width, height)
    }

    /**
     * Saves the bitmap as an image file and returns its path.
     */
    fun save(context: Context, bitmap: Bitmap): String = ImageUtil.saveBitmapExternalPath(bitmap, context)
}
