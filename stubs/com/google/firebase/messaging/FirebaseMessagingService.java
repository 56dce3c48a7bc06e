/* Stand-in for Firebase Messaging's FirebaseMessagingService (Google's push servers are not rebuilt
   here): a plain Service whose hooks do nothing until the app overrides them. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
