// Stand-in for the Places SDK's com.google.android.libraries.places.api.net.FetchPhotoResponse
// (the Places service can't be reached here): a fetched photo; never made, as no fetch succeeds.
package com.google.android.libraries.places.api.net;

import android.graphics.Bitmap;

public abstract class FetchPhotoResponse {
    public abstract Bitmap getBitmap();
}
