// Stand-in for the Kalle fork's SimpleUrlRequest: a request without a body (GET); params go in the query string.
package com.zwlee.network.simple;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public final class SimpleUrlRequest {

    private SimpleUrlRequest() {
    }

    public static final class Api extends BaseApi<Api> {

        public Api(String url, String method) {
            super(url, method);
        }

        @Override
        RequestBody requestBody(HttpUrl.Builder url) {
            if (params != null) params.addTo(url);
            return null;
        }
    }
}
