/*
 * Handles buttons on the entrance-selection prompt, carrying the entrances Bundle through each
 * step. Actions 0 and 1 each open a follow-up notice that can only be left through its OK button,
 * which then chains to a new listener of this class: action 0 chains to action 3, and action 1
 * chains to action 2. Action 2 turns off the PREFS_USE_ENTRANCES2 preference and passes the bundle
 * straight to the activity's result handling. Action 3 and any other value launch
 * EntrancesActivity with the bundle.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.MapUtils;
import androidx.appcompat.app.AlertDialog;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.EntrancesActivity;
import com.albetia.smarttruckroute4.MainActivity;

public final class EntrancesDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final IntentEventReceiver host;
    public final Bundle bundle;

    public EntrancesDialogListener(IntentEventReceiver host, Bundle bundle, int action) {
        this.action = action;
        this.host = host;
        this.bundle = bundle;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        IntentEventReceiver kt = this.host;
        Bundle bundle = this.bundle;
        switch (action) {
            case 0:
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(kt.activity);
                builder.setMessage("In the future, you can re-enable Auto-select entrances in:\n\nSettings -> Route Configuration -> Truck Entrances");
                builder.setPositiveButton(android.R.string.ok, new EntrancesDialogListener(kt, bundle, 3));
                final AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
                // The notice cannot be cancelled by the back key or an outside touch, so the OK
                // button and its chained action are the only way out.
                alert.setCancelable(false);
                MapUtils.showDialog(alert);
                return;
            case 1:
                MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(kt.activity);
                builder2.setMessage("In the future, you can re-enable Manually select entrances in:\n\nSettings -> Route Configuration -> Truck Entrances");
                builder2.setPositiveButton(android.R.string.ok, new EntrancesDialogListener(kt, bundle, 2));
                final AlertDialog alert2 = builder2.create();
                alert2.setCanceledOnTouchOutside(false);
                alert2.setCancelable(false);
                MapUtils.showDialog(alert2);
                return;
            case 2:
                RelativeSizeSpan span = SettingsPrefs.enlargedSpan;
                String routeType = RoutePreferencesFragment.defaultRouteType;
                MainActivity activity = kt.activity;
                // The preference is written with apply(), which saves in the background, before
                // the result is handled.
                MapUtils.getPreferences(activity).edit().putBoolean("PREFS_USE_ENTRANCES2", false).apply();
                // The bundle goes under the same extra key that EntrancesActivity is launched
                // with, so the handler reads it the same way as a real returned result.
                Intent intent = new Intent()
                        .putExtra("com.albetia.smarttruckroute4.entrancesactivity.extra_entrances_bundle", bundle);
                boolean defaultFlag = MainActivity.defaultFlagEnabled;
                // Fed in as if it were a returned result, with request code 273 and -1, which is
                // Activity.RESULT_OK, followed by a call to the no-argument overload.
                activity.handleActivityResult(273, -1, intent);
                activity.handleActivityResult();
                return;
            default:
                // The result comes back through entrancesLauncher rather than through this
                // listener.
                kt.activity.entrancesLauncher.launch(new Intent(kt.activity, EntrancesActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.entrancesactivity.extra_entrances_bundle", bundle));
                return;
        }
    }
}
