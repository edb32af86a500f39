/*
 * Acts on a favorites dialog by queueing sync work on GeoPlacesJobIntentService, chosen by request
 * code. The button index is ignored, so the same action runs for whichever button this listener is
 * attached to. Code 0 turns sync off. Code 1 queues a sync down followed by a sync up. Code 2
 * queues removal updates and syncs up only when sync is enabled. Any other code starts a full sync
 * behind a progress indicator.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.intents.IntentFactory;
import androidx.core.app.JobIntentService;
import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class FavoritesDialogClickListener implements DialogInterface.OnClickListener {

    public final FavoritesActivity activity;

    public final int requestCode;

    public FavoritesDialogClickListener ( FavoritesActivity owner, int requestCode ) {
        this.requestCode = requestCode;
        this.activity = owner;
    }

    @Override
    public final void onClick ( DialogInterface dialog, int which ) {
        FavoritesActivity owner = activity;
        int requestCode = this.requestCode;
        switch ( requestCode ) {
            case 0:
            {
                owner = this.activity;
                requestCode = FavoritesActivity.NO_REQUEST;
                owner.getClass ( );
                // The preference is cleared first, so later checks, such as the one in case 2,
                // already see sync as off.
                SettingsPrefs.setUseSyncFavorites ( owner, false );
                FavoritesActivity.updateProgressItem ( true, false, owner.progressItem );
                GeoPlacesJobIntentService.enqueueDisableSync ( owner, 245 );
                break;
            }
            case 1:
            {
                owner = this.activity;
                requestCode = FavoritesActivity.NO_REQUEST;
                owner.getClass ( );
                Context applicationContext = owner.getApplicationContext ( );
                // Built with the application context, so the queued intent does not refer to the
                // activity. The favorites version extra is fixed at 1.
                Intent intent = new Intent ( applicationContext, GeoPlacesJobIntentService.class );
                intent.setAction ( "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.sync_down" );
                intent.putExtra ( "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorites_version", 1 );
                // JobIntentService processes a service's queued work one item at a time. This sync
                // down is queued ahead of the sync up requested on the next line.
                JobIntentService.enqueueWork ( applicationContext,
                                GeoPlacesJobIntentService.class, 2147475647,
                                intent );
                GeoPlacesJobIntentService.enqueueSyncUp ( owner );
                break;
            }
            case 2:
            {
                owner = this.activity;
                requestCode = FavoritesActivity.NO_REQUEST;
                owner.getClass ( );
                JobIntentService.enqueueWork ( owner.getApplicationContext ( ),
                                GeoPlacesJobIntentService.class,
                                2147475647,
                                IntentFactory.create ( owner.getApplicationContext ( ),
                                                   GeoPlacesJobIntentService.class,
                                                   "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_remove_favorites" ) );
                // Local removals are pushed upstream only when favorites sync is turned on in the
                // settings.
                if ( SettingsPrefs.isUseSyncFavorites ( owner ) ) {
                    GeoPlacesJobIntentService.enqueueSyncUp ( owner );
				}
                break;
            }
            default:
            {
                owner = this.activity;
                requestCode = FavoritesActivity.NO_REQUEST;
                // Progress is shown before the sync is queued, so the screen reflects the pending
                // work at once.
                FavoritesActivity.updateProgressItem ( true, false, owner.progressItem );
                GeoPlacesJobIntentService.enqueueSync ( owner, 244 );
                break;
            }
        }
    }
}
