// Stand-in for the Maps SDK's com.google.android.gms.maps.OnMapsSdkInitializedCallback (Play
// services can't run here): told which renderer MapsInitializer set up.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
