// Stand-in for Play services' com.google.android.gms.location.LocationSettingsStatusCodes
// (location settings can't be checked by Play services here): the status codes of a settings
// check, the common ones (RESOLUTION_REQUIRED, ...) included.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    private LocationSettingsStatusCodes() {
    }
}
