/*
 * Saves bitmaps as JPEG files in the app's pictures folder, reads an image file's proportions
 * without decoding its pixels, and rescales bitmaps.
 */
package com.rensafen.simplelife.utils.picture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageUtil {

    /**
     * Writes the bitmap as a JPEG into getBitmapExternalPath and returns the file's path.
     */
    @Throws(IOException::class)
    fun saveBitmapExternalPath(bitmap: Bitmap, context: Context): String {
        val dir = File(getBitmapExternalPath(context))
        // The folder may still be missing if the earlier mkdirs failed, so it is checked again
        // here and the failure is reported as an IOException.
        if (!dir.exists() && !dir.mkdirs()) {
            throw IOException("cannot create $dir")
        }
        val file = File(dir, "long_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(file).use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw IOException("cannot encode bitmap")
            }
            out.flush()
        }
        return file.absolutePath
    }

    /**
     * The app's external pictures folder, or its internal files folder when there is none.
     */
    fun getBitmapExternalPath(context: Context): String {
        // getExternalFilesDir returns null when shared storage is unavailable.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: File(context.filesDir, Environment.DIRECTORY_PICTURES)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir.absolutePath
    }

    /**
     * Height divided by width of the image file; 0 when it cannot be read.
     */
    fun getImageRatio(path: String): Float {
        val options = BitmapFactory.Options()
        // Only the header is read: the image's size fills outWidth and outHeight, and no pixels
        // are decoded.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 0f
        }
        // Example: 1080 wide and 1920 high give 1.777…; an unreadable file leaves the sizes unset
        // and the method returns 0.
        return options.outHeight.toFloat() / options.outWidth
    }

    /**
     * Scales the bitmap to w by h pixels. The same bitmap comes back when it already has that size.
     */
    fun resizeImage(bitmap: Bitmap, w: Int, h: Int): Bitmap {
        if (bitmap.width == w && bitmap.height == h) {
            // A caller that recycles the original must check first, since the original may be the
            // result.
            return bitmap
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }
}
