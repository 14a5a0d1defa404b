// Stand-in for the com.zwlee fork of the Kalle HTTP client: entry points for requests, tag cancel/lookup,
// and the one-time init that gives the client the app context (for the stored Authorization token).
package com.zwlee.network;

import android.content.Context;

import com.zwlee.network.simple.Dispatcher;
import com.zwlee.network.simple.SimpleBodyRequest;
import com.zwlee.network.simple.SimpleUrlRequest;

public final class Kalle {

    private Kalle() {
    }

    /** Called once from the Application's onCreate; the token is read from its "FileConfig" preferences. */
    public static void init(Context appContext) {
        Dispatcher.init(appContext);
    }

    public static SimpleUrlRequest.Api get(String url) {
        return new SimpleUrlRequest.Api(url, "GET");
    }

    public static SimpleBodyRequest.Api post(String url) {
        return new SimpleBodyRequest.Api(url, "POST");
    }

    public static SimpleBodyRequest.Api patch(String url) {
        return new SimpleBodyRequest.Api(url, "PATCH");
    }

    public static SimpleBodyRequest.Api delete(String url) {
        return new SimpleBodyRequest.Api(url, "DELETE");
    }

    /** Cancels every pending request with this tag: its callback gets onCancel and onEnd, never onResponse. */
    public static void cancel(Object tag) {
        Dispatcher.cancel(tag);
    }

    /** True while a request with this tag has not reached onEnd. */
    public static boolean contain(Object tag) {
        return Dispatcher.contain(tag);
    }
}
