/*
 * Implements PictureSelector's ImageEngine with Glide for its plain, preview, folder and grid
 * images, sharing one instance through createGlideEngine. The preview path decodes to a Bitmap
 * first so it can measure the image. It then chooses between the long-image view and the plain
 * ImageView. It also reports the start and end of loading through the callback.
 */
package com.rensafen.simplelife.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.ImageViewTarget
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.tools.MediaUtils
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.ImageViewState
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView
import com.luck.picture.lib.engine.ImageEngine
import com.rensafen.simplelife.R

/**
 * PictureSelector's image loader, backed by Glide.
 */
class GlideEngine private constructor() : ImageEngine {

    companion object {
        /**
         * Created on first use, and only once even if several threads ask at the same time.
         */
        private val instance: GlideEngine by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GlideEngine() }

        fun createGlideEngine(): GlideEngine = instance
    }

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    /**
     * Preview: a long picture goes into the subsampling view, any other into the plain ImageView.
     */
    override fun loadImage(
        context: Context, url: String, imageView: ImageView,
        longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?
    ) {
        // asBitmap gives setResource a Bitmap whose width and height can be measured.
        Glide.with(context).asBitmap().load(url).into(object : ImageViewTarget<Bitmap>(imageView) {
            override fun onLoadStarted(placeholder: Drawable?) {
                super.onLoadStarted(placeholder)
                // The callback's loading indicator shows at the start and is hidden on failure or
                // on any result.
                callback?.onShowLoading()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                callback?.onHideLoading()
            }

            override fun setResource(resource: Bitmap?) {
                callback?.onHideLoading()
                // A null result only hides the loading indicator.
                if (resource == null) return
                val isLong = MediaUtils.isLongImg(resource.width, resource.height)
                // Exactly one of the two views is left visible for the image.
                longImageView?.visibility = if (isLong) View.VISIBLE else View.GONE
                imageView.visibility = if (isLong) View.GONE else View.VISIBLE
                if (isLong && longImageView != null) {
                    // The long view gets pinch and quick-scale zoom. A double tap zooms around the
                    // center, and the smallest scale fills the view by center-crop.
                    longImageView.isQuickScaleEnabled = true
                    longImageView.isZoomEnabled = true
                    longImageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER)
                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
                    longImageView.setImage(ImageSource.bitmap(resource), ImageViewState(0f, PointF(0f, 0f), 0))
                } else {
                    imageView.setImageBitmap(resource)
                }
            }
        })
    }

    /**
     * Album folder cover: small, center-cropped, rounded corners.
     */
    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        // sizeMultiplier halves the requested 180 by 180, so the folder cover decodes at about 90
        // by 90 pixels.
        Glide.with(context).asBitmap().load(url)
            .override(180, 180)
            .centerCrop()
            .sizeMultiplier(0.5f)
            .placeholder(R.drawable.picture_image_placeholder)
            .into(object : BitmapImageViewTarget(imageView) {
                override fun setResource(resource: Bitmap?) {
                    val rounded = RoundedBitmapDrawableFactory.create(context.resources, resource)
                    // The radius is 8 pixels, not dp, so the corners look smaller on denser
                    // screens.
                    rounded.cornerRadius = 8f
                    imageView.setImageDrawable(rounded)
                }
            })
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        // Grid thumbnails are requested at 200 by 200 and center-cropped, with the placeholder
        // shown until they load.
        Glide.with(context).load(url)
            .override(200, 200)
            .transform(CenterCrop())
            .placeholder(R.drawable.picture_image_placeholder)
            .into(imageView)
    }
}
