// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Dash (Play services can't run
// here): a dash of the given length in a polyline's pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(Math.max(length, 0f));
    }
}
