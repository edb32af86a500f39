/*
 * Handles a button or list choice in dialogs opened from MainActivity, with the option value fixed
 * at construction deciding what the choice does. Option 0 reads the tapped item index to pick an
 * About action. The other options ignore which. They open system settings, the account screen or
 * route settings, store a do-not-remind preference, or schedule an app relaunch.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.albetia.smarttruckroute4.AccountActivity;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SettingsActivity;

import app.chatbot.MapUtils;
import app.settings.AboutFragment;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {

    public final int option;

    public final MainActivity activity;

    public DialogClickListener3(MainActivity activity, int option) {
        this.option = option;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (this.option) {
            case 0:
                // Item indexes 0, 1 and 2 map to the SMS report, the feedback email and the
                // diagnostics dialog; any other index does nothing.
                switch (which) {
                    case 0:
                        AboutFragment.sendSmsReport(activity);
                        break;

                    case 1:
                        AboutFragment.sendFeedbackEmail(activity);
                        break;

                    case 2:
                        AboutFragment.showDiagnosticsDialog(activity);
                        break;
                }
                break;
            case 1:
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // ActivityNotFoundException is swallowed, so on a device without a location
                    // settings screen the tap has no visible effect.
                    activity.startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                }
                break;
            case 5:
                // apply writes the flag asynchronously; later reads of
                // PREFS_DO_NOT_REMIND_QUICKEST through the same preferences see true.
                MapUtils.getPreferences(activity).edit().putBoolean("PREFS_DO_NOT_REMIND_QUICKEST", true).apply();
                break;

            case 2:
                activity.startActivity(new Intent(activity, AccountActivity.class));
                break;

            case 4:
                if (!MapUtils.isActivityGone(activity)) {
                    // The extra keyed by package name plus ".prefs" carries pref_header_route for
                    // SettingsActivity to read.
                    activity.startActivity(new Intent(activity, SettingsActivity.class)
                            .putExtra(activity.getPackageName() + ".prefs", "pref_header_route"));
                }
                break;

            case 3:
                // Schedule a relaunch of the main activity shortly from now.
                final android.app.AlarmManager alarmManager = (android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // The alarm fires on the RTC clock 500 ms after now and starts MainActivity in
                    // a cleared new task; FLAG_CANCEL_CURRENT cancels any earlier pending intent
                    // with the same request code before this one is created.
                    alarmManager.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 500,
                            android.app.PendingIntent.getActivity(activity.getApplicationContext(), 123456,
                                    new Intent(activity.getApplicationContext(), MainActivity.class)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                                    android.app.PendingIntent.FLAG_CANCEL_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE)
                    );
                }
                break;

            default:
                try {
                    // Option values without their own case, such as 6 or any negative value, open
                    // the general device settings.
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    activity.startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                }
                break;
        }
    }
}
