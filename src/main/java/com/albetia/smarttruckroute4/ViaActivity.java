/*
 * Edits the stops of a route (start, via points and destination), which are held in the adapter of
 * a ViaFragment hosted by this activity. onPostCreate seeds that list from the launching intent's
 * via bundle. The add button opens SearchActivity through searchLauncher, and the optimize button
 * sends a copy of the list to GeoPlacesJobIntentService. On leaving, hasUnsavedChanges compares
 * the fragment's result intent with the current route from RouteManager. finishWithResult then
 * either returns the edited stops as an OK result, with location placeholders resolved, or
 * cancels. handleBack asks before dropping changes, and discardChanges lets dialog listeners go
 * back without that check.
 */
package com.albetia.smarttruckroute4;

import androidx.core.app.JobIntentService;

import androidx.core.content.ContextCompat;

import app.billing.BaseActivity;

import app.dialogs.DoubleInputDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.route.RouteManager;

import app.storage.CallbackDispatcher;

import app.ui.Marker2;
import app.ui.ViaDialogClickListener;
import app.ui.ViaDialogShowListener;

import app.settings.RoutePreferencesFragment;

import app.chatbot.MapUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.activity.result.contract.ActivityResultContracts;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import androidx.activity.result.ActivityResultLauncher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import androidx.fragment.app.FragmentTransaction;

public class ViaActivity extends BaseActivity implements View.OnClickListener, Marker2 {
    /**
     * Key of the bundle read in onPostCreate; the other EXTRA_ keys name entries inside that
     * bundle, and the start, list and destination keys also name the extras of the result intent.
     */
    static final String EXTRA_VIA_BUNDLE
            = "com.albetia.smarttruckroute4.viaactivity.extra_via_bundle";
    static final String EXTRA_VIA_START
            = "com.albetia.smarttruckroute4.viaactivity.extra_via_start";
    private static final String EXTRA_VIA_LIST
            = "com.albetia.smarttruckroute4.viaactivity.extra_via_list";
    static final String EXTRA_VIA_DESTINATION
            = "com.albetia.smarttruckroute4.viaactivity.extra_via_destination";
    static final String EXTRA_VIA_ITINERARY_LABEL
            = "com.albetia.smarttruckroute4.viaactivity.extra_via_itinerary_label";

    public static final int defaultIndex = 0;
    public ViaFragment viaFragment;

    public Button optimizeButton;

