/*
 * Broadcast receiver with two roles chosen by changeCase, both acting on an EditFavoriteFragment.
 * With 0 it takes the saved favorite's id, place and marker from the service's result broadcast,
 * copies them onto the fragment, returns them as the activity's OK result and finishes it. Any
 * other value waits for a permanent-avoid count, stores it and reveals the avoid controls. Each
 * role unregisters the fragment's matching receiver field once it has handled a matching
 * broadcast.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.chatbot.MapMarker;
import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.EditFavoriteActivity;

public final class GeoPlaceResultReceiver extends BroadcastReceiver {

    public final EditFavoriteFragment editFavoriteFragment;
    public final int changeCase;

    // changeCase: 0 = result of saving the favorite
    //             otherwise = permanently avoided count
    public GeoPlaceResultReceiver(EditFavoriteFragment editFavoriteFragment, int changeCase) {
        this.changeCase = changeCase;
        this.editFavoriteFragment = editFavoriteFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (changeCase) {
            case 0: {
                EditFavoriteFragment f = this.editFavoriteFragment;
                // Returns early when MapUtils.isActivityGone reports the fragment's activity,
                // before any field is written.
                if (MapUtils.isActivityGone(f.getActivity())) return;

                final String action = intent.getAction();
                // Broadcasts with another action are ignored and leave the receiver registered.
                if (!"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service".equals(action)) return;

                // An error reply is dropped without finishing, so the activity stays open and the
                // receiver stays registered.
                if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code")) return;

                // Falls back to -1 when the id extra is absent.
                f.favoriteId = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", -1L);
                f.geoPlace = (GeoPlace) MapUtils.getParcelableExtraCompat(intent,
                        "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace",
                        GeoPlace.class);
                f.favorite = (MapMarker) MapUtils.getParcelableExtraCompat(intent,
                        "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite",
                        MapMarker.class);
                // The fragment's listener must be an EditFavoriteActivity or this cast throws
                // ClassCastException.
                Activity activity = (EditFavoriteActivity) f.listener;
                // The reply reuses the broadcast's own extra keys, passing the values on unchanged
                // to the activity's caller.
                activity.setResult(Activity.RESULT_OK,
                        new Intent()
                                .putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id",
                                        f.favoriteId)
                                .putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace",
                                        f.geoPlace)
                                .putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite",
                                        f.favorite));
                activity.finish();
                // After this, the fragment's insert receiver gets no later broadcasts.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(f.insertReceiver);
                break;
            }
            default: {
                EditFavoriteFragment f = this.editFavoriteFragment;
                if (MapUtils.isActivityGone(f.getActivity())) return;

                final String action = intent.getAction();
                if (!"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service".equals(action)) return;

                // Broadcasts without the count extra leave the fragment unchanged and keep the
                // receiver registered.
                if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite_avoid_count")) {
                    // getIntExtra yields 0 if the extra does not hold an int.
                    f.permanentAvoidCount = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite_avoid_count", 0);
                    f.permanentAvoidCheckBox.setVisibility(View.VISIBLE);
                    f.permanentAvoidLabel.setVisibility(View.VISIBLE);
                    f.avoidMilesField.setVisibility(View.VISIBLE);
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(f.countReceiver);
                }
                break;
            }
        }
    }
}
