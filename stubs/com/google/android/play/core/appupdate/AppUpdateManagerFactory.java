// Stand-in for Play's in-app update API com.google.android.play.core.appupdate
// .AppUpdateManagerFactory (the Play Store app can't be had here): the manager it makes finds no
// update and starts no update flow.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return Tasks.forResult(new AppUpdateInfo());
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, Activity activity,
                    AppUpdateOptions options, int requestCode) {
                return false;
            }
        };
    }
}
