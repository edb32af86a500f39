// Stand-in for Play services' com.google.android.gms.auth.api.identity.AuthorizationRequest
// (Google sign-in can't run here): the OAuth scopes an authorization asks for.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AuthorizationRequest {
    private final List<Scope> requestedScopes;

    private AuthorizationRequest(List<Scope> requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Scope> requestedScopes = Collections.emptyList();

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            if (requestedScopes == null || requestedScopes.isEmpty()) {
                throw new IllegalArgumentException("requestedScopes cannot be null or empty");
            }
            this.requestedScopes = Collections.unmodifiableList(new ArrayList<>(requestedScopes));
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(requestedScopes);
        }
    }
}
