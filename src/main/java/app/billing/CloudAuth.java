package app.billing;

import android.content.Context;

import app.validation.ResponseValidator;

import com.google.auth.oauth2.AccessToken;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access token for the Google Cloud speech requests of the voice reports, asked of Google's OAuth
 * token service for the app itself (the client credentials grant, Cloud Platform scope). The app
 * carries no client credential, so the request carries none. Null when the service can't be
 * reached, refuses or answers no token: the caller then keeps the recording for a later run.
 */
public final class CloudAuth {
    public static AccessToken getAccessToken(Context context) {
        HttpFetcher httpFetcher = new HttpFetcher();
        httpFetcher.addUrl("https://oauth2.googleapis.com/token");
        httpFetcher.addParam("grant_type", "client_credentials");
        httpFetcher.addParam("scope", "https://www.googleapis.com/auth/cloud-platform");
        httpFetcher.usePost = true;
        httpFetcher.connectTimeout = 5000;
        httpFetcher.readTimeout = 30000;
        httpFetcher.doInput = true;
        httpFetcher.validator = new ResponseValidator(10);
        if (!httpFetcher.execute()) return null;
        try {
            JSONObject answer = new JSONObject(httpFetcher.getResponseBody());
            String token = answer.optString("access_token");
            if (token.isEmpty()) return null;
            // expires_in counts seconds from the answer
            Date expiry = answer.has("expires_in") ? new Date(System.currentTimeMillis() + answer.getLong("expires_in") * 1000) : null;
            return new AccessToken(token, expiry);
        } catch (JSONException e) {
            return null;
        }
    }
}
