// Stand-in for the Places SDK's com.google.android.libraries.places.api.model.Place (the Places
// service can't be reached here): what a fetched place tells; never made, as no fetch succeeds.
package com.google.android.libraries.places.api.model;

import android.net.Uri;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public abstract class Place implements Parcelable {
    public enum Field {
        ID,
        DISPLAY_NAME,
        PHOTO_METADATAS,
        LOCATION,
        FORMATTED_ADDRESS,
        VIEWPORT
    }

    public abstract String getId();

    public abstract String getDisplayName();

    public abstract LatLng getLocation();

    public abstract String getFormattedAddress();

    public abstract String getInternationalPhoneNumber();

    public abstract Uri getWebsiteUri();

    public abstract List<String> getAttributions();

    public abstract List<PhotoMetadata> getPhotoMetadatas();

    public abstract LatLngBounds getViewport();
}
