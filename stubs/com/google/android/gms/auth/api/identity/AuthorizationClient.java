// Stand-in for Play services' com.google.android.gms.auth.api.identity.AuthorizationClient
// (Google sign-in can't run here): the client Identity.getAuthorizationClient gives, which finds
// no one signed in.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public interface AuthorizationClient {
    Task<AuthorizationResult> authorize(AuthorizationRequest request);

    AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException;
}
