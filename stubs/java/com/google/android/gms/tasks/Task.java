// Stand-in for Google Play services tasks: Task. Only already-finished, successful tasks exist
// here, so a success listener is called at once with the result.
package com.google.android.gms.tasks;

public final class Task<TResult> {

    private final TResult result;

    /** Used by the other stand-ins to hand back a finished result. */
    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
