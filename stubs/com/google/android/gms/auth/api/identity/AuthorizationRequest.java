// Stand-in for Play services' com.google.android.gms.auth.api.identity.AuthorizationRequest
// (Google sign-in can't run here): the OAuth scopes an authorization asks for.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
    private AuthorizationRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            if (requestedScopes == null || requestedScopes.isEmpty()) {
                throw new IllegalArgumentException("requestedScopes cannot be null or empty");
            }
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest();
        }
    }
}
