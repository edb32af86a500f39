// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (Firebase's
// services can't be reached here): an Android Service; an Intent of action
// "com.google.firebase.MESSAGING_EVENT" started on it is read as a RemoteMessage from its extras
// and handed to onMessageReceived, on the thread that started it, before the start is stopped; one
// of action "com.google.firebase.messaging.NEW_TOKEN" (FirebaseMessaging sends it when it makes the
// token) hands its "token" extra to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
