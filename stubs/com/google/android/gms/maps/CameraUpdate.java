// Stand-in for the Maps SDK's com.google.android.gms.maps.CameraUpdate (Play services can't run
// here): a camera move made by CameraUpdateFactory, worked out against the map's current camera
// and size when GoogleMap.moveCamera or animateCamera applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
