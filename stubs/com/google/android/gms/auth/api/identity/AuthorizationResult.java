// Stand-in for Play services' com.google.android.gms.auth.api.identity.AuthorizationResult
// (Google sign-in can't run here): what a granted authorization tells; never made, as no one is
// signed in here.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

public abstract class AuthorizationResult {
    public abstract boolean hasResolution();

    public abstract PendingIntent getPendingIntent();

    public abstract List<String> getGrantedScopes();

    public abstract String getAccessToken();
}
