// Stand-in for Firebase's com.google.firebase.installations.FirebaseInstallations (Firebase's
// services can't be reached here): the installation id is a random one made on first use and kept
// in the app's private preferences.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseInstallations {
    private static FirebaseInstallations instance;

    private final Context context;

    private FirebaseInstallations(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public Task<String> getId() {
        synchronized (FirebaseInstallations.class) {
            SharedPreferences preferences = context.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
            String id = preferences.getString("installation_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("installation_id", id).apply();
            }
            return Tasks.forResult(id);
        }
    }
}
