/* Stand-in for Google Play services, which no machine here has: only what GooglePlayHelper calls. */
package com.google.android.gms.common.api;

/** A result that is already there: the stand-in answers every call at once. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }

    public R await() {
        return result;
    }
}
