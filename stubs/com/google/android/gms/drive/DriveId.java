// Stand-in for the retired Drive Android API's com.google.android.gms.drive.DriveId (Play
// services' Drive service is gone and can't run here): an id saved in its "DriveId:..." form can't
// be resolved here, so it has no resource id and callers fall back to finding the file by name.
package com.google.android.gms.drive;

public final class DriveId {
    private DriveId() {
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith("DriveId:")) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId();
    }

    /** Null: the resource id can't be had here. */
    public String getResourceId() {
        return null;
    }
}
