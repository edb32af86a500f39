/*
 * Confirms the deletion of one list row from a dialog button: kind 0 deletes an itinerary item and
 * kind 1 or any other value deletes a history item, each by enqueuing a job on
 * GeoPlacesJobIntentService with the row id. The id is read from the owning list's cursor at the
 * stored position.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.intents.IntentFactory;
import androidx.core.app.JobIntentService;
import app.settings.SettingsPrefs;

/**
 * The owner must match kind: a ConfirmClickListener for kind 0 and a PlaceViewHolder2 otherwise,
 * or the cast fails.
 */
public final class ItemDeleteClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0: {
                GeoPlaceAdapter adapter = ((ConfirmClickListener) owner).adapter;
                ItinerariesFragment history = adapter.history;
                Cursor cursor = history.cursor;
                Long rowId;
                // An id is read only when the cursor exists and position is within 0 and count - 1
                // and the move succeeds; otherwise nothing is deleted.
                if (cursor != null && position >= 0 && position < cursor.getCount() && history.cursor.moveToPosition(position)) {
                    Cursor current = history.cursor;
                    rowId = current.getLong(current.getColumnIndexOrThrow("_id"));
                } else {
                    rowId = null;
                }
                if (rowId != null) {
                    final long geoPlaceId = rowId.longValue();
                    Context context = adapter.context;
                    Context applicationContext = context.getApplicationContext();
                    Intent intent = IntentFactory.create(applicationContext, GeoPlacesJobIntentService.class,
                            "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.delete_itinerary_item");
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id",
                            geoPlaceId);
                    JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                    // After the delete is enqueued, a sync-up job is also queued only when
                    // itinerary syncing is turned on in settings.
                    if (SettingsPrefs.isUseSyncItineraries(context)) {
                        GeoPlacesJobIntentService.enqueueSyncUpItineraries(context);
                        return;
                    }
                    return;
                }
                return;
        }

        default: {
                int position = this.position;
                HistoryFragment historyFragment = ((PlaceViewHolder2) owner).adapter;
                Context context = historyFragment.getContext();
                // Without a context, for example after the fragment detached, nothing is enqueued.
                if (context != null) {
                    long placeId = -1;
                    // The cursor is scanned for a non-null "_id" column; if the row or column is
                    // missing, placeId stays -1 and the delete job is still enqueued with -1.
                    if (historyFragment.cursor != null && position >= 0 && position < historyFragment.cursor.getCount() && historyFragment.cursor.moveToPosition(position)) {
                        String[] columnNames = historyFragment.cursor.getColumnNames();
                        for (int i = 0; i < columnNames.length; i++) {
                            if (!historyFragment.cursor.isNull(i) && "_id".equals(columnNames[i])) {
                                placeId = historyFragment.cursor.getLong(i);
                                break;
                            }
                        }
                    }
                    Context applicationContext2 = context.getApplicationContext();
                    Intent intent2 = IntentFactory.create(applicationContext2, GeoPlacesJobIntentService.class,
                            "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.delete_history_item");
                    intent2.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id",
                            placeId);
                    JobIntentService.enqueueWork(applicationContext2, GeoPlacesJobIntentService.class, 2147475647, intent2);
                    return;
                }
                return;
        }
        }
    }

    public final View.OnClickListener owner;
    public final int kind;
    public final int position;

    /**
     * Arguments come in the order owner, position, kind.
     */
    public ItemDeleteClickListener(View.OnClickListener onClickListener, int i, int i2) {
        this.kind = i2;
        this.owner = onClickListener;
        this.position = i;
    }
}
