// Stand-in for the Maps SDK's com.google.android.gms.maps.model.BitmapDescriptor (Play services
// can't run here): the image of a marker or ground overlay, kept as the bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The bitmap this descriptor was made from (stand-in only, for reading back). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
