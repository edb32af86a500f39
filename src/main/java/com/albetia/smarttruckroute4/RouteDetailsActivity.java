/*
 * Runs the route details screen. On creation it reads a RouteSegment from the launching intent,
 * hands it to the details and summary fragments, and refreshes whichever step list is showing. The
 * menu handler flips the list, starts the export flow in the fragment, or opens the POI and
 * elevation screens through one shared launcher that forwards the same segment. It can also build
 * a plain-text share of the route held by RouteManager. That text has a header, a start line, one
 * block per placemark and a link that carries the route settings as query parameters. navInfo is
 * the state these paths share, and it may be null.
 */
package com.albetia.smarttruckroute4;

import app.layout.LayoutListener;

import app.billing.BaseActivity;

import app.route.RouteManager;
import app.route.RouteSegment;
import app.route.Placemark;

import app.storage.CallbackDispatcher;

import app.ui.ScrollToStepRunnable;
import app.ui.ResultMarker;

import app.settings.SettingsPrefs;

import app.chatbot.MapUtils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.activity.result.contract.ActivityResultContracts;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;

import androidx.activity.result.ActivityResultLauncher;

import androidx.appcompat.app.ActionBar;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Must implement ResultMarker because RouteDetailsFragment.onAttach casts its host context to that
 * type and throws ClassCastException otherwise.
 */
public class RouteDetailsActivity extends BaseActivity implements ResultMarker {

