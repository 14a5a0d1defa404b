// Stand-in for the Kalle fork's Params: ordered key/value pairs sent as a query string (GET) or url-encoded form.
package com.zwlee.network;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

public final class Params {

    private final List<String> keys;
    private final List<String> values;

    private Params(Builder builder) {
        keys = Collections.unmodifiableList(new ArrayList<>(builder.keys));
        values = Collections.unmodifiableList(new ArrayList<>(builder.values));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Appends the pairs as query parameters. */
    public void addTo(HttpUrl.Builder url) {
        for (int i = 0; i < keys.size(); i++) url.addQueryParameter(keys.get(i), values.get(i));
    }

    /** The pairs as an application/x-www-form-urlencoded body. */
    public FormBody toFormBody() {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keys.size(); i++) form.add(keys.get(i), values.get(i));
        return form.build();
    }

    public static final class Builder {
        private final List<String> keys = new ArrayList<>();
        private final List<String> values = new ArrayList<>();

        private Builder() {
        }

        public Builder add(String key, int value) {
            return add(key, String.valueOf(value));
        }

        public Builder add(String key, double value) {
            return add(key, Double.isNaN(value) || Double.isInfinite(value)
                    ? String.valueOf(value) : BigDecimal.valueOf(value).toPlainString());
        }

        /** A null value is sent as an empty string. */
        public Builder add(String key, CharSequence value) {
            keys.add(key);
            values.add(value == null ? "" : value.toString());
            return this;
        }

        public Params build() {
            return new Params(this);
        }
    }
}
