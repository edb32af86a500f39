// Stand-in for Play services' com.google.android.gms.location.Priority (fused location can't run
// here): how hard a LocationRequest asks for accuracy.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_PASSIVE = 105;

    private Priority() {
    }
}
