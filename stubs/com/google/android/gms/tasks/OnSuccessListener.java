/* Stand-in for Play services' OnSuccessListener (the Google Play services runtime is not rebuilt here). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
