// Stand-in for the Maps SDK's com.google.android.gms.maps.model.BitmapDescriptor (Play services
// can't run here): the image of a marker or ground overlay; nothing draws it here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
