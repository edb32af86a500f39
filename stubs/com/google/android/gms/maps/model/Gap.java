// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Gap (Play services can't run
// here): a gap of the given length in a polyline's pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        super(Math.max(length, 0f));
    }
}
