/*
 * Handles buttons in TripStatsFragment's odometer and backup-sync dialogs, choosing behaviour by
 * an action code fixed at construction. Codes 6, 7 and 8 show warning dialogs whose buttons create
 * new listeners: confirm maps 6 to 12, 7 to 4 and 8 to 2, and cancel maps them to 0, 5 and 3.
 * Cancel codes disable sync. Confirm codes update the fragment's sync menu item and queue a
 * TripStatsJobIntentService action with a request code. Code 11 opens the odometer entry dialog,
 * 10 queues deletion of trip stats, and 1 enables sync.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.MapUtils;
import app.dialogs.DoubleInputDialog;
import androidx.core.app.JobIntentService;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

public final class OdometerSyncClickListener implements DialogInterface.OnClickListener {

    public final int action;
    /**
     * Every branch calls requireContext on this fragment, which throws IllegalStateException if
     * the fragment is no longer attached.
     */
    public final TripStatsFragment fragment;

    public OdometerSyncClickListener(TripStatsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final TripStatsFragment fragment = this.fragment;

        switch (action) {
            // Builds the same odometer dialog as InfoLinkSpan, but it stays cancelable, has no
            // neutral button, uses the system cancel label and passes mode 1 to the show listener.
            case 11:
                Context context = fragment.requireContext();
                MaterialAlertDialogBuilder dialog1 = new MaterialAlertDialogBuilder(context);
                dialog1.setTitle(R.string.odometer_value_title);
                dialog1.setMessage(R.string.odometer_value_message);

                // With null listeners both buttons just dismiss; handling of the entered value has
                // to come from the show listener.
                dialog1.setPositiveButton(2131951823, null);
                dialog1.setNegativeButton(android.R.string.cancel, null);

                AlertDialog alertDialog1 = dialog1.create();
                DoubleInputDialog inputDialog = new DoubleInputDialog(alertDialog1);
                inputDialog.setOnShowListener(new DialogShowListener6(inputDialog, 1));

                TextView editText = inputDialog.firstInput;
                editText.setHint(R.string.odometer_hint);
                editText.setInputType(InputType.TYPE_CLASS_PHONE);

                View helpLabel1 = inputDialog.secondInput;
                helpLabel1.setVisibility(View.GONE);

                alertDialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                inputDialog.show();

                break;
            case 10:
                Object tripstatsLock = TripStatsJobIntentService.telemetryLock;
                Context context3 = fragment.requireContext();
                Context appContext3 = context3.getApplicationContext();
                // Deleting trip stats sends no extras and no request code, unlike the sync
                // actions.
                Intent intent6 = new Intent(appContext3, TripStatsJobIntentService.class).setAction( "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.delete_tripstats");
                JobIntentService.enqueueWork(appContext3, TripStatsJobIntentService.class, 2147482647, intent6);
                break;
            // 0, 3 and 5 are the cancel listeners created by the warning dialogs below, so backing
            // out of any warning disables sync, as action 9 does.
            case 9:
            case 5:
            case 3:
            case 0:
                fragment.disableSync();
                break;
            case 8:
                MaterialAlertDialogBuilder dialog2 = new MaterialAlertDialogBuilder(fragment.requireContext());
                dialog2.setTitle("Warning!");
                dialog2.setMessage("Combining will sum up your current odometer data on your device with the odometer data from the backup!\n\nThe backup will then be replaced with the result.");
                // Confirming leads to action 2 (merge); cancelling leads to action 3, which
                // disables sync.
                dialog2.setPositiveButton("COMBINE", new OdometerSyncClickListener(fragment, 2));
                dialog2.setNegativeButton(android.R.string.cancel, new OdometerSyncClickListener(fragment, 3));
                MapUtils.showNonCancelableDialog(dialog2);
                break;
            case 7:
                MaterialAlertDialogBuilder dialog3 = new MaterialAlertDialogBuilder(fragment.requireContext());
                dialog3.setTitle("Warning!");
                dialog3.setMessage("Restoring will permanently erase your current odometer data on your device and replace it with odometer data from the backup!");
                dialog3.setPositiveButton("RESTORE", new OdometerSyncClickListener(fragment, 4));
                dialog3.setNegativeButton(android.R.string.cancel, new OdometerSyncClickListener(fragment, 5));
                MapUtils.showNonCancelableDialog(dialog3);
                break;
            case 6:
                MaterialAlertDialogBuilder dialog4 = new MaterialAlertDialogBuilder(fragment.requireContext());
                dialog4.setTitle("Warning!");
                dialog4.setMessage("Uploading will permanently erase the odometer data on your backup and replace it with odometer data from your device!");
                dialog4.setPositiveButton("UPLOAD", new OdometerSyncClickListener(fragment, 12));
                dialog4.setNegativeButton(android.R.string.cancel, new OdometerSyncClickListener(fragment, 0));
                MapUtils.showNonCancelableDialog(dialog4);
                break;
            case 2:
                // The menu item is updated with (true, false) before work is queued, as in every
                // branch that queues sync work.
                TripStatsFragment.updateSyncMenuItem(true, false, fragment.syncMenuItem);
                Object serviceLock2 = TripStatsJobIntentService.telemetryLock;

                Context context4 = fragment.requireContext();
                Context appContext4 = context4.getApplicationContext();
                Intent intent6a = new Intent(appContext4, TripStatsJobIntentService.class).setAction( "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.merge_sync");
                // The request code is sent as a string: "244" for merge, "245" for restore and
                // "243" for upload, so the service can tell which sync request it is handling.
                intent6a.putExtra("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_request_code", Integer.toString(244));
                JobIntentService.enqueueWork(appContext4, TripStatsJobIntentService.class, 2147482647, intent6a);
                break;
            case 4:
                TripStatsFragment.updateSyncMenuItem(true, false, fragment.syncMenuItem);
                Object serviceLock3 = TripStatsJobIntentService.telemetryLock;

                Context context5 = fragment.requireContext();
                Context appContext5 = context5.getApplicationContext();
                Intent intent7 = new Intent(appContext5, TripStatsJobIntentService.class).setAction( "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.restore_sync");
                intent7.putExtra("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_request_code", Integer.toString(245));
                JobIntentService.enqueueWork(appContext5, TripStatsJobIntentService.class, 2147482647, intent7);
                break;
            case 1:
                TripStatsFragment.updateSyncMenuItem(true, false, fragment.syncMenuItem);

                Context context1 = fragment.requireContext();
                // Enabling sync goes through the service's own enqueue helper rather than building
                // an intent here.
                TripStatsJobIntentService.enqueueEnableSync(context1);
                break;
            // Reached by 12, the upload confirmation, and also by any unmatched code such as 13 or
            // -1, so a stray code starts an upload.
            default:
                TripStatsFragment.updateSyncMenuItem(true, false, fragment.syncMenuItem);
                Object serviceLock5 = TripStatsJobIntentService.telemetryLock;

                Context context02 = fragment.requireContext();
                Context appContext02 = context02.getApplicationContext();
                Intent intent = new Intent(appContext02, TripStatsJobIntentService.class).setAction( "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.up_sync");
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_request_code", Integer.toString(243));
                JobIntentService.enqueueWork(appContext02, TripStatsJobIntentService.class, 2147482647, intent);
                break;
        }
    }

}
