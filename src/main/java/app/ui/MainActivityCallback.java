package app.ui;

import android.content.IntentSender;
import android.content.SharedPreferences;

import app.chatbot.AppUtils;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.concurrent.TimeUnit;

public final class MainActivityCallback implements ActivityResultCallback, OnSuccessListener {
    public final MainActivity activity;
    public final int mode;

    /**
     * mode picks the branch in both callbacks. onResult passes each mode on as a fixed request
     * code, and onSuccess checks for mode 5.
     */
    public MainActivityCallback(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    /**
     * Forwards an activity result to handleActivityResult under the request code tied to this
     * mode.
     */
    @Override
    public void onActivityResult(Object value) {
        ActivityResult result = (ActivityResult) value;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                boolean defaultFlagEnabled = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(272, result.getResultCode(), result.getData());
                break;
            case 1:
                boolean defaultFlagEnabled2 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(273, result.getResultCode(), result.getData());
                break;
            case 2:
                boolean defaultFlagEnabled3 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(274, result.getResultCode(), result.getData());
                break;
            case 3:
                boolean defaultFlagEnabled4 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(241, result.getResultCode(), result.getData());
                break;
            case 4:
                boolean defaultFlagEnabled5 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(242, result.getResultCode(), result.getData());
                break;
            case 6:
                boolean defaultFlagEnabled6 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(243, result.getResultCode(), result.getData());
                break;
            case 7:
                boolean defaultFlagEnabled7 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(244, result.getResultCode(), result.getData());
                break;
            case 8:
                boolean defaultFlagEnabled8 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(246, result.getResultCode(), result.getData());
                break;
            case 9:
                boolean defaultFlagEnabled9 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(248, result.getResultCode(), result.getData());
                break;
            case 10:
                boolean defaultFlagEnabled10 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(250, result.getResultCode(), result.getData());
                break;
            case 11:
                boolean defaultFlagEnabled11 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(251, result.getResultCode(), result.getData());
                break;
            case 12:
                boolean defaultFlagEnabled12 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(254, result.getResultCode(), result.getData());
                break;
            case 14:
                boolean defaultFlagEnabled13 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(240, result.getResultCode(), result.getData());
                break;
            case 15:
                boolean defaultFlagEnabled14 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(256, result.getResultCode(), result.getData());
                break;
            case 16:
                boolean defaultFlagEnabled15 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(257, result.getResultCode(), result.getData());
                break;
            // Any mode not listed above, including 5 and 13, reaches this branch and uses code
            // 258.
            default:
                boolean defaultFlagEnabled16 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                activity.handleActivityResult(258, result.getResultCode(), result.getData());
                break;
        }
    }

    /**
     * Handles an app update check. Mode 5 acts only on availability 2 (update available), and
     * every other mode only on 3 (an immediate update in progress, resumed). 1 is
     * AppUpdateType.IMMEDIATE; the update flow reports back under request code 264.
     */
    @Override
    public void onSuccess(Object resultobj) {
        MainActivity activity;
        AppUpdateOptions build;
        SharedPreferences preferences;
        AppUpdateInfo locationSettingsResult = (AppUpdateInfo) resultobj;
        int i = this.mode;
        activity = this.activity;
        switch (i) {
            case 5:
                boolean z = MainActivity.defaultFlagEnabled;
                activity.getClass();
                if (locationSettingsResult.updateAvailability() != 2) {
                    return;
                }
                // Status 2 alone is not enough: a resolution must exist for the default location
                // request.
                if (!locationSettingsResult.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(1).build())) {
                    return;
                }
                preferences = AppUtils.getPreferences(activity);
                String string = preferences.getString("PREFS_LAST_UPDATE_NOTICE", null);
                int i2 = locationSettingsResult.availableVersionCode();
                // Stored as "version|timestamp"; skip if this version was shown within the last three days
                if (string != null) {
                    String valueOf = String.valueOf(i2);
                    String[] split = string.split("\\|");
                    if (split.length > 1 && valueOf.equals(split[0])) {
                        // If the stored timestamp cannot be parsed, the notice is shown again
                        // rather than suppressed. For example, a stored "7|1000" with version 7 is
                        // skipped only while now minus 1000 is under 259,200,000 ms.
                        try {
                            long parseLong = Long.parseLong(split[1]);
                            if (System.currentTimeMillis() - parseLong < TimeUnit.DAYS.toMillis(3L)) {
                                return;
                            }
                        } catch (NumberFormatException unused) {
                        }
                    }
                }
                try {
                    AppUpdateManager helper = activity.fusedLocationClient;
                    build = AppUpdateOptions.newBuilder(1).build();
                    helper.startUpdateFlowForResult(locationSettingsResult, activity, build, 264);
                    // The record is written only after startUpdateFlowForResult returns. If
                    // SendIntentException is thrown, nothing is stored and the next call may try
                    // again.
                    preferences.edit()
                            .putString("PREFS_LAST_UPDATE_NOTICE", i2 + "|" + System.currentTimeMillis()).apply();
                    return;
                } catch (IntentSender.SendIntentException unused2) {
                    return;
                }
            default:
                boolean z2 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                if (locationSettingsResult.updateAvailability() != 3) {
                    return;
                }
                // This path keeps no record, so the resolution is started every time status 3
                // arrives.
                try {
                    AppUpdateManager helper2 = activity.fusedLocationClient;
                    build = AppUpdateOptions.newBuilder(1).build();
                    helper2.startUpdateFlowForResult(locationSettingsResult, activity, build, 264);
                    return;
                } catch (IntentSender.SendIntentException unused3) {
                    return;
                }
        }
    }
}
