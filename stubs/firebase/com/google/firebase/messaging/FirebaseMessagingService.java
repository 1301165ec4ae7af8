/*
 * Stand-in for the Firebase SDK's FirebaseMessagingService: the Android service that Firebase
 * hands new tokens and push messages to.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /**
     * Only direct calls reach these here, unlike the SDK.
     */
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
