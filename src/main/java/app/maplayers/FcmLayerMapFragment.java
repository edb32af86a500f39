package app.maplayers;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationManagerCompat;

import app.receivers.DelegatingReceiver;

import app.chatbot.MapUtils;

import app.core.PanelHelper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.google.android.gms.maps.GoogleMap;
import com.albetia.smarttruckroute4.services.FirebaseJobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;

/**
 * FcmLayerMapFragment adds an FCM notification layer to the underlying layer stack.
 */
public class FcmLayerMapFragment extends MapShapesLayerMapFragment {

    /**
     * The receiver is registered in onMapReady and unregistered in onDestroyView, so it only gets
     * broadcasts while the map view exists.
     */
    public final DelegatingReceiver receiver4 = new DelegatingReceiver(this, 13);

    /**
     * Set only while attached. onAttach requires the host context to implement FcmLayerListener,
     * and onDetach clears it.
     */
    public FcmLayerListener listener2;

    /**
     * This may be null. Both getCursorCount and queryUnreadMessage treat a null cursor as empty.
     */
    public Cursor cursor;

    public final int getCursorCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener2 = (FcmLayerListener) context;
        } catch (ClassCastException e) {
            // The host must implement the listener. Attaching to any other context fails at once,
            // not on first use.
            throw new ClassCastException(context
                    + " must implement FCMLayerMapFragment.FCMLayerMapFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        // The 3 here matches the id passed to .initLoader(3, ...) in onMapReady.
        LoaderManager.getInstance(this)
                .destroyLoader(3);
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(receiver4);
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // This drops the host reference so nothing is called on it after detach.
        listener2 = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            // The receiver is registered before super.onMapReady, so a broadcast sent during the
            // lower layers' setup is not missed.
            filter.addAction("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service");
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(receiver4, filter);
        }
        super.onMapReady(googleMap);
        if (context != null) {
            LoaderManager.getInstance(this)
                    .initLoader(3, null,
                            new PanelHelper(this, context, 6, false))
                    .forceLoad();
        }
    }

    public final void queryUnreadMessage() {
        Context context = getContext();
        if (context != null) {
            // Only the first row's _id is used. getColumnIndexOrThrow throws
            // IllegalArgumentException if the cursor has no _id column.
            if (cursor != null && MapUtils.moveToFirstSafely(cursor)) {
                int columnIndex = cursor.getColumnIndexOrThrow("_id");
                long id = cursor.getLong(columnIndex);
                Context applicationContext = context.getApplicationContext();
                Intent intent = new Intent(applicationContext, FirebaseJobIntentService.class).setAction(
                        "com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.action.query_unread_message");
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_id",
                        id);
                JobIntentService.enqueueWork(applicationContext, FirebaseJobIntentService.class, 2147481647, intent);
                // dismiss the pending message notification
                NotificationManagerCompat.from(context.getApplicationContext()).cancel("com.albetia.smarttruckroute4", 1338);
            } else {
                // A null or empty cursor still produces a broadcast, so whoever waits for a result
                // gets an answer.
                FirebaseJobIntentService.broadcastEmptyResult(context);
            }
        }
    }
}
