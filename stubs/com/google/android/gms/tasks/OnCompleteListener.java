/* Stand-in for Play services' OnCompleteListener (the Google Play services runtime is not rebuilt here). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
