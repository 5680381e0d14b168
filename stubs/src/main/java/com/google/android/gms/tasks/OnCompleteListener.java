// Stand-in for Google Play Services Tasks (not served here): what a complete Task calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
