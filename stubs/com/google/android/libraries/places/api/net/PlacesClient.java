// Stand-in for the Places SDK's com.google.android.libraries.places.api.net.PlacesClient (the
// Places service can't be reached here): the client Places.createClient gives, whose fetches
// find nothing.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {
    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

    Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request);
}
