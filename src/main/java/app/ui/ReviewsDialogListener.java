/*
 * Dialog button handler tied to one GeoPlace. Mode 0 opens ReviewsActivity for the place and then
 * calls applyNavigationMode(false, false); any other mode asks PoiJobIntentService to query the
 * place's POI on the server.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.ReviewsActivity;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

public final class ReviewsDialogListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final IntentEventReceiver host;

    public final GeoPlace place;

    public ReviewsDialogListener(IntentEventReceiver host, GeoPlace geoPlace, int mode) {
        this.mode = mode;

        this.host = host;
        this.place = geoPlace;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                ActivityResultLauncher launcher = host.activity.errorDialog;
                // If the host activity has no launcher, the reviews screen is skipped, but the
                // navigation-mode call below still runs.
                if (launcher != null) {
                    Intent intent = (new Intent(host.activity, ReviewsActivity.class))
                            .putExtra("com.albetia.smarttruckroute4.ReviewsActivity.extra.geoplace", this.place);
                    launcher.launch(intent);
                }

                host.activity.applyNavigationMode(false, false);
                return;
            default:
                try {
                    // poiId must parse as a long. A null or non-numeric id throws
                    // NumberFormatException, which is swallowed, so no query starts.
                    PoiJobIntentService.startQueryPoiOnServer(host.activity, Long.parseLong(place.poiId), true);
                } catch (NumberFormatException e) {
                }
        }
    }
}
