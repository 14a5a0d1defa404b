// Stand-in for the Kalle fork's SimpleCallback: the app's request callback, run on the main thread as
// onStart, then one of onResponse / onException / onCancel, then onEnd. The type argument S is the
// type the envelope's data is parsed into.
package com.zwlee.network.simple;

public abstract class SimpleCallback<S> {

    public SimpleCallback() {
    }

    public void onStart() {
    }

    public abstract void onResponse(SimpleResponse<S, String> response);

    public void onException(Exception e) {
    }

    public void onCancel() {
    }

    public void onEnd() {
    }
}
