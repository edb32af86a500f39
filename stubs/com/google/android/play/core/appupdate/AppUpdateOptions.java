// Stand-in for Play's in-app update API com.google.android.play.core.appupdate.AppUpdateOptions
// (the Play Store app can't be had here): the options of an update flow, which the stand-in never
// starts, so the update type given to the builder is not kept.
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
    public static Builder newBuilder(int appUpdateType) {
        return new Builder();
    }

    public static class Builder {
        public AppUpdateOptions build() {
            return new AppUpdateOptions();
        }
    }
}
