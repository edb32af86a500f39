package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.chatbot.MapUtils;
import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.AccountActivity;
import com.albetia.smarttruckroute4.MainActivity;

public final class AccountDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final IntentEventReceiver host;

    public AccountDialogListener(IntentEventReceiver host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        IntentEventReceiver kt = this.host;
        Context context = kt.activity;
        switch (this.action) {
            case 0:
                // Only the flag changes here; nothing is stored or opened.
                kt.registrationPrompted = false;
                return;
            case 1:
                MapUtils.openUrl(context, context.getString(2131951886));
                dialog.cancel();
                return;
            case 2:
                // Stores 0 as the registered value and also clears the prompt flag, unlike case 0,
                // which only clears the flag.
                SettingsPrefs.setUserRegistered(context, Integer.valueOf(0));
                kt.registrationPrompted = false;
                return;
            case 3:
                try {
                    // The details link is built from this app's own package name; when no app can
                    // handle it, the exception is swallowed and the dialog is still cancelled
                    // below.
                    context.startActivity((new Intent("android.intent.action.VIEW"))
                            .setData(Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                }
                dialog.cancel();
                return;
            case 4:
                MapUtils.openUrl(context, context.getString(2131951886));
                dialog.cancel();
                return;
            case 5:
                context.startActivity(new Intent(context, AccountActivity.class));
                dialog.cancel();
                return;
            case 6:
                boolean settingsChanged = MainActivity.defaultFlagEnabled;
                kt.activity.clearRoute();
                return;
            case 7:
                kt.activity.finish();
                return;
            case 8:
                // Cleared before the permission request so that any code reached from
                // requestLocationPermission sees it as false.
                kt.activity.appSettingsOpened = false;
                kt.activity.requestLocationPermission();
                return;
            case 9:
                try {
                    // If no settings handler is found, the exception is ignored and this press
                    // does nothing.
                    kt.activity.startActivity(new Intent("android.settings.SETTINGS"));
                } catch (ActivityNotFoundException ignored) {
                }
                return;
            // Case 10 and any unknown code both open AccountActivity without cancelling the
            // dialog.
            case 10:
                context.startActivity(new Intent(context, AccountActivity.class));
                return;
            default:
                context.startActivity(new Intent(context, AccountActivity.class));
        }
    }
}
