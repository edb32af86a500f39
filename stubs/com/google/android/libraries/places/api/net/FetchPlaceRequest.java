// Stand-in for the Places SDK's com.google.android.libraries.places.api.net.FetchPlaceRequest
// (the Places service can't be reached here): the place id asked for.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest {
    private final String placeId;

    private FetchPlaceRequest(String placeId) {
        this.placeId = placeId;
    }

    public static Builder builder(String placeId, List<Place.Field> placeFields) {
        return new Builder(placeId);
    }

    public String getPlaceId() {
        return placeId;
    }

    public static final class Builder {
        private final String placeId;

        private Builder(String placeId) {
            this.placeId = placeId;
        }

        public FetchPlaceRequest build() {
            return new FetchPlaceRequest(placeId);
        }
    }
}
