/* Stand-in for Firebase Messaging's FirebaseMessaging (Google's push servers are not rebuilt here):
   hands out a random per-install token (64 hex chars from SecureRandom), kept in a static field
   until deleteToken() drops it. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) {
                    hex.append(String.format("%02x", b));
                }
                token = hex.toString();
            }
            return Task.forResult(token);
        }
    }

    public Task<Void> deleteToken() {
        synchronized (FirebaseMessaging.class) {
            token = null;
        }
        return Task.forResult(null);
    }
}
