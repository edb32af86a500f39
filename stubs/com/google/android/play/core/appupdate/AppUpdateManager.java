// Stand-in for Play's in-app update API com.google.android.play.core.appupdate.AppUpdateManager
// (the Play Store app can't be had here): the update check always answers that no update is
// available, and no update flow is started.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;

public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();

    boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, Activity activity,
            AppUpdateOptions options, int requestCode) throws IntentSender.SendIntentException;
}
