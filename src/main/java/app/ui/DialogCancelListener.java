/*
 * Cancel listener that stores the given alerts URL in settings when its dialog is cancelled,
 * choosing the setter by type: 0 for expiring alerts, 1 for the user's, anything else for
 * everyone.
 */
package app.ui;

import android.content.DialogInterface;

import app.settings.SettingsPrefs;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final IntentEventReceiver activityHolder;
    public final String alertsUrl;
    public final int type;

    public DialogCancelListener(IntentEventReceiver activityHolder, String alertsUrl, int type) {
        this.activityHolder = activityHolder;
        this.alertsUrl = alertsUrl;
        this.type = type;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Types other than 0 and 1, such as 2 or -1, all reach the everyone setter.
        switch (type) {
            case 0:
                SettingsPrefs.setAlertsExpiring(activityHolder.activity, alertsUrl);
                break;
            case 1:
                SettingsPrefs.setAlertsUser(activityHolder.activity, alertsUrl);
                break;
            default:
                SettingsPrefs.setAlertsEveryone(activityHolder.activity, alertsUrl);
        }
    }
}
