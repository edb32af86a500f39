// Stand-in for the Maps SDK's com.google.android.gms.maps.model.BitmapDescriptorFactory (Play
// services can't run here): wraps a bitmap as a BitmapDescriptor.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor();
    }
}
