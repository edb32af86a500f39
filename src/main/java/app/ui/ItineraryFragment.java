/*
 * Edits an ordered list of stops held by an ItineraryAdapter and shown in a RecyclerView whose
 * rows can be reordered by touch. The list is handed on in three ways: as a result intent to the
 * hosting activity, as insert or update jobs to GeoPlacesJobIntentService, or as an optimize job
 * to that same service. The list is read from saved state first and from fragment arguments
 * otherwise, and is written back in onSaveInstanceState. Stops whose keyword is the "Your
 * location" marker are resolved against Application.getLastLocation(). When a stop has neither a
 * fix nor a valid stored position, the builders throw IllegalArgumentException with the message
 * DEST, VIA or OPTIMIZE, which the click and routing code turn into dialogs.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.activity.OnBackPressedDispatcherOwner;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.BackPressedHandler;
import app.dialogs.DoubleInputDialog;
import app.receivers.DelegatingReceiver;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.storage.CallbackDispatcher;
import app.chatbot.MapUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Handles clicks for the three buttons itself; each button is wired to this listener in
 * onCreateView.
 */
public class ItineraryFragment extends Fragment implements View.OnClickListener {

    /**
     * Matches a "latitude, longitude" pair with optional sign, decimals and whitespace around the
     * comma, with latitude limited to 90 and longitude to 180 in magnitude. For example "45.5 ,
     * -73.25" matches with groups "45.5" and "-73.25". "91,10" fails because 91 fits neither
     * latitude branch, and "90.5,0" fails because 90 may only be followed by zeros.
     */
    public static final Pattern COORDINATE_PATTERN =
            Pattern.compile("^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:180(?:\\.0+)?|1[0-7]\\d(?:\\.\\d+)?|[1-9]?\\d(?:\\.\\d+)?))\\s*$",
            Pattern.DOTALL);

    /**
     * Name under which the itinerary is saved; when it is null or empty the activity title stays
     * generic. In routeItinerary it also decides whether a job inserts or updates.
     */
    public String label;
    /**
     * The label dialog currently shown, kept so that a new dialog or onDestroyView can cancel it
     * first.
     */
    public DoubleInputDialog labelDialog;

    public ItineraryAdapter adapter;
    /**
     * Set once an optimize job is queued; while it is true, optimizeRoute queues nothing more and
     * just returns true.
     */
    public boolean optimizing;

    public Button yourLocationButton;
    public Button optimizeButton;
    public Button saveButton;

    /**
     * Two versions of the same drawable: one tinted with a resource color and one built with a
     * null tint.
     */
    public Drawable coloredIcon, plainIcon;

    public MenuItem menuItem;

