// Stand-in for the Maps SDK's com.google.android.gms.maps.MapsInitializer (Play services can't
// run here): always succeeds, and calls back on the main looper with the renderer asked for
// (LATEST when none is).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MapsInitializer {
    public enum Renderer {
        LEGACY,
        LATEST
    }

    private MapsInitializer() {
    }

    /** Returns 0, Play services' code for success. */
    public static synchronized int initialize(Context context, Renderer preferredRenderer,
            OnMapsSdkInitializedCallback callback) {
        Renderer renderer = preferredRenderer == null ? Renderer.LATEST : preferredRenderer;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
        }
        return 0;
    }
}
