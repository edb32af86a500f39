// Stand-in for Play services' com.google.android.gms.location.LocationSettingsRequest (location
// settings can't be checked by Play services here): the requests whose needs SettingsClient checks.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {
    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
