// Stand-in for the Maps SDK's com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback (Play
// services can't run here): told when the panorama of a SupportStreetViewPanoramaFragment can be used.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
