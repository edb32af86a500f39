// Stand-in for the Maps SDK's com.google.android.gms.maps.model.PatternItem (Play services can't
// run here): one element of a polyline's stroke pattern (Dash, Dot or Gap).
package com.google.android.gms.maps.model;

public class PatternItem {
    /** Length in pixels; 0 for a dot. */
    public final float length;

    PatternItem(float length) {
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Float.compare(((PatternItem) o).length, length) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + Float.hashCode(length);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + length + "]";
    }
}
