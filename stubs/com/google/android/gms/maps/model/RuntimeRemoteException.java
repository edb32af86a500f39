// Stand-in for the Maps SDK's com.google.android.gms.maps.model.RuntimeRemoteException (Play
// services can't run here): an unchecked wrapper of a failed call into the map.
package com.google.android.gms.maps.model;

public final class RuntimeRemoteException extends RuntimeException {
}
