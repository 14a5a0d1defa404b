// Stand-in for the Kalle fork's SimpleBodyRequest: POST / PATCH / DELETE with a body, either the given
// JSON body (params then go in the query string) or the params as a url-encoded form (empty when none).
package com.zwlee.network.simple;

import com.zwlee.network.Params;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public final class SimpleBodyRequest {

    private SimpleBodyRequest() {
    }

    public static final class Api extends BaseApi<Api> {

        private RequestBody body;

        public Api(String url, String method) {
            super(url, method);
        }

        public Api body(RequestBody body) {
            this.body = body;
            return this;
        }

        @Override
        RequestBody requestBody(HttpUrl.Builder url) {
            if (body != null) {
                if (params != null) params.addTo(url);
                return body;
            }
            return (params != null ? params : Params.newBuilder().build()).toFormBody();
        }
    }
}
