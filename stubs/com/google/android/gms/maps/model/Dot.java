// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Dot (Play services can't run
// here): a dot in a polyline's pattern.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(0f);
    }
}
