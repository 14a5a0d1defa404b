// Stand-in for the Kalle fork's request builder (shared part of SimpleUrlRequest.Api and
// SimpleBodyRequest.Api): URL segments, tag, params, headers, and perform() which hands the call to OkHttp.
package com.zwlee.network.simple;

import com.zwlee.network.Params;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class BaseApi<T extends BaseApi<T>> {

    private final String url;
    private final String method;
    private final List<String> segments = new ArrayList<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object tag;
    Params params;

    BaseApi(String url, String method) {
        this.url = url;
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T tag(Object tag) {
        this.tag = tag;
        return self();
    }

    /** Appends one URL path segment; null is sent as "null". */
    public T path(String segment) {
        segments.add(String.valueOf(segment));
        return self();
    }

    public T path(long segment) {
        return path(String.valueOf(segment));
    }

    public T setParams(Params params) {
        this.params = params;
        return self();
    }

    public T setHeader(String key, String value) {
        headers.put(key, value);
        return self();
    }

    /** The body to send, or null for a request without one; may add params to the query. */
    abstract RequestBody requestBody(HttpUrl.Builder url);

    public <S> void perform(SimpleCallback<S> callback) {
        Request request;
        try {
            HttpUrl base = HttpUrl.get(url);
            HttpUrl.Builder target = base.newBuilder();
            for (String segment : segments) target.addPathSegment(segment);
            RequestBody body = requestBody(target);
            Request.Builder builder = new Request.Builder().url(target.build()).method(method, body);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            String token = Dispatcher.token();
            if (token != null && !headers.containsKey(Dispatcher.AUTHORIZATION)) {
                builder.header(Dispatcher.AUTHORIZATION, token);
            }
            request = builder.build();
        } catch (RuntimeException e) {
            Dispatcher.fail(tag, callback, e);
            return;
        }
        Dispatcher.enqueue(request, tag, callback);
    }
}
