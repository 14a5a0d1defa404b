// Stand-in for the Weibo SDK's share message classes: WeiboMultiMessage, ImageObject,
// BaseMediaObject and WebpageObject.
package com.sina.weibo.sdk.api

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * Only image and media parts here; the SDK's message also carries a textObject.
 */
class WeiboMultiMessage {
    var imageObject: ImageObject? = null
    var mediaObject: BaseMediaObject? = null
}

class ImageObject {
    var imageData: ByteArray? = null

    /** Keeps the picture as JPEG bytes, as the SDK does. */
    fun setImageData(bitmap: Bitmap?) {
        imageData = bitmap?.let {
            ByteArrayOutputStream().use { out ->
                it.compress(Bitmap.CompressFormat.JPEG, 85, out)
                out.toByteArray()
            }
        }
    }
}

open class BaseMediaObject {
    var identify: String? = null
    var title: String? = null
    var description: String? = null
    var thumbData: ByteArray? = null
    var actionUrl: String? = null
}

class WebpageObject : BaseMediaObject() {
    var defaultText: String? = null
}
