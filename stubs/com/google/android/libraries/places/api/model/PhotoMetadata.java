// Stand-in for the Places SDK's com.google.android.libraries.places.api.model.PhotoMetadata (the
// Places service can't be reached here): a place's photo and its attributions; never made, as no
// fetch succeeds.
package com.google.android.libraries.places.api.model;

import android.os.Parcelable;

public abstract class PhotoMetadata implements Parcelable {
    public abstract String getAttributions();
}
