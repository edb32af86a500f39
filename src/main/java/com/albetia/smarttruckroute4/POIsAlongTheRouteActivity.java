/*
 * Shows points of interest of one category near a position, listed by a fragment declared in the
 * layout, with a tappable hint above the list. onCreate picks the search position from the route
 * segment in the launching intent, or else from the application's last known location. When a
 * position exists and the layout's fragment is a POIsAlongTheRouteFragment, the last saved
 * category is turned into an upper-case label. That category is passed to the fragment's
 * onPlaceSelected to start the query, and the label is written into the hint. The Up button ends
 * the activity as cancelled.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import app.route.RouteSegment;

import app.ui.ActionClickListener3;
import app.ui.RouteDialogCallback;

import app.chatbot.MapUtils;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.LatLon;

/**
 * Implements RouteDialogCallback because the hosted fragment casts its context to that interface
 * in onAttach and throws if the cast fails.
 */
public class POIsAlongTheRouteActivity extends BaseActivity
        implements RouteDialogCallback {

    public static final int NO_CATEGORY = 0;

    public POIsAlongTheRouteFragment poisFragment;
    public TextView hintView;
    /**
     * Stays null when neither the intent's segment nor the last known location gives a position;
     * then no query is started and the hint keeps its layout text.
     */
    public LatLng location = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pois_along_route);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        RouteSegment navInfo = (RouteSegment) MapUtils.getParcelableExtraCompat(getIntent(),
                "com.albetia.smarttruckroute4.RouteDetailsActivity.extra_nav_info", RouteSegment.class);
        // Only a segment whose stepIndex is 0 and that has an end position is used; any other
        // step, or a missing extra, falls through to the last known location.
        if (navInfo != null && navInfo.stepIndex == 0 && navInfo.endPosition != null)
            location = MapUtils.toLatLng(navInfo.endPosition);
        if (location == null) {
            Location lastLocation = Application.getLastLocation();
            if (lastLocation != null) {
                location = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }

        hintView = findViewById(R.id.pois_along_the_route_hint);
        // The hint gets its click handler even when no position was found, so it stays tappable
        // with an empty list.
        hintView.setOnClickListener(new ActionClickListener3(this, 4));

        final FragmentManager fm = getSupportFragmentManager();
        // The fragment comes from the layout, so it is looked up by id rather than added; if it is
        // not a POIsAlongTheRouteFragment, poisFragment stays null and nothing is loaded.
        Fragment fragment = fm.findFragmentById(R.id.pois_along_the_route_fragment);
        if (fragment instanceof POIsAlongTheRouteFragment) {
            poisFragment = (POIsAlongTheRouteFragment) fragment;

            // The fragment reads the position's coordinates without a null check, so the query is
            // only started once a position is known.
            if (location != null) {
                SharedPreferences preferences = MapUtils.getPreferences(this);

                String poiCategoryName;
                int defaultCategory = 9522;
                // A value never saved yet yields 9522, which is also the category used when the
                // stored value is not one of the cases below.
                int category = preferences.getInt("PREFS_LAST_CATEGORY_ALONG_THE_ROUTE", defaultCategory);

                // Each known category maps to one string resource, and the label is upper-cased
                // before it is shown; 9522 and the default branch use the same string.
                switch (category) {
                    case 5540:
                        poiCategoryName = getString(2131952033).toUpperCase();
                        break;
                    case 7897:
                        poiCategoryName = getString(2131952037).toUpperCase();
                        break;
                    case 9522:
                        poiCategoryName = getString(2131952049).toUpperCase();
                        break;
                    case 9710:
                        poiCategoryName = getString(2131952053).toUpperCase();
                        break;
                    case 9719:
                        poiCategoryName = getString(2131952045).toUpperCase();
                        break;
                    case 9720:
                        poiCategoryName = getString(2131952046).toUpperCase();
                        break;

                    case 424990:
                        poiCategoryName = getString(2131952031).toUpperCase();
                        break;
                    case 721211:
                        poiCategoryName = getString(2131952040).toUpperCase();
                        break;

                    case 10000001:
                        poiCategoryName = getString(2131952034).toUpperCase();
                        break;
                    case 10000002:
                        poiCategoryName = getString(2131952029).toUpperCase();
                        break;
                    case 10000003:
                        poiCategoryName = getString(2131952050).toUpperCase();
                        break;
                    case 10000005:
                        poiCategoryName = getString(2131952042).toUpperCase();
                        break;
                    case 10000009:
                        poiCategoryName = getString(2131952036).toUpperCase();
                        break;
                    case 10000010:
                        poiCategoryName = getString(2131952038).toUpperCase();
                        break;
                    case 10000011:
                        poiCategoryName = getString(2131952041).toUpperCase();
                        break;
                    case 10000012:
                        poiCategoryName = getString(2131952035).toUpperCase();
                        break;
                    case 10000014:
                        poiCategoryName = getString(2131952030).toUpperCase();
                        break;
                    case 10000017:
                        poiCategoryName = getString(2131952027).toUpperCase();
                        break;
                    case 10000019:
                        poiCategoryName = getString(2131952048).toUpperCase();
                        break;
                    case 10000021:
                        poiCategoryName = getString(2131952044).toUpperCase();
                        break;
                    case 10000023:
                        poiCategoryName = getString(2131952032).toUpperCase();
                        break;
                    case 10000025:
                        poiCategoryName = getString(2131952028).toUpperCase();
                        break;
                    case 10000026:
                        poiCategoryName = getString(2131952047).toUpperCase();
                        break;

                    // For example, a stored 12345 shows the same label as 9522, and the query runs
                    // with 9522, but the saved preference itself is not rewritten here.
                    default:
                        poiCategoryName = getString(2131952049).toUpperCase();
                        // Unknown stored categories fall back to the default one
                        category = defaultCategory;
                        break;
                }
                // A null poiRefType makes the fragment filter by category alone (category 9710 has
                // its own filter), and the distance argument is passed as 0.
                poisFragment.onPlaceSelected(category, null, location, 0);

                String categoryText = "(tap here to select other POI categories)";
                String theMessage = poiCategoryName + "\n" + categoryText;
                // The hint reads as two lines, the label and then the tap text; applyStyleToText
                // gets that second line as the part to style, and a RelativeSizeSpan of 0.8.
                hintView.setText(MapUtils.applyStyleToText(theMessage, categoryText,
                        new RelativeSizeSpan(0.8f)));
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // RESULT_CANCELED is set before going back, so a caller waiting for a result sees this
            // exit as a cancel.
            setResult(RESULT_CANCELED);
            dispatchBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
