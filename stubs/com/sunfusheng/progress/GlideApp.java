// Stand-in for sunfusheng's GlideApp (its generated Glide entry point): hands on to Glide.with.
package com.sunfusheng.progress;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public final class GlideApp {

    private GlideApp() {
    }

    /**
     * Returns a plain RequestManager, where the generated GlideApp.with returns GlideRequests.
     */
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
