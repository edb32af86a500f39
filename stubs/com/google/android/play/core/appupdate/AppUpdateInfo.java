// Stand-in for Play's in-app update API com.google.android.play.core.appupdate.AppUpdateInfo (the
// Play Store app can't be had here): always "update not available" (UpdateAvailability 1), with no
// version and no update type allowed.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    public int updateAvailability() {
        return 1;
    }

    public int availableVersionCode() {
        return 0;
    }

    public boolean isUpdateTypeAllowed(AppUpdateOptions options) {
        return false;
    }
}
