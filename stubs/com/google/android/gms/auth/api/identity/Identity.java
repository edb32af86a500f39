// Stand-in for Play services' com.google.android.gms.auth.api.identity.Identity (Google sign-in
// can't run here): no account is signed in, so every authorization fails with an ApiException of
// status SIGN_IN_REQUIRED.
package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new NotSignedInClient();
    }

    private static final class NotSignedInClient implements AuthorizationClient {
        @Override
        public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
            return Tasks.forException(notSignedIn());
        }

        @Override
        public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
            throw notSignedIn();
        }

        private static ApiException notSignedIn() {
            return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Not signed in"));
        }
    }
}
