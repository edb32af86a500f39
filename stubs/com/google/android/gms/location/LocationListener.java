// Stand-in for Play services' com.google.android.gms.location.LocationListener (fused location
// can't run here): receives single location updates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
