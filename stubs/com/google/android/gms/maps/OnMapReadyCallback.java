// Stand-in for the Maps SDK's com.google.android.gms.maps.OnMapReadyCallback (Play services can't
// run here): told when the map of a SupportMapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