    /**
     * Launched from the add button to open SearchActivity; its result is passed to the
     * CallbackDispatcher.
     */
    public final ActivityResultLauncher searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CallbackDispatcher(this, 9));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_via);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses a fragment the manager already holds, for example after recreation, and adds a
        // new one only when none is found.
        viaFragment = (ViaFragment) fragmentManager.findFragmentById(R.id.fragmentContainer);
        if (viaFragment == null) {
            viaFragment = new ViaFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragmentContainer, viaFragment, null);
            fragmentTransaction.commit();
        }

        Button addViaButton = findViewById(R.id.addViaButton);
        addViaButton.setOnClickListener(this);
        optimizeButton = findViewById(R.id.optimizeButton);
        optimizeButton.setOnClickListener(this);
        Button resetViaButton = findViewById(R.id.resetViaButton);
        resetViaButton.setOnClickListener(this);

        int colorAccent = ContextCompat.getColor(this, R.color.colorAccent);
        Drawable drawable = null;
        // Pick the icon of the selected route type for the button label.
        switch (RoutePreferencesFragment.getRouteType(this)) {
            case 1:
            case 2:
            case 21:
                drawable = MapUtils.getTintedDrawable(this, 2131231388,
                        colorAccent, PorterDuff.Mode.SRC_IN);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 24:
                drawable = MapUtils.getTintedDrawable(this, 2131231418,
                        colorAccent, PorterDuff.Mode.SRC_IN);
                break;
            case 13:
            case 14:
            case 22:
                drawable = MapUtils.getTintedDrawable(this, 2131231389,
                        colorAccent, PorterDuff.Mode.SRC_IN);
                break;
            case 16:
            case 17:
            case 18:
            case 23:
                drawable = MapUtils.getTintedDrawable(this, 2131231387,
                        colorAccent, PorterDuff.Mode.SRC_IN);
                break;
            default:
                break;
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            String label = getString(R.string.button_optimize_with_via_and_driving_images)
                    .toUpperCase();
            // The placeholder in the upper-cased label is replaced by the icon; "#@#" has 3
            // characters, so a placeholder at index 8 spans 8 to 11.
            String placeholder = "#@#";
            int placeholderStart = TextUtils.indexOf(label, placeholder);
            int placeholderEnd = placeholderStart + placeholder.length();
            SpannableString toastMsgText = new SpannableString(label);
            toastMsgText.setSpan(imageSpan,
                    placeholderStart, placeholderEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            resetViaButton.setText(toastMsgText);
        }
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        // Builds the list in order: start first, then the via points, then the destination.
        if (intent.hasExtra(EXTRA_VIA_BUNDLE)) {
            Bundle bundle = intent.getBundleExtra(EXTRA_VIA_BUNDLE);
            if (bundle != null) {
                ArrayList<GeoPlace> geoStops = MapUtils.getParcelableListFromBundle(bundle,
                        EXTRA_VIA_LIST, GeoPlace.class);
                if (geoStops == null) {
                    geoStops = new ArrayList<>(2);
                }
                GeoPlace startPos = (GeoPlace) MapUtils.getParcelableFromBundle(bundle,
                        EXTRA_VIA_START, GeoPlace.class);
                // Without an explicit start, the last known location becomes a start marked with
                // the your-location keyword, which finishWithResult and hasUnsavedChanges both
                // recognise. If no location is known, no start is added.
                if (startPos == null) {
                    Location loc = Application.getLastLocation();
                    if (loc != null) {
                        GeoPlace.Builder builder = new GeoPlace.Builder(loc);
                        builder.name = "Your location";
                        builder.keyword = "!@YOUR_LOCATION@!";
                        geoStops.add(0, builder.build());
                    }
                } else {
                    geoStops.add(0, startPos);
                }

                String itineraryLabel = bundle.containsKey(EXTRA_VIA_ITINERARY_LABEL)
                        ? bundle.getString(EXTRA_VIA_ITINERARY_LABEL) : null;

                GeoPlace endPos = (GeoPlace) MapUtils.getParcelableFromBundle(bundle,
                        EXTRA_VIA_DESTINATION, GeoPlace.class);
                // The list and the itinerary label reach the fragment only when a destination is
                // present; otherwise the bundle's stops are not applied.
                if (endPos != null) {
                    geoStops.add(endPos);
                    if (itineraryLabel != null) {
                        viaFragment.itineraryLabel = itineraryLabel;
                        viaFragment.setItineraryTitle(itineraryLabel);
                    }
                    viaFragment.adapter.setItems(geoStops);
                }
            }
        }
        // Removed so that later reads of this intent no longer find the bundle.
        intent.removeExtra(EXTRA_VIA_BUNDLE);

        // The preference defaults to true and showFirstTimeHint sets it to false, so the hint
        // opens by itself only until it has been shown once.
        if (MapUtils.getPreferences(this).getBoolean("MANAGE_VIA_FIRST_TIME", true)) {
            showFirstTimeHint();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_activity_via, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            dispatchBack();
        } else if (itemId == R.id.menu_itinerary_label) {
            // Any label dialog still pending on the fragment is cancelled before a new one
            // replaces it in fragment.pendingTask.
            ViaFragment fragment = this.viaFragment;
            DoubleInputDialog labelDialog = fragment.pendingTask;
            if (labelDialog != null) {
                labelDialog.cancel();
            }
            FragmentActivity fragmentActivity = fragment.getActivity();
            // Nothing is shown if the fragment's activity is gone.
            if (!MapUtils.isActivityGone(fragmentActivity)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragmentActivity);
                builder.setTitle(2131952335);
                builder.setPositiveButton(R.string.button_text_set_route, null);
                builder.setNegativeButton(android.R.string.cancel, null);
                AlertDialog dialog = builder.create();
                (fragment.pendingTask = new DoubleInputDialog(dialog))
                        .setOnShowListener(new ViaDialogShowListener(fragment, 1));
                // Only the first input is used, pre-filled with the current itinerary label when
                // there is one; the second input is hidden.
                fragment.pendingTask.firstInput.setHint(2131952337);
                fragment.pendingTask.firstInput.setInputType(1);
                fragment.pendingTask.firstInput.setText(null);
                String label = fragment.itineraryLabel;
                if (label != null) {
                    fragment.pendingTask.firstInput.append(label);
                }
                fragment.pendingTask.secondInput.setVisibility(View.GONE);
                fragment.pendingTask.disableCancelOnTouchOutside();
                fragment.pendingTask.builder.getWindow().setSoftInputMode(3);
                fragment.pendingTask.show();
            }
        } else if (itemId == R.id.menu_more_info) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(R.string.alert_message_save_route_to_itineraries);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok,
                    new ViaDialogClickListener(this, 2));
            MapUtils.showDialog(builder.create());
        } else if (itemId == R.id.menu_show_hint) {
            showFirstTimeHint();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void handleBack() {
        // With unsaved changes, the user chooses between creating the route, cancelling to stay,
        // or discarding; back proceeds directly only when nothing differs from the current route.
        if (hasUnsavedChanges()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage("Do you want to save the changes by creating the route?");
            builder.setPositiveButton(R.string.button_text_set_route,
                    new ViaDialogClickListener(this, 0));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setNeutralButton("Discard changes",
                    new ViaDialogClickListener(this, 1));
            AlertDialog alertDialog = builder.create();
            MapUtils.showDialog(alertDialog);
        } else {
            super.handleBack();
        }
    }

    /**
     * Runs the base back handling and so skips the unsaved-changes prompt in handleBack; the
     * private helper is needed because super can only be called from within the instance itself.
     */
    public static void discardChanges(ViaActivity activity) {
        activity.superHandleBack();
    }

    private void superHandleBack() {
        super.handleBack();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.addViaButton) {
            ViaFragment fragment = this.viaFragment;
            if (fragment != null) {
                // The first item does not count toward the limit: 21 items give 20 and open
                // search, while 22 items give 21 and show the limit message. An empty list gives 0
                // through Math.max.
                int size = Math.max(fragment.adapter.items.size() - 1, 0);
                if (size < 21) {
                    Intent intent = new Intent(this, SearchActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_YOUR_LOCATION", true);
                    searchLauncher.launch(intent);
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setMessage("The maximum number of Via points has been reached.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    MapUtils.showDialog(builder.create());
                }
            }
        } else if (viewId == R.id.optimizeButton) {
            // dirty is set below once the list has been sent, so while it stays set further clicks
            // send nothing and only keep the button disabled.
            if (!viaFragment.dirty) {
                FragmentActivity fragmentActivity = viaFragment.getActivity();
                // If the fragment's activity is gone, the button is restored and nothing is sent.
                if (MapUtils.isActivityGone(fragmentActivity)) {
                    optimizeButton.setEnabled(true);
                    optimizeButton.setText(R.string.button_optimize_via);
                    return;
                }
                int count = viaFragment.adapter.items.size();
                // A list of 0 to 3 stops, for example a start, one via point and a destination, is
                // not sent; a message is shown and the button is restored.
                if (count == 0 || count == 1 || count == 2 || count == 3) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragmentActivity);
                    builder.setMessage(R.string.alert_message_optimize_visit_order);
                    builder.setPositiveButton(android.R.string.ok, null);
                    MapUtils.showDialog(builder.create());
                    optimizeButton.setEnabled(true);
                    optimizeButton.setText(R.string.button_optimize_via);
                    return;
                }
                viaFragment.dirty = true;
                // The service receives a new list holding every item, start and destination
                // included, under the optimize action.
                ArrayList<GeoPlace> geoStops = new ArrayList<>(viaFragment.adapter.items);
                Context applicationContext = fragmentActivity.getApplicationContext();
                JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647,
                        new Intent(applicationContext, GeoPlacesJobIntentService.class)
                                .setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.optimize_via")
                                .putParcelableArrayListExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplaces",
                                        geoStops));
            }
            // Reached both after sending and when dirty was already set.
            optimizeButton.setEnabled(false);
            optimizeButton.setText(R.string.button_optimizing_via);
        } else if (viewId == R.id.resetViaButton) {
            finishWithResult();
        }
    }

    public final void finishWithResult() {
        // Without unsaved changes, the activity finishes with RESULT_CANCELED and no data.
        if (hasUnsavedChanges()) {
            ViaFragment fragment = this.viaFragment;
            Intent intent = new Intent();
            Location location = Application.getLastLocation();
            int size = fragment.adapter.items.size();
            // With at least two items, the first is the start and the last is the destination. For
            // example, [your location, A, B, end] gives no start extra, the destination end, and
            // the via list [A, B].
            if (size > 1) {
                GeoPlace startPos = (GeoPlace) fragment.adapter.items.get(0);
                // The current location as start is left out of the result.
                if (!"!@YOUR_LOCATION@!".equals(startPos.keyword)) {
                    // A start carrying the previous-start keyword is kept with its name cleared,
                    // while its keyword stays.
                    if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(startPos.keyword)) {
                        GeoPlace.Builder builder = new GeoPlace.Builder(startPos);
                        builder.name = null;
                        startPos = builder.build();
                    }
                    intent.putExtra(EXTRA_VIA_START, startPos);
                }
                GeoPlace endPos = (GeoPlace) fragment.adapter.items.get(size - 1);
                // A your-location destination becomes the last known location, or, if none is
                // known, the same place with name and keyword cleared; a previous-start
                // destination always loses both.
                if ("!@YOUR_LOCATION@!".equals(endPos.keyword)) {
                    if (location == null) {
                        GeoPlace.Builder builder = new GeoPlace.Builder(endPos);
                        builder.name = null;
                        builder.keyword = null;
                        endPos = builder.build();
                    } else {
                        endPos = new GeoPlace.Builder(location).build();
                    }
                } else if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(endPos.keyword)) {
                    GeoPlace.Builder builder = new GeoPlace.Builder(endPos);
                    builder.name = null;
                    builder.keyword = null;
                    endPos = builder.build();
                }
                intent.putExtra(EXTRA_VIA_DESTINATION, endPos);
            }
            // Only the items strictly between start and destination become via points, with the
            // same placeholder handling as the destination.
            if (size > 2) {
                ArrayList<GeoPlace> stops = new ArrayList<>(size - 2);
                for (GeoPlace place : (List<GeoPlace>) fragment.adapter.items.subList(1, size - 1)) {
                    if ("!@YOUR_LOCATION@!".equals(place.keyword)) {
                        if (location == null) {
                            GeoPlace.Builder builder = new GeoPlace.Builder(place);
                            builder.name = null;
                            builder.keyword = null;
                            stops.add(builder.build());
                            continue;
                        }
                        stops.add(new GeoPlace.Builder(location).build());
                        continue;
                    }
                    if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(place.keyword)) {
                        GeoPlace.Builder builder = new GeoPlace.Builder(place);
                        builder.name = null;
                        builder.keyword = null;
                        stops.add(builder.build());
                        continue;
                    }
                    stops.add(place);
                }
                intent.putParcelableArrayListExtra(EXTRA_VIA_LIST, stops);
            }
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, null);
        }
        finish();
    }

    public final boolean hasUnsavedChanges() {
        // Compares the fragment's result intent with the route RouteManager holds, returning true
        // at the first difference found.
        Intent intent = viaFragment.createResultIntent();
        GeoPlace endPos = (GeoPlace) MapUtils.getParcelableExtraCompat(intent,
                EXTRA_VIA_DESTINATION, GeoPlace.class);
        // Without both a destination and a start, nothing counts as unsaved.
        if (endPos == null) {
            return false;
        }

        GeoPlace startPos = (GeoPlace) MapUtils.getParcelableExtraCompat(intent,
                EXTRA_VIA_START, GeoPlace.class);
        if (startPos == null) {
            return false;
        }

        Route r = RouteManager.getInstance2().getRoute();
        // With no current route, any list that has both a start and a destination counts as a
        // change.
        if (r == null) {
            return true;
        }

        if (!r.endPosition.equals(endPos)) {
            return true;
        }

        // When the route keeps a fixed start, the two starts must be equal. Otherwise a start
        // counts as unchanged only when it carries one of the two location keywords.
        if (r.preserveStart) {
            if (!r.startPosition.equals(startPos)) {
                return true;
            }
        } else {
            if (!"!@YOUR_LOCATION@!".equals(startPos.keyword)
                    && !"!@YOUR_PREVIOUS_START_LOCATION@!".equals(startPos.keyword)) {
                return true;
            }
        }

        ArrayList<GeoPlace> stops = MapUtils.getParcelableArrayListExtraCompat(intent, EXTRA_VIA_LIST, GeoPlace.class);
        boolean hasStops = stops != null && !stops.isEmpty();
        boolean routeHasVia = r.hasVia();
        // A via list on one side only is a change; past this check and the next return, stops is
        // non-null because the route has via points.
        if (routeHasVia != hasStops) {
            return true;
        }

        if (!routeHasVia) {
            return false;
        }

        List<GeoPlace> viaPlaces = Collections.unmodifiableList(r.viaPlaces);
        int viaSize = viaPlaces.size();
        if (viaSize != stops.size()) {
            return true;
        }

        // Via points are compared in order, so the same places in a different order count as
        // changed.
        for (int i = 0; i < viaSize; i++) {
            if (!viaPlaces.get(i).equals(stops.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the first-time flag to false each time the hint is shown, including when it is opened
     * from the menu.
     */
    public final void showFirstTimeHint() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.alert_info_manage_via_points_instructions);
        builder.setPositiveButton(android.R.string.ok, null);
        MapUtils.showDialog(builder.create());
        MapUtils.getPreferences(this).edit()
                .putBoolean("MANAGE_VIA_FIRST_TIME", false).apply();
    }
}
