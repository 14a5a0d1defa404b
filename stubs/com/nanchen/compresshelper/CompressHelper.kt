// Stand-in for nanchen's CompressHelper: decodes an image with a power-of-two sample size, turns it
// upright from its EXIF orientation, scales it to fit the maximum width and height, and writes it in
// the given format and quality to <destination>/<fileName>.<ext>.
package com.nanchen.compresshelper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

/**
 * Unlike nanchen's CompressHelper, this stub has no static getDefault(context), so an instance can
 * only be made through Builder.build().
 */
class CompressHelper private constructor(builder: Builder) {
    private val maxWidth = builder.maxWidth
    private val maxHeight = builder.maxHeight
    private val quality = builder.quality
    private val format = builder.format
    private val fileName = builder.fileName
    private val destinationDirectoryPath = builder.destinationDirectoryPath ?: (builder.context.cacheDir.path + File.separator + "CompressHelper")

    @Throws(IOException::class)
    fun compressToFile(file: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not an image: $file")
        val degrees = when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Width and height of the upright image, and the size it must fit into.
        val turned = degrees == 90f || degrees == 270f
        val w = if (turned) bounds.outHeight else bounds.outWidth
        val h = if (turned) bounds.outWidth else bounds.outHeight
        val fit = min(1f, min(maxWidth / w, maxHeight / h))
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        while (w / (options.inSampleSize * 2) >= w * fit && h / (options.inSampleSize * 2) >= h * fit) {
            options.inSampleSize *= 2
        }
        var bitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: throw IOException("cannot decode $file")
        val scale = fit * options.inSampleSize
        if (degrees != 0f || scale < 1f) {
            val matrix = Matrix().apply {
                postScale(scale, scale)
                postRotate(degrees)
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        val dir = File(destinationDirectoryPath)
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create $dir")
        val ext = when (format) {
            Bitmap.CompressFormat.JPEG -> "jpg"
            Bitmap.CompressFormat.PNG -> "png"
            else -> "webp"
        }
        val out = File(dir, (fileName ?: file.nameWithoutExtension) + "." + ext)
        FileOutputStream(out).use { stream ->
            if (!bitmap.compress(format, quality, stream)) throw IOException("cannot write $out")
        }
        return out
    }

    /**
     * Unlike nanchen's Builder, this stub has no setBitmapConfig or setFileNamePrefix, so images
     * are always decoded with BitmapFactory's default config and no prefix is put before the
     * output file's name.
     */
    class Builder(internal val context: Context) {
        internal var maxWidth = 720f
        internal var maxHeight = 960f
        internal var quality = 80
        internal var format = Bitmap.CompressFormat.JPEG
        internal var fileName: String? = null
        internal var destinationDirectoryPath: String? = null

        fun setMaxWidth(maxWidth: Float): Builder = apply { this.maxWidth = maxWidth }

        fun setMaxHeight(maxHeight: Float): Builder = apply { this.maxHeight = maxHeight }

        fun setQuality(quality: Int): Builder = apply { this.quality = quality }

        fun setCompressFormat(format: Bitmap.CompressFormat): Builder = apply { this.format = format }

        fun setFileName(fileName: String?): Builder = apply { this.fileName = fileName }

        /** Null keeps the default, a folder in the app's cache directory. */
        fun setDestinationDirectoryPath(path: String?): Builder = apply { destinationDirectoryPath = path }

        fun build(): CompressHelper = CompressHelper(this)
    }
}
