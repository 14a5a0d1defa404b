// Stand-in for sunfusheng's GlideImageView: an ImageView that loads URLs and drawables through Glide,
// plain, with rounded corners or cropped to a circle.
package com.sunfusheng;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class GlideImageView extends AppCompatImageView {

    public GlideImageView(Context context) {
        super(context);
    }

    public GlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlideImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void load(String url) {
        load(url, 0);
    }

    public void load(String url, @DrawableRes int placeholder) {
        load(url, placeholder, 0);
    }

    /** Loads url with corners rounded by radiusPx (none when 0); the placeholder (if not 0) also stands for errors. */
    public void load(String url, @DrawableRes int placeholder, int radiusPx) {
        RequestOptions options = placeholders(placeholder);
        if (radiusPx > 0) options = options.transform(new CenterCrop(), new RoundedCorners(radiusPx));
        RequestManager glide = glide();
        if (glide != null) glide.load(url).apply(options).into(this);
    }

    public void loadCircle(String url) {
        loadCircle(url, 0);
    }

    public void loadCircle(String url, @DrawableRes int placeholder) {
        RequestManager glide = glide();
        if (glide != null) glide.load(url).apply(placeholders(placeholder).circleCrop()).into(this);
    }

    public void loadDrawable(@DrawableRes int resId) {
        RequestManager glide = glide();
        if (glide != null) glide.load(resId).into(this);
    }

    private static RequestOptions placeholders(int placeholder) {
        RequestOptions options = new RequestOptions();
        return placeholder == 0 ? options : options.placeholder(placeholder).error(placeholder).fallback(placeholder);
    }

    /** Glide for this view, or null once its Activity is destroyed (Glide refuses to load there). */
    private RequestManager glide() {
        Context context = getContext();
        if (context instanceof Activity && ((Activity) context).isDestroyed()) return null;
        return Glide.with(this);
    }
}
