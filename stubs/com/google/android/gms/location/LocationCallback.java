// Stand-in for Play services' com.google.android.gms.location.LocationCallback (fused location
// can't run here): receives the locations of FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