    /**
     * Added to the activity in onStart and removed in onStop, so its menu entries exist only while
     * the fragment is started.
     */
    public final MenuActionHandler menuProvider = new MenuActionHandler(this, 2);

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created. Results of the search screen opened by the your-location
     * button are passed to the dispatcher.
     */
    public final ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new CallbackDispatcher(this, 4));

    /**
     * Registered on the adapter in onCreateView and removed in onDestroyView, so it observes only
     * while a view exists.
     */
    public final RecyclerDataObserver adapterObserver = new RecyclerDataObserver(this, 0);

    /**
     * Receives local broadcasts carrying the geoplaces service action, but only between onStart
     * and onStop.
     */
    public final DelegatingReceiver broadcastReceiver = new DelegatingReceiver(this, 6);

    /**
     * Created anew for each view in onCreateView, with a callback bound to the current adapter.
     */
    public ItemTouchHelper itemTouchHelper;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OnBackPressedDispatcherOwner owner = requireActivity();
        // The callback is tied to this fragment's lifecycle, so back presses reach it only while
        // the fragment is started, and it is dropped when the fragment is destroyed.
        owner.getOnBackPressedDispatcher().addCallback(this, new BackPressedHandler(this, 1));

        // Saved state wins over arguments: a list restored here keeps the argument list below from
        // being read, so reorderings made before a configuration change survive.
        Bundle extras = savedInstanceState;

        if (extras != null) {
            if (extras.containsKey("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list")) {
                ArrayList<GeoPlace> geoPlaceList = MapUtils.getParcelableListFromBundle(extras,
                        "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list", GeoPlace.class);
                // A missing or empty list leaves adapter null, so the arguments, and then an empty
                // adapter, can still fill it.
                if (geoPlaceList != null && !geoPlaceList.isEmpty()) {
                    adapter = new ItineraryAdapter(this, geoPlaceList);
                }
            }

            if (extras.containsKey("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_label")) {
                label = extras.getString("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_label");
            }
        }

        // From here extras refers to the arguments, so the label fallback below reads the
        // arguments, not the saved state.
        extras = getArguments();

        if (extras != null) {
            if (adapter == null
                    && extras.containsKey("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list")) {
                ArrayList<GeoPlace> geoPlaceList = MapUtils.getParcelableListFromBundle(extras,
                        "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list", GeoPlace.class);
                if (geoPlaceList != null && !geoPlaceList.isEmpty()) {
                    adapter = new ItineraryAdapter(this, geoPlaceList);
                }
            }
        }

        // Only an empty or missing saved label falls back to the label in the arguments.
        if (TextUtils.isEmpty(label)) {
            if (extras != null && extras.containsKey("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_label")) {
                label = extras.getString("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_label");
            }
        }

        // After onCreate the adapter is never null. onSaveInstanceState and the intent builders
        // read adapter.places without a check.
        if (adapter == null) {
            adapter = new ItineraryAdapter(this);
        }
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(2131558511, container, false);

        Context context = view.getContext();

        RecyclerView recyclerView;

        recyclerView = view.findViewById(R.id.itinerary_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        int margin = context.getResources().getDimensionPixelOffset(2131166007);
        // The same pixel offset is passed for both spacing values of the decoration.
        recyclerView.addItemDecoration(new SpacingItemDecoration(margin, margin, 2));

        recyclerView.setAdapter(adapter);

        // The touch callback gets the same adapter instance the recycler view displays, so moves
        // it makes change adapter.places, which every builder below reads.
        itemTouchHelper = new ItemTouchHelper(new ReorderTouchCallback(this, adapter, 0));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        yourLocationButton = view.findViewById(R.id.your_location_button);
        yourLocationButton.setOnClickListener(this);
        optimizeButton = view.findViewById(R.id.optimize_button);
        optimizeButton.setOnClickListener(this);
        saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        Integer color = ContextCompat.getColor(context, 2131099759);

        ImageSpan span;
        String text = null;
        RelativeSizeSpan enlargedSpan = SettingsPrefs.enlargedSpan;
        Drawable drawable;

        // the route type picks the icon shown inside the save button's label
        switch (RoutePreferencesFragment.getRouteType(context)) {
            // Each group of route type codes maps to one icon tinted with the same color. Any
            // other code leaves drawable null, and the save button keeps the text from its layout.
            case 1:
            case 2:
            case 21:
                drawable = MapUtils.getTintedDrawable(context, 2131231388, color,
                        PorterDuff.Mode.SRC_IN);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 24:
                drawable = MapUtils.getTintedDrawable(context, 2131231418, color,
                        PorterDuff.Mode.SRC_IN);
                break;
            case 13:
            case 14:
            case 22:
                drawable = MapUtils.getTintedDrawable(context, 2131231389, color,
                        PorterDuff.Mode.SRC_IN);
                break;
            case 16:
            case 17:
            case 18:
            case 23:
                drawable = MapUtils.getTintedDrawable(context, 2131231387, color,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                drawable = null;
                break;
        }

        if (drawable != null) {
            // An ImageSpan draws nothing unless its drawable has bounds, so the intrinsic size is
            // used.
            drawable.setBounds(0, 0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            span = new ImageSpan(drawable);

            text = getString(2131952334).toUpperCase();

            // The upper-cased string holds the three-character marker "#@#", which the span covers
            // so the icon is drawn in its place. For example, a marker at index 5 makes the span
            // cover indices 5 to 8.
            int beginIndex = TextUtils.indexOf(text, "#@#");
            int endIndex = beginIndex + 3;

            SpannableString span2 = new SpannableString(text);
            span2.setSpan(span, beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            saveButton.setText(span2);
        }

        // Reuses color for the second tint before both icon versions are built.
        color = ContextCompat.getColor(context, 2131099695);
        coloredIcon = MapUtils.getTintedDrawable(context, 2131231447, color,
                PorterDuff.Mode.SRC_IN);
        plainIcon = MapUtils.getTintedDrawable(context, 2131231447,
                null, PorterDuff.Mode.SRC_IN);

        // After onCreate this check always passes, because onCreate guarantees an adapter.
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }

        // Without a label the activity title is the fixed text "Itinerary"; with one, showTitle
        // builds a styled title.
        if (TextUtils.isEmpty(label)) {
            Activity activity = getActivity();
            if (!MapUtils.isActivityGone(activity)) {
                activity.setTitle("Itinerary");
            }
        } else {
            showTitle(label);
        }

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView. The adapter field outlives the view, so
        // without this the observer would keep receiving changes after the view is gone.
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }

        // Cancelling here keeps the dialog from outliving the view it was opened from, and nulling
        // the field lets showLabelDialog start fresh.
        if (labelDialog != null) {
            labelDialog.cancel();
            labelDialog = null;
        }
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list is copied into an ArrayList because putParcelableArrayList takes that type.
        // onCreate reads it back from this key ahead of the arguments.
        ArrayList<GeoPlace> itineraryList = new ArrayList<>(adapter.places.size());
        itineraryList.addAll(adapter.places);

        outState.putParcelableArrayList("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list", itineraryList);
        // A null label is stored as null, and on restore it lets the label from the arguments be
        // used.
        outState.putString("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_label", label);
    }

    @Override
    public final void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(
                "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");

        // Pairs with the unregister in onStop, so service broadcasts arrive only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, intentFilter);

        requireActivity().addMenuProvider(menuProvider);
    }

    @Override
    public final void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver);

        requireActivity().removeMenuProvider(menuProvider);
    }

    @Override
    public final void onClick(@NonNull View view) {
        int id = view.getId();

        if (id == R.id.your_location_button) {
            FragmentActivity activity = getActivity();

            if (!MapUtils.isActivityGone(activity)) {
                // Opens the search screen with the your-location flag set; its result comes back
                // through searchLauncher.
                Intent searchIntent = new Intent(activity, SearchActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_YOUR_LOCATION", true);

                searchLauncher.launch(searchIntent);
            }
        } else if (id == R.id.optimize_button) {
            try {
                // True means a job has just been queued or one already was, so the button is
                // disabled and relabelled. False leaves it enabled with its normal text.
                if (optimizeRoute()) {
                    optimizeButton.setEnabled(false);
                    optimizeButton.setText(2131952331);
                } else {
                    // there was nothing to optimize

                    optimizeButton.setEnabled(true);
                    optimizeButton.setText(2131952330);
                }
            } catch (IllegalArgumentException e) {
                // Only the OPTIMIZE message from optimizeRoute gets a dialog, telling the user
                // that a "Your location" stop has neither a fix nor a stored position.
                if ("OPTIMIZE".equals(e.getMessage())) {
                    FragmentActivity activity = getActivity();

                    if (!MapUtils.isActivityGone(activity)) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                        builder.setMessage("A stop was set to \"Your location\" but there is no GPS Fix"
                                + ".\nPlease remove it or manually set a position for it.");
                        builder.setPositiveButton(android.R.string.ok, null);

                        MapUtils.showDialog(builder.create());
                    }
                }
            }
        } else if (id == R.id.save_button) {
            Activity activity = getActivity();

            if (!MapUtils.isActivityGone(activity)) {
                // With unsaved changes the user chooses between saving, cancelling and routing
                // while ignoring the changes. The two handlers each receive this fragment and a
                // different number.
                if (hasChanges()) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                    builder.setMessage("Do you want to save the changes?");
                    builder.setPositiveButton(2131951831, new DialogClickHandler(this, 0));
                    builder.setNegativeButton(android.R.string.cancel, null);

                    builder.setNeutralButton("Ignore changes and route", new DialogClickHandler(this, 1));

                    MapUtils.showDialog(builder.create());
                } else {
                    try {
                        // buildResultIntent runs before finish, so if it throws, the activity
                        // stays open and the matching dialog names the stop that lacks a position.
                        activity.setResult(Activity.RESULT_OK, buildResultIntent());
                        activity.finish();
                    } catch (IllegalArgumentException e) {
                        if ("VIA".equals(e.getMessage())) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                            builder.setMessage("A Via stop was set to \"Your location\" but there is no GPS "
                                    + "Fix.\nPlease remove it or manually set a position for the Via"
                                    + ".");
                            builder.setPositiveButton(android.R.string.ok, null);

                            MapUtils.showDialog(builder.create());
                        } else if ("DEST".equals(e.getMessage())) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                            builder.setMessage("The Destination was set to \"Your location\" but there is no"
                                    + " GPS Fix.\nPlease remove it or manually set a position for "
                                    + "the Destination.");
                            builder.setPositiveButton(android.R.string.ok, null);

                            MapUtils.showDialog(builder.create());
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries the full list, including unresolved "Your location" stops, under the list key. With
     * no stops it carries no extra at all, which hasChanges reads as a missing list.
     */
    @NonNull public final Intent buildItineraryIntent() {
        Intent intent = new Intent();

        int size = adapter.places.size();

        if (size > 0) {
            ArrayList<GeoPlace> list = new ArrayList<>(size);
            list.addAll(adapter.places);
            intent.putParcelableArrayListExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list", list);
        }

        return intent;
    }

    /*
    The first element is the start, the last one the destination and the ones in between are
    put into the intent as the via list.
     */
    @NonNull public final Intent buildResultIntent() {
        Intent intent = new Intent();

        // The last fix is read once, so every "Your location" stop in one intent gets the same
        // position.
        Location lastLocation = Application.getLastLocation();

        GeoPlace geoPlace;
        int size = adapter.places.size();

        // With fewer than two stops the intent has no extras.
        if (size > 1) {
            // first position
            geoPlace = (GeoPlace) adapter.places.get(0);

            // a start set to 'Your location' is left out
            if (!"!@YOUR_LOCATION@!".equals(geoPlace.keyword)) {
                intent.putExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_start", geoPlace);
            }

            // last position
            geoPlace = (GeoPlace) adapter.places.get(size - 1);

            // A fix replaces the destination entirely. Without a fix, a valid stored position is
            // kept with address and name cleared, and with neither, DEST is thrown. Because this
            // check runs before the vias, a list like [A, Your location, Your location] with no
            // fix and no stored positions fails with DEST, not VIA.
            if ("!@YOUR_LOCATION@!".equals(geoPlace.keyword)) {
                if (lastLocation == null) {
                    if (geoPlace.latLon.valid) {
                        GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
                        builder.address = null;
                        builder.name = null;
                        geoPlace = builder.build();
                    } else {
                        throw new IllegalArgumentException("DEST");
                    }
                } else {
                    geoPlace = new GeoPlace.Builder(lastLocation).build();
                }
            }

            intent.putExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_destination", geoPlace);
        }

        // Only the stops strictly between start and destination go into the list extra here; for
        // example, five stops give three vias, taken from indices 1 to 3.
        if (size > 2) {
            ArrayList<GeoPlace> list = new ArrayList<>(size - 2);

            for (GeoPlace placeholder : (List<GeoPlace>) adapter.places.subList(1, size - 1)) {
                // Vias follow the same three-way rule as the destination, throwing VIA when a
                // "Your location" stop has neither a fix nor a valid position.
                if ("!@YOUR_LOCATION@!".equals(placeholder.keyword)) {
                    if (lastLocation == null) {
                        if (placeholder.latLon.valid) {
                            GeoPlace.Builder builder = new GeoPlace.Builder(placeholder);
                            builder.address = null;
                            builder.name = null;
                            list.add(builder.build());
                        } else {
                            throw new IllegalArgumentException("VIA");
                        }
                    } else {
                        list.add(new GeoPlace.Builder(lastLocation).build());
                    }
                } else {
                    list.add(placeholder);
                }
            }

            intent.putParcelableArrayListExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list", list);
        }

        return intent;
    }

    /**
     * Returns null for fewer than two stops, which routeItinerary treats as nothing to route.
     * Otherwise the list has the same size and order as the adapter's.
     */
    @Nullable public final ArrayList<GeoPlace> resolveLocationPlaces() {
        // Builds the list handed to GeoPlacesJobIntentService: stops set to 'Your location'
        // take the current position, or keep their own one when there is no fix.

        int size = adapter.places.size();

        ArrayList<GeoPlace> list = null;

        if (size > 1) {
            list = new ArrayList<>(size);

            GeoPlace.Builder builder;
            LatLon location;

            Location lastLocation = Application.getLastLocation();

            if (lastLocation != null) {
                // The fix is turned into a LatLon once and shared by every stop resolved below.
                location = new LatLon(lastLocation.getLatitude(), lastLocation.getLongitude());
            } else {
                location = null;
            }

            // first position
            GeoPlace placeholder = (GeoPlace) adapter.places.get(0);

            // A 'Your location' start never throws. Its latLon is reset, and the fix, or else its
            // own valid position, goes into roadLatLon. With neither, roadLatLon stays
            // as copied from the stop.
            if ("!@YOUR_LOCATION@!".equals(placeholder.keyword)) {
                LatLon latLon = location != null ? location
                        : (placeholder.latLon.valid ? placeholder.latLon : null);

                builder = new GeoPlace.Builder(placeholder);
                builder.latLon = new LatLon();
                builder.address = null;
                builder.name = null;
                if (latLon != null) {
                    builder.roadLatLon = latLon;
                }

                list.add(builder.build());
            } else {
                list.add(placeholder);
            }

            if (size > 2) {
                for (GeoPlace entry : (List<GeoPlace>) adapter.places.subList(1, size - 1)) {
                    if ("!@YOUR_LOCATION@!".equals(entry.keyword)) {
                        // Unlike the start, vias and the destination get the resolved position
                        // written into latLon, and roadLatLon is kept as copied. With no fix, a
                        // via with a valid stored position keeps that position with name and
                        // address cleared; with a fix, latLon becomes the fix whatever was stored.
                        LatLon latLon = entry.latLon;

                        if (location == null && !latLon.valid) {
                            throw new IllegalArgumentException("VIA");
                        }

                        builder = new GeoPlace.Builder(entry);

                        if (location != null) {
                            latLon = location;
                        }
                        builder.latLon = latLon;
                        builder.address = null;
                        builder.name = null;

                        list.add(builder.build());
                    } else {
                        list.add(entry);
                    }
                }
            }

            // last position
            placeholder = (GeoPlace) adapter.places.get(size - 1);

            if ("!@YOUR_LOCATION@!".equals(placeholder.keyword)) {
                LatLon latLon = placeholder.latLon;

                // DEST is checked only after every via has passed, so here a via without a
                // position is reported before the destination, the opposite order to
                // buildResultIntent.
                if (location == null && !latLon.valid) {
                    throw new IllegalArgumentException("DEST");
                }

                builder = new GeoPlace.Builder(placeholder);

                builder.latLon = location == null ? latLon : location;
                builder.address = null;
                builder.name = null;

                placeholder = builder.build();
            }

            // The destination is appended last whether or not it was resolved, so the list size
            // equals the adapter's.
            list.add(placeholder);
        }

        return list;
    }

    /**
     * refreshLocations is passed only to the insert job.
     */
    public final void routeItinerary(@NonNull final String label, final boolean refreshLocations) {
        FragmentActivity activity = getActivity();

        if (!MapUtils.isActivityGone(activity)) {
            try {
                ArrayList<GeoPlace> list = resolveLocationPlaces();

                if (list != null) {
                    // there is at least destination and origin

                    // a new label inserts the itinerary, the same label updates it
                    if (this.label == null || this.label.compareToIgnoreCase(label) != 0) {
                        GeoPlacesJobIntentService.enqueueInsertItinerary(activity, label, list,
                                refreshLocations);
                    } else {
                        GeoPlacesJobIntentService.enqueueUpdateItinerary(activity, label, list);
                    }

                    // A sync-up job is queued after the insert or update only when that setting is
                    // on.
                    if (SettingsPrefs.isUseSyncItineraries(activity)) {
                        GeoPlacesJobIntentService.enqueueSyncUpItineraries(activity);
                    }
                }
            } catch (IllegalArgumentException e) {
                // Only VIA and DEST get dialogs; these are the only messages resolveLocationPlaces
                // throws.
                if ("VIA".equals(e.getMessage())) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                    builder.setMessage("A Via stop was set to \"Your location\" but there is no GPS Fix.\n"
                            + "Please remove it or manually set a position for the Via.");
                    builder.setPositiveButton(android.R.string.ok, null);

                    MapUtils.showDialog(builder.create());
                } else if ("DEST".equals(e.getMessage())) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                    builder.setMessage("The Destination was set to \"Your location\" but there is no GPS "
                            + "Fix.\nPlease remove it or manually set a position for the Destination"
                            + ".");
                    builder.setPositiveButton(android.R.string.ok, null);

                    MapUtils.showDialog(builder.create());
                }
            }
        }
    }

    /**
     * Returns true when the fragment has no arguments, since there is nothing to compare against.
     */
    public final boolean hasChanges() {
        boolean changed = true;

        // checking for modifications
        Bundle bundle = getArguments();

        if (bundle != null) {
            changed = false;

            // The reference list comes from a separate "_orig" key in the arguments, not from the
            // list key used to seed the adapter.
            ArrayList<GeoPlace> originList = MapUtils.getParcelableListFromBundle(bundle,
                    "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list_orig", GeoPlace.class);
            // Going through buildItineraryIntent means an empty adapter yields a null list. An
            // empty adapter with no original list therefore counts as unchanged.
            ArrayList<GeoPlace> resolvedList = MapUtils.getParcelableArrayListExtraCompat(buildItineraryIntent(),
                    "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list", GeoPlace.class);

            // only one of the lists is missing
            if ((resolvedList == null && originList != null)
                    || (resolvedList != null && originList == null)) {
                changed = true;
            } else if (resolvedList != null) {
                // checking for size differences
                int count = resolvedList.size();

                // Here originList is non-null, because the branch above catches the case where
                // exactly one list is missing.
                changed = count != originList.size();

                for (int i = 0; !changed && i < count; i++) {
                    GeoPlace geoPlace1 = resolvedList.get(i);
                    GeoPlace geoPlace2 = originList.get(i);

                    // two stops both set to "Your location" count as unchanged
                    if (!("!@YOUR_LOCATION@!".equals(geoPlace1.keyword) && "!@YOUR_LOCATION@!".equals(geoPlace2.keyword))) {
                        if (!resolvedList.get(i).equals(originList.get(i))) {
                            changed = true;
                        }
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Returns true if a job was already running or has just been queued, and false when the
     * activity is gone or there are at most three stops. Throws OPTIMIZE for a "Your location"
     * stop with no fix and no valid position.
     */
    public final boolean optimizeRoute() {
        boolean result = optimizing;

        if (!optimizing) {
            FragmentActivity activity = getActivity();

            if (!MapUtils.isActivityGone(activity)) {
                int itemCount = adapter.places.size();

                // Zero to three stops show a message instead of queuing a job.
                if (itemCount == 0 || itemCount == 1 || itemCount == 2 || itemCount == 3) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                    builder.setMessage(2131952323);
                    builder.setPositiveButton(android.R.string.ok, null);

                    MapUtils.showDialog(builder.create());
                } else {
                    Location lastLocation = Application.getLastLocation();

                    ArrayList<GeoPlace> list = new ArrayList<>(itemCount);

                    for (GeoPlace entry : (ArrayList<GeoPlace>) adapter.places) {
                        GeoPlace geoPlace;

                        // Unlike the builders above, a "Your location" stop keeps its keyword,
                        // name and address here; only its coordinates are set to the fix through
                        // setLatLon.
                        if ("!@YOUR_LOCATION@!".equals(entry.keyword)) {
                            if (lastLocation == null) {
                                if (entry.latLon.valid) {
                                    geoPlace = entry;
                                } else {
                                    throw new IllegalArgumentException("OPTIMIZE");
                                }
                            } else {
                                GeoPlace.Builder builder = new GeoPlace.Builder(entry);
                                builder.setLatLon(lastLocation.getLatitude(), lastLocation.getLongitude());
                                geoPlace = builder.build();
                            }
                        } else {
                            geoPlace = entry;
                        }

                        list.add(geoPlace);
                    }

                    // The flag is set only after every stop has resolved, so a thrown OPTIMIZE
                    // leaves optimizing false and the button usable.
                    result = optimizing = true;

                    Object lock = GeoPlacesJobIntentService.lock;
                    Class<GeoPlacesJobIntentService> serviceClass = GeoPlacesJobIntentService.class;
                    Context applicationContext = activity.getApplicationContext();
                    // The application context is used both to enqueue the work and to build its
                    // intent, so the queued work holds no reference to the activity.
                    JobIntentService.enqueueWork(applicationContext, serviceClass, 2147475647,
                            new Intent(applicationContext, GeoPlacesJobIntentService.class)
                                    .setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.optimize_via")
                                    .putParcelableArrayListExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplaces",
                                            list));
                }
            }
        }

        return result;
    }

    public final void showLabelDialog() {
        // Cancels any open label dialog first, so labelDialog refers to at most one dialog.
        if (labelDialog != null) {
            labelDialog.cancel();
        }

        FragmentActivity activity = getActivity();

        if (MapUtils.isActivityGone(activity)) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        builder.setTitle(2131952335);
        // The positive button gets no listener here; the show listener set below receives this
        // fragment and the activity.
        builder.setPositiveButton(2131951831, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogConfirmClick(this, activity, 1));

        AlertDialog dialog = builder.create();

        labelDialog = new DoubleInputDialog(dialog);

        labelDialog.setOnShowListener(new DialogShowListener2(this, activity, 1));

        labelDialog.firstInput.setHint(2131952337);
        labelDialog.firstInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Clearing the field before appending means it shows exactly the current label, or nothing
        // when there is none.
        labelDialog.firstInput.setText(null);

        if (label != null) {
            labelDialog.firstInput.append(label);
        }

        // Only the first input is used; the second is hidden.
        labelDialog.secondInput.setVisibility(View.GONE);
        labelDialog.disableCancelOnTouchOutside();
        // The keyboard stays hidden when the dialog opens.
        labelDialog.builder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        labelDialog.show();
    }

    public final void showTitle(@NonNull String label) {
        Activity activity = getActivity();

        if (activity != null && !MapUtils.isActivityGone(activity)) {
            // The whole label is set in italics.
            CharSequence subtitle = MapUtils.applyStyleToText(label, label,
                    new StyleSpan(Typeface.ITALIC));

            // The title is formatted with a 15-character marker, which is then found and replaced
            // by the italic label. For example, a marker at index 10 is replaced over indices 10
            // to 25.
            String fullTitle = getString(2131952342, "!@PLACEHOLDER@!");

            int index = TextUtils.indexOf(fullTitle, "!@PLACEHOLDER@!");

            SpannableStringBuilder text = new SpannableStringBuilder(fullTitle);

            text.replace(index, index + 15, subtitle);

            activity.setTitle(text);
        }
    }
}