    /**
     * Result set when the user leaves through the home button; it equals RESULT_CANCELED.
     */
    public static final int defaultResult = RESULT_CANCELED;
    public RouteDetailsFragment detailsFragment;
    /**
     * Segment read from EXTRA_NAV_INFO in onCreate. It stays null when the extra is absent or
     * cannot be read. It is forwarded to child screens and feeds the arrival time in the shared
     * text.
     */
    public RouteSegment navInfo;

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED. Results of both child screens launched from the
     * menu go to the CallbackDispatcher.
     */
    public final ActivityResultLauncher activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new CallbackDispatcher(this, 6));

    public RouteDetailsActivity() { super(); }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar and the fragments it declares can be looked up
        // below.
        setContentView(R.layout.route_details_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragments come from the layout, so they exist once setContentView returns; the
        // instanceof checks also reject null.
        Fragment fragment = fragmentManager.findFragmentById(R.id.details_fragment);
        if (fragment instanceof RouteDetailsFragment) {
            detailsFragment = (RouteDetailsFragment) fragment;
        }
        Fragment summaryFragment = fragmentManager.findFragmentById(R.id.summary_fragment);

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_NAV_INFO)) {
            navInfo = (RouteSegment) MapUtils.getParcelableExtraCompat(intent, EXTRA_NAV_INFO, RouteSegment.class);
            if (navInfo != null) {
                if (detailsFragment != null) {
                    detailsFragment.navInfo = navInfo;
                    boolean showingAlternate = detailsFragment.showingAlternate;
                    // In the normal list, notifying the adapter redraws rows against the new
                    // segment. The scroll is posted 200 ms later on the main looper, so it runs
                    // after onCreate has returned rather than inside it.
                    if (!showingAlternate && detailsFragment.adapter != null) {
                        detailsFragment.adapter.notifyDataSetChanged();
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new ScrollToStepRunnable(detailsFragment, 0), 200L
                        );
                    }
                    else if (showingAlternate && detailsFragment.alternateAdapter != null) {
                        // toggling back re-creates the alternate adapter with the new info
                        detailsFragment.showingAlternate = false;
                        // After this call showingAlternate is true again and the alternate adapter
                        // has been rebuilt and attached.
                        detailsFragment.toggleAdapter();
                    }
                }
                // The summary fragment gets the same segment as its estimate and only redraws
                // while its activity is still alive.
                if (summaryFragment instanceof RouteSummaryFragment) {
                    RouteSummaryFragment routeSummary = (RouteSummaryFragment) summaryFragment;
                    routeSummary.estimate = navInfo;
                    FragmentActivity activity = routeSummary.getActivity();
                    if (!MapUtils.isActivityGone(activity)) {
                        routeSummary.updateSummary(activity);
                    }
                }
            }
        }
        final View contentView = findViewById(R.id.route_details_content);
        if (contentView != null) {
            // The listener is attached to the global layout pass of the content view, so it fires
            // on later layout passes as well as the first.
            contentView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new LayoutListener(contentView, 5));
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.route_details_menu, menu);
        // The export item is forced visible whatever the menu resource sets for it.
        MenuItem item = menu.findItem(R.id.item_export_list);
        item.setVisible(true);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home finishes with the default result instead of leaving it unset.
            setResult(defaultResult);
            finish();
        } else if (id == R.id.item_toggle_view) {
            // Switches between the normal and alternate step lists; see
            // RouteDetailsFragment.toggleAdapter.
            detailsFragment.toggleAdapter();
        } else if (id == R.id.item_export_list) {
            // Export goes through the fragment, which checks login and preference state before
            // acting.
            detailsFragment.showConfirmDialog();
        } else if (id == R.id.item_toll_places) {
            // The segment is attached only when present, so the POI screen can be opened without
            // one.
            Intent i = new Intent(RouteDetailsActivity.this, POIsAlongTheRouteActivity.class);
            if (navInfo != null) {
                i.putExtra(EXTRA_NAV_INFO, navInfo);
            }
            activityLauncher.launch(i);
        } else if (id == R.id.item_elevations) {
            Intent i = new Intent(RouteDetailsActivity.this, ElevationsActivity.class);
            if (navInfo != null) {
                i.putExtra(EXTRA_NAV_INFO, navInfo);
            }
            activityLauncher.launch(i);
        } else if (id == R.id.item_import_share) {
            // Only ActivityNotFoundException from the chooser launch is caught, and it is reported
            // as a toast. Any other exception thrown while building the text propagates.
            try {
                RouteManager routeMgr = RouteManager.getInstance2();

                Route route = routeMgr.getRoute();
                // With no current route nothing is shared, but the item still counts as handled.
                if (route != null ) {

                    List<GeoPlace> avoidances = route.avoidPlaces;
                    boolean isAvoidBC = route.avoidBorderCrossings;
                    boolean isAvoidWS = route.avoidWeighStations;
                    boolean isAvoidTunnels = route.avoidTunnels;
                    boolean isAvoidTolls = route.avoidTolls;
                    boolean isMinimizeTolls = route.minimizeTolls;
                    int routeType = route.type;
                    // The destination is used both for the text heading and for the daddr link
                    // parameter, which is built from orgName.
                    GeoPlace place = route.endPosition;
                    String orgName = place.getName(true);
                    boolean isUseMetric = SettingsPrefs.isUseMetric(this);

                    // Sized at 128K characters so a long list of steps does not force repeated
                    // buffer growth.
                    StringBuilder stringBldr = new StringBuilder(128 * 1024);
                    stringBldr.append(getString(R.string.share_subject_route_calc));
                    stringBldr.append("\n");
                    stringBldr.append(getString(R.string.app_name_full));
                    stringBldr.append("\n");
                    stringBldr.append("\n");

                    stringBldr.append("\n");
                    stringBldr.append(getString(R.string.route_destination, place.getName(true)));
                    stringBldr.append("\n");

                    List<Placemark> routePlaces = routeMgr.getPlaces();

                    // The first placemark supplies the total time and distance to the destination
                    // that the start line reports.
                    Placemark startPlace = routePlaces.get(0);
                    if (startPlace != null) {
                        String rtTypeStr = null;

                        // Maps the route type code to a label. A code not listed here, for example
                        // 3, leaves rtTypeStr null, and the whole start line is skipped.
                        switch (routeType) {
                            case 1:
                                rtTypeStr = getString(R.string.route_type_car_fast);
                                break;
                            case 2:
                                rtTypeStr = getString(R.string.route_type_car_short);
                                break;
                            case 7:
                                rtTypeStr = getString(R.string.route_type_truck_large);
                                break;
                            case 8:
                                rtTypeStr = getString(R.string.route_type_truck_medium);
                                break;
                            case 9:
                                rtTypeStr = getString(R.string.route_type_truck_heavy);
                                break;
                            case 10:
                                rtTypeStr = getString(R.string.route_type_truck_small);
                                break;
                            case 13:
                                rtTypeStr = getString(R.string.route_type_rv_large);
                                break;
                            case 14:
                                rtTypeStr = getString(R.string.route_type_rv_small);
                                break;
                            case 16:
                                rtTypeStr = getString(R.string.route_type_bus_medium);
                                break;
                            case 17:
                                rtTypeStr = getString(R.string.route_type_bus_small);
                                break;
                            case 18:
                                rtTypeStr = getString(R.string.route_type_bus_large);
                                break;
                            case 21:
                                rtTypeStr = getString(R.string.route_type_car);
                                break;
                            case 22:
                                rtTypeStr = getString(R.string.route_type_rv);
                                break;
                            case 23:
                                rtTypeStr = getString(R.string.route_type_bus);
                                break;
                            case 24:
                                rtTypeStr = getString(R.string.route_type_truck);
                                break;
                        }
                        if (rtTypeStr != null) {
                            String timeStr = MapUtils.formatDurationMinutes(this, startPlace.timeToDest, false).toString();
                            String distStr = MapUtils.formatDistance(this, startPlace.distToDest, isUseMetric, false, false).toString();
                            String arrivalStr;
                            // Arrival comes from the segment's distToDest and the route's last
                            // place; without a segment the literal "???" is shown.
                            if (navInfo != null) {
                                arrivalStr = RouteSummaryFragment.formatArrivalTime(this, navInfo.distToDest, routeMgr.getLastPlace()).toString();
                            } else {
                                arrivalStr = "???";
                            }
                            ArrayList<String> optionParams = new ArrayList<>();
                            // A toll phrase appears only when minimizeTolls is set, and it reads
                            // "tolls avoided" if avoidTolls is also set. The other three options
                            // are independent. With tunnels and weigh stations set, the joined
                            // text is "tunnels avoided, weigh stations avoided".
                            if (isMinimizeTolls) {
                                optionParams.add(isAvoidTolls ? "tolls avoided" : "tolls minimized");
                            }
                            if (isAvoidTunnels) {
                                optionParams.add("tunnels avoided");
                            }
                            if (isAvoidWS) {
                                optionParams.add("weigh stations avoided");
                            }
                            if (isAvoidBC) {
                                optionParams.add("border crossings avoided");
                            }
                            // No options selects the four-argument string. Otherwise the options
                            // string takes the joined list as its second argument.
                            if (optionParams.isEmpty()) {
                                stringBldr.append(getString(R.string.route_start_desc, rtTypeStr, timeStr, distStr, arrivalStr));
                            } else {
                                StringBuilder optionBldr = new StringBuilder();

                                for (String option : optionParams) {
                                    // A separator is written before every entry except the first,
                                    // so the result has no leading or trailing comma.
                                    if (optionBldr.length() > 0) {
                                        optionBldr.append(", ");
                                    }
                                    optionBldr.append(option);
                                }
                                stringBldr.append(getString(R.string.route_start_options_desc, rtTypeStr, optionBldr.toString(), timeStr, distStr, arrivalStr));
                            }
                            stringBldr.append("\n");
                        }
                    }
                    stringBldr.append("\n");

                    Placemark lastPlace = null;
                    boolean isAlternateRoadNames = SettingsPrefs.isAlternateRoadNames(this);
                    // A move line goes before every placemark except the first. It is built from
                    // the previous placemark's distToNext and timeToNext.
                    for (Placemark placemark : routePlaces) {
                        if (lastPlace != null) {
                            String distToNextStr = MapUtils.formatDistance(this, lastPlace.distToNext, isUseMetric, true, false).toString();
                            String timeToNextStr = MapUtils.formatDurationMinutes(this, lastPlace.timeToNext, false).toString();
                            stringBldr.append(getString(R.string.action_move, distToNextStr, timeToNextStr));
                            stringBldr.append("\n");
                            stringBldr.append("\n");
                        }
                        // Lanes are counted inclusively. With start 2, end 3 and total 4 that
                        // gives 2 lanes; start is not 1 and end is not the total, so the left-lane
                        // plural is used. Start 1 always picks the HOV plural, and end equal to
                        // the total picks right.
                        if (placemark.laneInfoTotal > 0) {
                            int numlanes = 1 + placemark.laneInfoEnd - placemark.laneInfoStart;
                            stringBldr.append(placemark.laneInfoStart == 1 ?
                                    getResources().getQuantityString(R.plurals.lane_type_hov, numlanes, numlanes) :
                                    placemark.laneInfoEnd == placemark.laneInfoTotal ?
                                            getResources().getQuantityString(R.plurals.lane_type_right, numlanes, numlanes) :
                                            getResources().getQuantityString(R.plurals.lane_type_left, numlanes, numlanes));
                            stringBldr.append("\n");
                        }
                        // Road-name and highway-shield preferences are read each time, so each
                        // step's text follows the current settings.
                        CharSequence instStrBld = MapUtils.buildInstructionText(this, placemark, isAlternateRoadNames, SettingsPrefs.isShowBigHighwayShields(this));
                        stringBldr.append(instStrBld.toString());
                        stringBldr.append("\n");
                        // Remembering this placemark lets the next iteration write the move line
                        // from its distToNext and timeToNext.
                        lastPlace = placemark;
                    }
                    stringBldr.append("\n");
                    stringBldr.append(getString(R.string.app_name_full));
                    stringBldr.append("\n").append("\n");

                    // link carrying vehicle class, destination, options, vias and avoided places
                    Uri.Builder urlBld = new Uri.Builder();
                    urlBld.scheme("https");
                    urlBld.authority("tripshare.example");
                    urlBld.path("via");

                    // The link path is chosen from the same type codes as the label. Truck, RV and
                    // bus codes are grouped, and every other code, including 1, 2 and 21, becomes
                    // car.
                    switch (routeType) {
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 24:
                            urlBld.appendPath("truck");
                            break;
                        case 13:
                        case 14:
                        case 22:
                            urlBld.appendPath("rv");
                            break;
                        case 16:
                        case 17:
                        case 18:
                        case 23:
                            urlBld.appendPath("bus");
                            break;
                        default:
                            urlBld.appendPath("car");
                            break;
                    }
                    // Each place parameter is written as name@latLon, using the string form of the
                    // latLon field.
                    urlBld.appendQueryParameter("daddr", orgName + "@" + place.latLon);
                    // Each option parameter is added with value 1 only when its flag is set, and
                    // is absent otherwise.
                    if (isMinimizeTolls) {
                        urlBld.appendQueryParameter("minimizeTolls", "1");
                    }
                    if (isAvoidTolls) {
                        urlBld.appendQueryParameter("avoidTolls", "1");
                    }
                    if (isAvoidTunnels) {
                        urlBld.appendQueryParameter("avoidTunnels", "1");
                    }
                    if (isAvoidWS) {
                        urlBld.appendQueryParameter("avoidWeighStations", "1");
                    }
                    if (isAvoidBC) {
                        urlBld.appendQueryParameter("avoidBorderCrossings", "1");
                    }

                    // Uri.Builder appends repeated keys, so each via place adds its own vaddr
                    // parameter in list order.
                    if (route.hasVia()) {
                        for (Object viaObj : Collections.unmodifiableList(route.viaPlaces)) {
                            GeoPlace via = (GeoPlace) viaObj;
                            String viaName = via.getName(true);
                            urlBld.appendQueryParameter("vaddr", viaName + "@" + via.latLon);
                        }
                    }
                    // Each avoided place likewise adds its own xaddr parameter.
                    if (!avoidances.isEmpty()) {
                        for (Object avoidObj : Collections.unmodifiableList(avoidances)) {
                            GeoPlace avoidance = (GeoPlace) avoidObj;
                            String avoidName = avoidance.getName(true);
                            urlBld.appendQueryParameter("xaddr", avoidName + "@" + avoidance.latLon);
                        }
                    }

                    // The link follows a fixed marker line and comes before the app name and legal
                    // notice that close the text.
                    stringBldr.append("This is SmartTruckDispatch Format").append("\n").append(urlBld.build().toString()).append("\n");
                    stringBldr.append("\n");
                    stringBldr.append(getString(R.string.app_name_full));
                    stringBldr.append("\n");
                    stringBldr.append("\n");
                    stringBldr.append(getString(R.string.caption_legal_notice));
                    stringBldr.append("\n");
                    stringBldr.append(getString(R.string.legal_notice));
                    stringBldr.append("\n");

                    // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the
                    // receiving app.
                    Intent shareIntent = new Intent().setAction(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject_route_calc))
                            .putExtra(Intent.EXTRA_TEXT, stringBldr.toString())
                            .setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.chooser_export_route_title)));
                }
            } catch (final ActivityNotFoundException ex) {
                Toast.makeText(RouteDetailsActivity.this, R.string.err_no_share_app, Toast.LENGTH_LONG).show();
            }
        } else {
            // Unhandled ids go to the superclass; every branch above returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The same key is used to read the segment here and to pass it to the POI and elevation
     * screens.
     */
    public static final String EXTRA_NAV_INFO = "com.albetia.smarttruckroute4.RouteDetailsActivity.extra_nav_info";
}
