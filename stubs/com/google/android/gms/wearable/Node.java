// Stand-in for Play services' com.google.android.gms.wearable.Node (Wear OS can't be reached
// here): a connected wearable device; none ever is.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
