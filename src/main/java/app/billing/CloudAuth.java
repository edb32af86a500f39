package app.billing;

import android.content.Context;

import com.google.auth.oauth2.AccessToken;

/**
 * Access token for the Google Cloud speech requests of the voice reports. The app carries no
 * Cloud service credential to make one from, so there is none: the caller keeps each recording
 * for a later run.
 */
public final class CloudAuth {
    public static AccessToken getAccessToken(Context context) {
        return null;
    }
}
