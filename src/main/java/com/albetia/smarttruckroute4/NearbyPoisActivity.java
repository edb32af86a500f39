/*
 * Lists points of interest of one category, optionally limited to one chain, within a chosen
 * distance of a search location, and hands a picked place back to the caller as an activity
 * result. onCreate reads the category, chain and map center from the intent, sets up the list
 * fragment and the place and distance buttons, and registers a local receiver for geocoder
 * broadcasts; onPostCreate then starts the first search. Each search sets searchLocation and
 * searchMode, passes the place and the radius in meters to the list fragment, and starts a
 * geocoder request while both buttons are disabled and the progress bar shows. The distance and
 * the mode survive recreation through the saved state.
 */
package com.albetia.smarttruckroute4;

import app.receivers.DelegatingReceiver;

import app.billing.BaseActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.ClickDispatcher;
import app.ui.CursorListFragment;
import app.ui.DialogClickHandler2;
import app.ui.EmptyMarker;
import app.ui.NearbyPoisFragment;
import app.ui.SearchDialogClickListener;

import app.settings.SettingsPrefs;

import app.chatbot.MapUtils;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NearbyPoisActivity extends BaseActivity implements View.OnClickListener, EmptyMarker {
    public static final int NO_VALUE = 0;

    /**
     * A category code from the intent. It picks the title and the default distance in onCreate,
     * and it decides whether the price-update menu item shows.
     */
    public int poiCategory;
    /**
     * Null means no chain filter; an intent value of -1 is also mapped to null.
     */
    public Integer chainId;
    /**
     * The map center supplied by the caller. When it is null, searches use the device's last
     * location instead.
     */
    public LatLng mapCenter;
    /**
     * The point of the latest search, passed to the list fragment; the distance picker opens only
     * after this has been set.
     */
    public LatLng searchLocation;
    public CursorListFragment poiFragment;
    public TextView placeSearchButton;
    public TextView distanceButton;

    public ProgressBar progressBar;

    /**
     * Set to 209 by searchAtMapCenter and to 210 by searchAtCurrentLocation; 211 marks a search by
     * the place text on placeSearchButton. It is saved across recreation and picks the search that
     * onPostCreate repeats.
     */
    public long searchMode;
    /**
     * The radius in the user's unit, kilometers or miles, not meters; toMeters converts it before
     * it reaches the fragment.
     */
    public int distance;
    public boolean metric;

    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);

    /**
     * Converts a whole-number radius to meters. For example, 5 with metric gives 5 × 1000 = 5000,
     * and 5 in miles gives 5 × 1609.34 = 8046.7, the number of meters in a statute mile. The
     * product is computed as a double and narrowed to a float.
     */
    public static float toMeters(int distance, boolean metric) {
        if(metric) {
            return Double.valueOf((distance * 1000d)).floatValue();
        } else {
            return Double.valueOf((distance * 1609.34d)).floatValue();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // When the activity is going away, the list fragment is removed and the field cleared, so
        // later searches skip calling onPlaceSelected on it.
        if(MapUtils.isActivityGone(this) && poiFragment!=null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(poiFragment);
            ft.commit();
            poiFragment = null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the local broadcast manager would
        // keep holding the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(geocoderReceiver);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.poi_list_menu, menu);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem fillUpsMenuItem = menu.findItem(R.id.option_menu_item_price_update);
        // The price-update item is visible only for category 9522 and hidden for every other
        // category.
        fillUpsMenuItem.setVisible(poiCategory == 9522);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            dispatchBack();
            return true;
        } else if (id == R.id.option_menu_item_mylocation) {
            showLocationChoice();
            return true;
        } else if (id == R.id.option_menu_item_price_update) {
            // Shows a help dialog for price updates; its OK button only closes it.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.about_menu_title_fillups);
            // show the help layout as the dialog content
            builder.setView(R.layout.help_price_update);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // index into the search distances used when no distance was saved
        int swdOffset = 3;
        // Without the category extra, poiCategory stays 0, no title is set, the default distance
        // index stays 3 and the chain extra is never read.
        if(intent.hasExtra("com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY")) {
            poiCategory = intent.getIntExtra("com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", -1);
            // Each listed category sets its own title. 5540 and 10000001 lower the default
            // distance index to 1 and 7897 lowers it to 2; every other case keeps index 3.
            switch(poiCategory) {
                case 5540: {
                    setTitle(2131952033);
                    swdOffset = 1; break;
                }
                case 7897: {
                    setTitle(2131952037);
                    swdOffset = 2; break;
                }
                case 9522: {
                    setTitle(2131952049); break;
                }
                case 9710: {
                    setTitle(2131952053); break;
                }
                case 9719: {
                    setTitle(2131952045); break;
                }
                case 9720: {
                    setTitle(2131952046); break;
                }
                case 424990: {
                    setTitle(2131952031); break;
                }
                case 721211: {
                    setTitle(2131952040); break;
                }
                case 10000001: {
                    setTitle(2131952034);
                    swdOffset = 1; break;
                }
                case 10000003: {
                    setTitle(2131952050); break;
                }
                case 10000005: {
                    setTitle(2131952042); break;
                }
                case 10000009: {
                    setTitle(2131952036); break;
                }
                case 10000010: {
                    setTitle(2131952038); break;
                }
                case 10000011: {
                    setTitle(2131952041); break;
                }
                case 10000012: {
                    setTitle(2131952035); break;
                }
                case 10000014: {
                    setTitle(2131952030); break;
                }
                case 10000017: {
                    setTitle(2131952027); break;
                }
                case 10000019: {
                    setTitle(2131952048); break;
                }
                case 10000021: {
                    setTitle(2131952044); break;
                }
                case 10000023: {
                    setTitle(2131952032); break;
                }
                case 10000025: {
                    setTitle(2131952028); break;
                }
                case 10000026: {
                    setTitle(2131952047); break;
                }
                default:
                    break;
            }
            if(intent.hasExtra("com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID")) {
                chainId = intent.getIntExtra("com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID", -1);
                // A chain extra of -1 counts as absent and leaves chainId null.
                if(chainId == -1) {
                    chainId = null;
                }
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fs = fm.findFragmentById(R.id.nearby_pois_container);
        // On a fresh start the list fragment is committed with commitNow, so it is attached before
        // the first search in onPostCreate calls onPlaceSelected on it.
        if(fs==null) {
            poiFragment = new NearbyPoisFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.nearby_pois_container, poiFragment, null);
            // commit immediately without adding to the back stack
            ft.commitNow();
        } else {
            // A restored fragment of any other type fails at once with an IllegalStateException.
            if(fs instanceof CursorListFragment) {
                poiFragment = (CursorListFragment) fs;
            } else {
                throw new IllegalStateException("Wrong fragment");
            }
        }

        // Geocoder replies arrive as local broadcasts with this action and go to geocoderReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
        LocalBroadcastManager.getInstance(NearbyPoisActivity.this).registerReceiver(geocoderReceiver, intentFilter);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        placeSearchButton = (TextView) findViewById(R.id.search_place);
        Drawable icon = MapUtils.getTintedDrawable(this, R.drawable.ic_my_location_black_24dp, null, PorterDuff.Mode.SRC_IN);
        if (icon != null) {
            placeSearchButton.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(this, icon), null, null, null);
        }
        placeSearchButton.setOnClickListener(this);

        distanceButton = (TextView) findViewById(R.id.search_distance);
        Drawable more_icon = MapUtils.getTintedDrawable(this, R.drawable.ic_straighter_black_24dp, null, PorterDuff.Mode.SRC_IN);
        if (more_icon != null) {
            distanceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, MapUtils.tintToAccent(this, more_icon), null);
        }
        distanceButton.setOnClickListener(this);

        if (intent.hasExtra("com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER")) {
            // Without this extra mapCenter stays null, and every search then starts from the
            // current location.
            mapCenter = (LatLng) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER", LatLng.class);
        }

        // A saved distance takes priority. Otherwise the entry at swdOffset in search_distances is
        // parsed as an int, so that entry must be numeric and the array must have more than
        // swdOffset entries.
        if(savedInstanceState!=null && savedInstanceState.containsKey("DISTANCE")) {
            distance = savedInstanceState.getInt("DISTANCE");
        } else {
            String[] values = getResources().getStringArray(R.array.search_distances);
            distance = Integer.parseInt(values[swdOffset]);
        }
        metric = SettingsPrefs.isUseMetric(this);
        // The label is the distance with the unit suffix that the metric setting selects; onResume
        // rebuilds it so that a unit change made elsewhere shows on return.
        distanceButton.setText(this.getString(metric ? R.string.kilometer_suffix : R.string.miles_suffix,
                this.getString(R.string.distance_infinite_suffix, distance)));
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Picks the first search. A saved mode of 210 repeats the current-location search, and 211
        // with saved text re-runs a lookup of that text. Every other case, including a first
        // start, searches at the map center when one was given and at the current location
        // otherwise.
        if(savedInstanceState!=null && savedInstanceState.containsKey("MODE")) {
            searchMode = savedInstanceState.getLong("MODE");
            if (searchMode == 210L) {
                searchAtCurrentLocation();
            } else if (searchMode == 211L) {
                if (savedInstanceState.containsKey("SEARCH")) {
                    progressBar.setVisibility(View.VISIBLE);
                    placeSearchButton.setEnabled(false);
                    distanceButton.setEnabled(false);
                    // The button text is cleared while the lookup runs; the text being searched
                    // came from this button in onSaveInstanceState.
                    placeSearchButton.setText(null);
                    searchMode = 211L;
                    String search = savedInstanceState.getString("SEARCH");
                    GeocoderJobIntentService.startGetFromLocationName(NearbyPoisActivity.this, search,
                            1, searchMode, false, false);
                } else {
                    if(mapCenter != null) {
                        searchAtMapCenter();
                    } else {
                        searchAtCurrentLocation();
                    }
                }
            } else {
                if(mapCenter != null) {
                    searchAtMapCenter();
                } else {
                    searchAtCurrentLocation();
                }
            }
        } else {
            if(mapCenter != null) {
                searchAtMapCenter();
            } else {
                searchAtCurrentLocation();
            }
        }
    }

    public final void showLocationChoice() {
        // With a map center, the user picks from the search_locations list through a
        // ClickDispatcher. Without one there is nothing to choose, so the current location is
        // searched directly.
        if(mapCenter!=null) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.search_nearby)
                    .setItems(R.array.search_locations, new ClickDispatcher(this, 8))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            searchAtCurrentLocation();
        }
    }

    /**
     * Falls back to the current location when there is no map center. Otherwise it marks the
     * screen busy, records mode 209 with the map center as searchLocation, gives the list fragment
     * the category, chain, location and radius in meters, and starts a geocoder request for those
     * coordinates.
     */
    public final void searchAtMapCenter() {
        if(mapCenter==null) {
            searchAtCurrentLocation();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            placeSearchButton.setEnabled(false);
            distanceButton.setEnabled(false);
            placeSearchButton.setText(null);
            searchMode = 209L;
            searchLocation = mapCenter;
            if (poiFragment != null) {
                poiFragment.onPlaceSelected(poiCategory, chainId, searchLocation, toMeters(distance,metric));
            }
            GeocoderJobIntentService.startGetFromLocation(NearbyPoisActivity.this,
                    searchLocation.latitude, searchLocation.longitude, searchMode);
        }
    }

    /**
     * Uses the application's last known location. If there is none, it tries the map center, and
     * if that is missing too it asks for a custom distance instead of searching. This method and
     * searchAtMapCenter cannot call each other in a loop: this one calls searchAtMapCenter only
     * when mapCenter is non-null, and searchAtMapCenter calls back here only when it is null.
     */
    public final void searchAtCurrentLocation() {
        Location location = Application.getLastLocation();
        if(location!=null) {
            progressBar.setVisibility(View.VISIBLE);
            placeSearchButton.setEnabled(false);
            distanceButton.setEnabled(false);
            placeSearchButton.setText(null);
            searchMode = 210L;
            searchLocation = new LatLng(location.getLatitude(),location.getLongitude());
            if(poiFragment!=null) {
                poiFragment.onPlaceSelected(poiCategory, chainId, searchLocation, toMeters(distance,metric));
            }
            GeocoderJobIntentService.startGetFromLocation(NearbyPoisActivity.this,
                    searchLocation.latitude, searchLocation.longitude, searchMode);
        } else {
            if (mapCenter == null) {
                promptCustomDistance();
            } else {
                searchAtMapCenter();
            }
        }
    }

    /**
     * OK and cancel both go to a SearchDialogClickListener that holds the same input field and
     * differs only in its last argument. The dialog cannot be dismissed by tapping outside it.
     */
    public final void promptCustomDistance() {
        final EditText input = new EditText(this);
        input.setHint(R.string.enter_distance_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.title_custom_distance)
                .setPositiveButton(android.R.string.ok, new SearchDialogClickListener(this, input, 0))
                .setNegativeButton(android.R.string.cancel, new SearchDialogClickListener(this, input, 1))
                .setView(input)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // align the input with the dialog's message padding
        View message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the left and right margins copy the message padding; the top and bottom margins
            // stay zero. Nothing is changed when no message view is found.
            layoutParams.setMargins(message.getPaddingLeft(), 0, message.getPaddingRight(), 0);
            input.setLayoutParams(layoutParams);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Stores the distance for onCreate and the mode for onPostCreate. The place text is saved
        // only in mode 211, the only mode that re-runs a search from text.
        super.onSaveInstanceState(outState);
        outState.putInt("DISTANCE", distance);
        outState.putLong("MODE", searchMode);

        if(searchMode == 211L && placeSearchButton!=null) {
            outState.putString("SEARCH", placeSearchButton.getText().toString());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.search_place) {
            showLocationChoice();
        } else if(id == R.id.search_distance) {
            // The distance picker opens only once a search has set searchLocation, which is passed
            // on to the picker's listener.
            if(searchLocation!=null) {
                String[] values = getResources().getStringArray(R.array.search_distances);
                String distanceStr = Integer.toString(this.distance);
                int indexSelected;
                // Finds the current distance among the search_distances strings by comparing its
                // decimal text, so that the dialog opens with that entry checked.
                for (indexSelected = 0; indexSelected < values.length && !distanceStr.equals(values[indexSelected]); indexSelected++) {
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(metric ? R.string.choose_distance_metric_label :
                        R.string.choose_distance_statute_label);
                DialogClickHandler2 listener = new DialogClickHandler2(7, this, searchLocation);
                // single-choice list of the search distances
                builder.setSingleChoiceItems(R.array.search_distances, indexSelected, listener);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-reads the unit setting on every resume, since the relabel below depends on it.
        metric = SettingsPrefs.isUseMetric(this);
        distanceButton.setText(this.getString(metric ? R.string.kilometer_suffix : R.string.miles_suffix,
                this.getString(R.string.distance_infinite_suffix, distance)));
    }

    /**
     * Created when the activity is constructed, so it already exists when onCreate registers it,
     * even though it is declared further down.
     */
    public final DelegatingReceiver geocoderReceiver = new DelegatingReceiver(this, 7);

    /**
     * Hands a picked place back to the caller. geoPlace and amenities go into one bundle under the
     * two result keys, while the category and a resource id go in as separate extras; the activity
     * then finishes with RESULT_OK.
     */
    public final void returnResult(GeoPlace geoPlace, PoiAmenities amenities, int poiCategory, int resId) {
        Intent intent = new Intent();
        Bundle bundle = MapUtils.createBundle(new String[] {
                "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT"}, geoPlace, amenities);
        intent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", bundle);
        intent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_POI_TYPE", poiCategory);
        intent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", resId);
        setResult(RESULT_OK, intent);
        finish();
    }
}
