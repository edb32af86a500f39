/*
 * Handles the results of three activity launches from a settings screen, choosing the branch by
 * the integer given at construction. Types 0 and 1 pass the returned intent to
 * DriveHelper.handleAuthorizationResult. On success they enqueue background sync work: favorites
 * through GeoPlacesJobIntentService, and location sync through TripStatsJobIntentService behind a
 * loading dialog. On failure they uncheck the matching switch preference. Any other type treats
 * the result as a picked contact and enqueues adding that contact as a location user.
 */
package app.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.chatbot.DriveHelper;
import app.chatbot.MapUtils;
import app.dialogs.LoadingDialog;
import androidx.core.app.JobIntentService;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

public final class SyncResultCallback implements ActivityResultCallback {
    /**
     * Selects the branch in onActivityResult: 0 is favorites sync authorization, 1 is location
     * sync authorization, and any other value is a contact pick.
     */
    public final int type;
    public final SettingsFragment fragment;

    public SyncResultCallback(final SettingsFragment fragment, final int type) {
        this.type = type;
        this.fragment = fragment;
    }
    
    /**
     * The Object is cast to ActivityResult, so the callback must be registered with a contract
     * that yields ActivityResult; any other result type throws ClassCastException.
     */
    @Override
    public final void onActivityResult(final Object result) {
        final SettingsFragment fragment = this.fragment;
        final int type = this.type;
        final ActivityResult res = (ActivityResult)result;
        switch (type) {
            case 0:
                final int resultFavs = res.getResultCode();
                final FragmentActivity favsActivity = fragment.getActivity();
                // Each branch does nothing once the fragment's activity is gone, so no work is
                // enqueued and no preference is touched for a dead screen.
                if (!MapUtils.isActivityGone(favsActivity)) {
                    if (DriveHelper.handleAuthorizationResult(favsActivity, res.getData())) {
                        GeoPlacesJobIntentService.enqueueSync(favsActivity, 241);
                    }
                    else {
                        // A refused authorization unchecks the switch so the preference does not
                        // show favorites sync as enabled.
                        final Preference pref = fragment.findPreference("PREFS_USE_SYNC_FAVORITES");
                        if (pref instanceof SwitchPreference) {
                            ((SwitchPreference)pref).setChecked(false);
                        }
                        // The shared progressDialog field is set to null after dismissal, so later
                        // checks of it find no open dialog.
                        final Dialog dialog = fragment.progressDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                            fragment.progressDialog = null;
                        }
                    }
                }
                break;
            case 1:
                final int result2 = res.getResultCode();
                final FragmentActivity syncActivity = fragment.getActivity();
                if (!MapUtils.isActivityGone(syncActivity)) {
                    if (DriveHelper.handleAuthorizationResult(syncActivity, res.getData())) {
                        // Stored in the fragment's progressDialog field, the same field the type 0
                        // failure path dismisses and clears; touching outside it does not cancel
                        // it.
                        fragment.progressDialog = LoadingDialog.showLoading(syncActivity, fragment.getString(R.string.loading_settings_sync_location), false, null);
                        fragment.progressDialog.setCanceledOnTouchOutside(false);
                        final Context applicationContext = syncActivity.getApplicationContext();
                        // JobIntentService expects every enqueue for one service class to use the
                        // same job ID. The application context keeps the enqueue independent of
                        // the activity.
                        JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class, 2147482647,
                                new Intent(applicationContext, TripStatsJobIntentService.class).setAction(
                                        "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.enable_location_sync"));
                    }
                    else {
                        final Preference pref2 = fragment.findPreference("PREFS_USE_SYNC_LOCATION");
                        if (pref2 instanceof SwitchPreference) {
                            ((SwitchPreference)pref2).setChecked(false);
                        }
                    }
                }
                break;
            default:
                // A contact was picked: share the location with its address and display name
                if (res.getResultCode() == -1) {
                    final Intent data = res.getData();
                    if (data != null) {
                        final FragmentActivity activity = fragment.getActivity();
                        if (!MapUtils.isActivityGone(activity)) {
                            Cursor cursor = null;
                            try {
                                // The outer catch swallows IllegalArgumentException, such as
                                // ContentResolver.query rejecting the returned URI, so a bad pick
                                // is silently ignored.
                                try {
                                    final Uri contactUri = data.getData();
                                    if (contactUri != null) {
                                        final String[] projection = { "data1", "display_name" };
                                        cursor = activity.getContentResolver().query(contactUri, projection, null, null, null);
                                        // An empty cursor makes moveToFirstSafely fail, so nothing
                                        // is enqueued.
                                        if (cursor != null && MapUtils.moveToFirstSafely(cursor)) {
                                            final int colIndex = cursor.getColumnIndex("data1");
                                            final int nameIndex = cursor.getColumnIndex("display_name");
                                            final String email = cursor.getString(colIndex);
                                            if (!TextUtils.isEmpty(email)) {
                                                // The display name is passed as null when its column
                                                // holds NULL; an empty data1 value skips the enqueue
                                                // entirely.
                                                TripStatsJobIntentService.enqueueAddLocationUser(activity, email, !cursor.isNull(nameIndex) ? cursor.getString(nameIndex) : null);
                                            }
                                        }
                                    }
                                }
                                finally {
                                    // Runs even when the query or reads throw, so the cursor is
                                    // always closed before the catch handles the exception.
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }
                            catch (IllegalArgumentException ex) {}
                            return;
                        }
                    }
                }
                break;
        }
    }
}
