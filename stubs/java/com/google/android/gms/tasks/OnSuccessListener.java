// Stand-in for Google Play services tasks: listener for a task's successful result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
