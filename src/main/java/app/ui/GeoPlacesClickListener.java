/*
 * Turns a dialog button press into background work for GeoPlacesJobIntentService. onClick branches
 * on kind: kind 0 swaps the info card's favorite button for a progress bar and queues a favorite
 * update carrying a freshly built MapMarker. The other kinds build an intent through
 * IntentFactory, put poiId in an extra and enqueue it. Kinds 1 and 2 send the same delete-by-poi
 * action, and kind 1 closes the info card first. The default branch sends a delete-history-item
 * action that carries poiId under the geoplace id extra key.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.chatbot.MapUtils;
import app.chatbot.MapMarker;
import androidx.core.content.ContextCompat;
import app.intents.IntentFactory;
import androidx.core.app.JobIntentService;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchHistoryFragment;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

/**
 * Dialog click handler for place and history actions. The kind decides how target is cast: 0 to
 * InfocardFragment, 1 to ActivityHolder, 2 to Context, anything else to SearchHistoryFragment.
 * A kind paired with the wrong target type throws ClassCastException.
 */
public final class GeoPlacesClickListener implements DialogInterface.OnClickListener {

    /**
     * Fixed at construction and read only in onClick, so a listener always runs the same branch.
     */
    public final int kind;
    /**
     * Used as a poi id in kinds 0 to 2 but sent under the geoplace id extra key in the default
     * branch; in kind 2 the value -1 means nothing is queued.
     */
    public final long poiId;
    public final Object target;

    /**
     * Fixes kind at 2, so the Context target always matches the cast done in onClick.
     */
    public GeoPlacesClickListener(long poiId, Context target) {
        this.kind = 2;
        this.poiId = poiId;
        this.target = target;
    }

    /**
     * The caller must pair kind with the target type listed in the class comment; nothing here
     * checks the pairing.
     */
    public GeoPlacesClickListener(Object target, long poiId, int kind) {
        this.kind = kind;
        this.target = target;
        this.poiId = poiId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                InfocardFragment fragment = (InfocardFragment) target;
                FragmentActivity activity = fragment.getActivity();

                // Nothing happens if the activity is gone. Otherwise the progress bar replaces
                // favoriteButton while the update is queued.
                if (!MapUtils.isActivityGone(activity)) {
                    fragment.progressBar.setVisibility(View.VISIBLE);
                    fragment.favoriteButton.setVisibility(View.GONE);

                    // The marker stores the icon's full resource name, built from R.drawable.ic_j,
                    // and the resolved colour value.
                    String iconName = activity.getResources().getResourceName(R.drawable.ic_j);
                    int iconColor = ContextCompat.getColor(activity, R.color.colorItemIcons);
                    // A single timestamp is passed for both time arguments of the marker, so the
                    // two start out equal.
                    long now = System.currentTimeMillis();

                    // Nothing in this listener puts favoriteButton back or hides the progress bar
                    // again once the update is queued.
                    GeoPlacesJobIntentService.enqueueUpdateFavorite(activity, poiId, new MapMarker(poiId, iconName, iconColor, now, now, null, false, -1.0, -1.0, ""));
                }
                break;
            case 1:
                // The info card is closed before the deletion is queued, so it is gone by the time
                // the service runs.
                MainActivity activity1 = ((IntentEventReceiver) target).activity;
                activity1.closeInfoCard();

                Object geoplacesLock = GeoPlacesJobIntentService.lock;
                Context appContext = activity1.getApplicationContext();
                Intent intent4 = IntentFactory.create(appContext, GeoPlacesJobIntentService.class,"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.delete_history_item_by_poi_id");
                intent4.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_poi_id", poiId);
                // JobIntentService requires the same job id for all work queued to one service
                // class, which is why all three delete branches use 2147475647.
                JobIntentService.enqueueWork(appContext,GeoPlacesJobIntentService.class,2147475647, intent4);
                break;
            case 2:
                // A poiId of -1 skips the deletion entirely; every other value, including 0, is
                // queued.
                if (poiId != -1) {
                    Object someLock1 = GeoPlacesJobIntentService.lock;
                    Context appContext2 = ((Context) target).getApplicationContext();
                    Intent intent5 = IntentFactory.create(appContext2, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.delete_history_item_by_poi_id");
                    intent5.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_poi_id", poiId);
                    JobIntentService.enqueueWork(appContext2, GeoPlacesJobIntentService.class, 2147475647, intent5);
                }
                break;
            default:
                // getContext returns null when the fragment is not attached to a host, and then
                // nothing is queued.
                Context appContext1 = ((SearchHistoryFragment) target).getContext();
                if (appContext1 != null) {
                    Object someLock = GeoPlacesJobIntentService.lock;
                    Context appContext11 = appContext1.getApplicationContext();
                    // This action differs from kinds 1 and 2, and poiId travels under the geoplace
                    // id extra key rather than the poi id key.
                    Intent intent6 = IntentFactory.create(appContext11, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.delete_history_item");
                    intent6.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", poiId);
                    JobIntentService.enqueueWork(appContext11, GeoPlacesJobIntentService.class, 2147475647, intent6);
                }
        }
    }
}
