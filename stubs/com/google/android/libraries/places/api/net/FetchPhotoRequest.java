// Stand-in for the Places SDK's com.google.android.libraries.places.api.net.FetchPhotoRequest
// (the Places service can't be reached here): a request for a photo.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PhotoMetadata;

public final class FetchPhotoRequest {
    private FetchPhotoRequest() {
    }

    public static Builder builder(PhotoMetadata photoMetadata) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public FetchPhotoRequest build() {
            return new FetchPhotoRequest();
        }
    }
}
