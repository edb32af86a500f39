package com.albetia.smarttruckroute4.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app when the device has booted. The receiver is enabled only while the "start on
 * boot" setting (PREFS_AUTO_START) is on: SettingsFragment turns the component on and off.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    /** Read by SettingsFragment before it turns this receiver on or off; no other use is known. */
    public static final int code = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
