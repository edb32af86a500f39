/*
 * Dialog button listener for itinerary sync on an ItinerariesFragment. Type 0 turns the sync
 * setting off, marks the menu item as loading and queues a disable-sync job on
 * GeoPlacesJobIntentService with request code 242. Any other type marks loading and queues a sync
 * through enqueueSyncItineraries.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class SyncDisableClickListener implements DialogInterface.OnClickListener {

    public final int type;
    public final ItinerariesFragment dialog;

    public SyncDisableClickListener(ItinerariesFragment dialog, int clickType) {
        this.type = clickType;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0:
                // requireContext throws IllegalStateException if the fragment is no longer
                // attached when the button is tapped.
                Context context = this.dialog.requireContext();
                SettingsPrefs.setUseSyncItineraries(context, false);
                ItinerariesFragment.setMenuLoading(true, false, this.dialog.menuItem);
                // The application context is used for the intent and the queueing, so the queued
                // work does not hold the fragment's context.
                Context applicationContext = context.getApplicationContext();
                Intent disableIntent = new Intent(applicationContext, GeoPlacesJobIntentService.class).setAction(
                        "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.disable_sync_itineraries");
                disableIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code", Integer.toString(242));
                // JobIntentService expects the same job id for every enqueue of a given service
                // class.
                JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, disableIntent);
                break;
            default:
                ItinerariesFragment.setMenuLoading(true, false, this.dialog.menuItem);
                GeoPlacesJobIntentService.enqueueSyncItineraries(this.dialog.requireContext());
        }
    }
}
