/*
 * Hosts the editable list of route stops (start, optional intermediate stops, destination) and
 * turns it into either a result Intent or a stored itinerary. The ViaAdapter holds the ordered
 * list in its items field. createResultIntent splits that list by position. startGeoPlacesService
 * rewrites location-marker entries and enqueues an insert or update on GeoPlacesJobIntentService.
 * The list and itineraryLabel survive recreation through onSaveInstanceState and onCreate, and
 * onCreateView wires the adapter to a RecyclerView with drag reordering and sets the activity
 * title.
 */
package com.albetia.smarttruckroute4;

import app.receivers.DelegatingReceiver;

import app.dialogs.DoubleInputDialog;

import app.ui.SpacingItemDecoration;
import app.ui.ViaAdapter;
import app.ui.Marker2;
import app.ui.ReorderTouchCallback;

import app.settings.SettingsPrefs;

import app.chatbot.MapUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ViaFragment extends Fragment {

    /**
     * Matches a "latitude, longitude" pair with optional signs and surrounding whitespace,
     * capturing each number as a group. Latitude is limited to -90..90 and longitude to -180..180,
     * so "45.5, -122.3" matches while "91,0" and "10,180.5" do not.
     */
    public static final Pattern coordinatePattern = Pattern.compile(
            "^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))\\s*$",
            Pattern.DOTALL);

    /**
     * Created in onCreate, so it must exist before onCreateView, createResultIntent or
     * startGeoPlacesService run; its items list has the start at index 0 and the destination at
     * the last index.
     */
    public ViaAdapter adapter;
    /**
     * The host context, cast in onAttach; attaching to a context that is not a Marker2 fails there
     * with ClassCastException.
     */
    public Marker2 listener;
    /**
     * Name of the loaded itinerary, or null. It chooses insert versus update in
     * startGeoPlacesService and the activity title in onCreateView, and is saved across
     * recreation.
     */
    public String itineraryLabel;
    /**
     * Cancelled and cleared in onDestroyView so it does not outlive the fragment's view.
     */
    public DoubleInputDialog pendingTask;
    public ItemTouchHelper itemTouchHelper;
    public boolean dirty;
    /**
     * Registered with LocalBroadcastManager in onStart and unregistered in onStop, so broadcasts
     * reach it only while the fragment is started.
     */
    public final DelegatingReceiver geoPlacesReceiver = new DelegatingReceiver(this, 12);

    /**
     * Packs the stop list by position: with 4 items, item 0 becomes the start extra, item 3 the
     * destination extra and items 1 and 2 the via list. With fewer than two items the Intent
     * carries no extras, and the via list is added only when there are more than two.
     */
    public final Intent createResultIntent() {
        final Intent intent = new Intent();
        final int count = adapter.items.size();
        if (count > 1) {
            intent.putExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_start", (Parcelable) adapter.items.get(0));
            intent.putExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_destination",
                    (Parcelable) adapter.items.get(count - 1));
        }
        if (count > 2) {
            final ArrayList<GeoPlace> via = new ArrayList<>(count - 2);
            // subList(1, count - 1) drops both ends; the copy into an ArrayList is needed because
            // putParcelableArrayListExtra takes that type.
            via.addAll(adapter.items.subList(1, count - 1));
            intent.putParcelableArrayListExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_list", via);
        }
        return intent;
    }

    /**
     * Saves the current stops as itinerary filename through the background service, and does
     * nothing without an attached context or with fewer than two stops. Previous-start markers
     * keep their stored coordinates, and both marker kinds lose poiId and keyword, so the queued
     * list holds plain places in start, intermediate, destination order.
     */
    public final void startGeoPlacesService(final String filename, final boolean overwrite) {
        final Context context = getContext();
        if (context == null) return;

        ArrayList<GeoPlace> places = null;

        int size = adapter.items.size();
        if (size > 1) {
            places = new ArrayList<>(size);
            // Null when no fix is known; your-location markers then fall back to the place's own
            // latLon.
            final Location myLocation = Application.getLastLocation();
            final LatLon currentLocation = myLocation != null ? new LatLon(myLocation.getLatitude(), myLocation.getLongitude()) : null;
            // Placeholder places are resolved to the current position before being stored
            GeoPlace geoPlace = (GeoPlace) adapter.items.get(0);
            // For the start stop the position goes into latLon and roadLatLon is reset to an empty
            // LatLon, whereas the intermediate and final stops below put the position into
            // roadLatLon.
            if ("!@YOUR_LOCATION@!".equals(geoPlace.keyword)) {
                final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
                builder.roadLatLon = new LatLon();
                builder.latLon = currentLocation != null ? currentLocation : geoPlace.latLon;
                builder.poiId = null;
                builder.keyword = null;
                places.add(builder.build());
            } else if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(geoPlace.keyword)) {
                final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
                builder.poiId = null;
                builder.keyword = null;
                places.add(builder.build());
            } else {
                places.add(geoPlace);
            }

            // Intermediate stops exist only with three or more items; subList(1, size - 1) skips
            // the start and destination, which are handled separately.
            if (size > 2) {
                for (GeoPlace place : (List<GeoPlace>) adapter.items.subList(1, size - 1)) {
                    if ("!@YOUR_LOCATION@!".equals(place.keyword)) {
                        final GeoPlace.Builder builder = new GeoPlace.Builder(place);
                        builder.roadLatLon = currentLocation != null ? currentLocation : place.latLon;
                        builder.poiId = null;
                        builder.keyword = null;
                        places.add(builder.build());
                    } else if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(place.keyword)) {
                        final GeoPlace.Builder builder = new GeoPlace.Builder(place);
                        builder.poiId = null;
                        builder.keyword = null;
                        places.add(builder.build());
                    } else {
                        places.add(place);
                    }
                }
            }

            // The destination is handled after the loop so it is appended last.
            geoPlace = (GeoPlace) adapter.items.get(size - 1);
            if ("!@YOUR_LOCATION@!".equals(geoPlace.keyword)) {
                final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
                builder.roadLatLon = currentLocation != null ? currentLocation : geoPlace.latLon;
                builder.poiId = null;
                builder.keyword = null;
                geoPlace = builder.build();
            } else if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(geoPlace.keyword)) {
                final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
                builder.poiId = null;
                builder.keyword = null;
                geoPlace = builder.build();
            }
            places.add(geoPlace);
        }

        if (places != null) {
            // A new or differently named itinerary (label null, or not equal to filename ignoring
            // case) is inserted with the overwrite flag; saving under the loaded name updates it.
            // For example, label "Depot" with filename "depot" updates, while "Depot2" inserts.
            if (itineraryLabel == null || itineraryLabel.compareToIgnoreCase(filename) != 0) {
                GeoPlacesJobIntentService.enqueueInsertItinerary(context
                        , filename, places, overwrite);
            } else {
                GeoPlacesJobIntentService.enqueueUpdateItinerary(context, filename, places);
            }

            // Upload sync is queued after the save, and only when the itinerary-sync setting is
            // on.
            if (SettingsPrefs.isUseSyncItineraries(context)) {
                GeoPlacesJobIntentService.enqueueSyncUpItineraries(context);
            }
        }
    }

    /**
     * Sets the activity title to a localized string with filename shown in italics; skipped when
     * there is no activity or it is gone.
     */
    public final void setItineraryTitle(final String filename) {
        final Activity activity = getActivity();
        if (activity != null && !MapUtils.isActivityGone(activity)) {
            final StyleSpan italicStyle = new StyleSpan(android.graphics.Typeface.ITALIC);
            final CharSequence formatedFilename = MapUtils.applyStyleToText(filename, filename, italicStyle);
            // The format argument is a marker rather than the name, so its position in the
            // localized text can be found and replaced by the styled name, which plain string
            // formatting would turn into unstyled text.
            final String titleStr = getString(2131952342, "!@PLACEHOLDER@!");
            final int phIdx = TextUtils.indexOf(titleStr, "!@PLACEHOLDER@!");
            final SpannableStringBuilder builder = new SpannableStringBuilder(titleStr);
            // 15 is the length of "!@PLACEHOLDER@!", so exactly the marker is replaced.
            builder.replace(phIdx, phIdx + 15, formatedFilename);
            activity.setTitle(builder);
        }
    }

    /**
     * The cast is checked at attach time so a host of the wrong type fails immediately rather than
     * at first use of listener.
     */
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);

        try {
            listener = (Marker2) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ViaFragment.OnViaListener");
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole stop list is saved under the destination key (see onSaveInstanceState); a
        // missing or empty saved list gives the adapter's default contents.
        if (savedInstanceState != null && savedInstanceState.containsKey("com.albetia.smarttruckroute4.viaactivity.extra_via_destination")) {
            final ArrayList<GeoPlace> list =
                    MapUtils.getParcelableListFromBundle(savedInstanceState, "com.albetia.smarttruckroute4.viaactivity.extra_via_destination", GeoPlace.class);
            if (list != null && !list.isEmpty()) {
                adapter = new ViaAdapter(this, list);
            } else {
                adapter = new ViaAdapter(this);
            }
        } else {
            adapter = new ViaAdapter(this);
        }

        // The key is always written on save, so the restored label can still be null when no
        // itinerary was loaded.
        if (savedInstanceState != null && savedInstanceState.containsKey("com.albetia.smarttruckroute4.viaactivity.extra_via_itinerary_label")) {
            itineraryLabel = savedInstanceState.getString("com.albetia.smarttruckroute4.viaactivity.extra_via_itinerary_label");
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(2131558515, container, false);

        final Context context = view.getContext();

        final RecyclerView recyclerView = view.findViewById(R.id.entrances_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        int offset = context.getResources().getDimensionPixelOffset(2131166007);
        recyclerView.addItemDecoration(new SpacingItemDecoration(offset, offset, 4));
        recyclerView.setAdapter(adapter);

        // Drag handling from ReorderTouchCallback is attached to the same adapter the list
        // displays.
        itemTouchHelper = new ItemTouchHelper(
                new ReorderTouchCallback(this, adapter, 1));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        final Activity activity = getActivity();
        // Without an itinerary label a fixed title resource is shown; otherwise the italic
        // itinerary title is used.
        if (TextUtils.isEmpty(itineraryLabel)) {
            if (!MapUtils.isActivityGone(activity)) {
                activity.setTitle(2131951876);
            }
        } else {
            setItineraryTitle(itineraryLabel);
        }
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copied into a new ArrayList because putParcelableArrayList takes that type; the full
        // list, not only the destination, goes under the destination key that onCreate reads.
        final ArrayList<GeoPlace> via = new ArrayList<>(adapter.items.size());
        via.addAll(adapter.items);
        outState.putParcelableArrayList("com.albetia.smarttruckroute4.viaactivity.extra_via_destination", via);
        outState.putString("com.albetia.smarttruckroute4.viaactivity.extra_via_itinerary_label", itineraryLabel);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // getContext is null when detached, and registration is then skipped; onStop mirrors this
        // for unregistration.
        final Context context = getContext();
        if (context != null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
            LocalBroadcastManager.getInstance(context).registerReceiver(geoPlacesReceiver, filter);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        final Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(geoPlacesReceiver);
        }
    }
}
