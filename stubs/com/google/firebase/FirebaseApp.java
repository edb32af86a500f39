// Stand-in for Firebase's com.google.firebase.FirebaseApp (Firebase's services can't be reached
// here): the default app of the process, which keeps the application context; its start makes the
// messaging token, as Firebase's messaging auto-init does.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
            FirebaseMessaging.getInstance().getToken();
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
