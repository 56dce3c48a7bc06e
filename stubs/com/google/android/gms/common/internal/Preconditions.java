/* Stand-in for Play services' Preconditions (the Google Play services runtime is not rebuilt
   here): checks that a string is not empty. */
package com.google.android.gms.common.internal;

public class Preconditions {
    private Preconditions() {
    }

    public static String checkNotEmpty(String value, Object message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return value;
    }
}
