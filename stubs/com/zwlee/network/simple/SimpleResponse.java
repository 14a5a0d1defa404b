// Stand-in for the Kalle fork's SimpleResponse: the parsed result of a call, either succeed data or a failure text.
package com.zwlee.network.simple;

public final class SimpleResponse<S, F> {

    private final S succeed;
    private final F failed;

    /** Also used by the app's callbacks to hand on a failed result. */
    public SimpleResponse(S succeed, F failed) {
        this.succeed = succeed;
        this.failed = failed;
    }

    public S succeed() {
        return succeed;
    }

    public F failed() {
        return failed;
    }

    /** A call succeeded when it has no failure, or has data anyway (so null data with no failure counts). */
    public boolean isSucceed() {
        return failed == null || succeed != null;
    }
}
