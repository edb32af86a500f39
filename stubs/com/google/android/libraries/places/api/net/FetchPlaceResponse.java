// Stand-in for the Places SDK's com.google.android.libraries.places.api.net.FetchPlaceResponse
// (the Places service can't be reached here): a fetched place; never made, as no fetch succeeds.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

public abstract class FetchPlaceResponse {
    public abstract Place getPlace();
}
