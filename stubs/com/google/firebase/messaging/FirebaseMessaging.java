// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (Firebase's services
// can't be reached here): the registration token is a random one made on first use and kept in
// the app's private preferences; as Firebase does when it makes the token, the new token goes to
// the app's messaging service (the one that takes "com.google.firebase.MESSAGING_EVENT"), whose
// onNewToken gets it; FirebaseApp's start makes it, as Firebase's auto-init does. No message comes
// from Firebase.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences preferences = context.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
            String token = preferences.getString("messaging_token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString("messaging_token", token).apply();
                ResolveInfo service = context.getPackageManager().resolveService(
                        new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName()), 0);
                if (service != null) {
                    context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                            .setClassName(service.serviceInfo.packageName, service.serviceInfo.name)
                            .putExtra("token", token));
                }
            }
            return Tasks.forResult(token);
        }
    }
}
