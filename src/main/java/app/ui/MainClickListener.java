/*
 * Dispatches clicks on the main map screen by action number. The actions search around the camera
 * target, jump to the route's start or end, show the whole route or switch to an alternative one,
 * open Street View or place photos, confirm or cancel a place picked on the map, reopen a stored
 * pending report in the info card, zoom, follow the location or show message dialogs. Each branch
 * reads and changes MainActivity's fields directly. Many of them return quietly when the activity
 * is gone or googleMap is null.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import app.chatbot.MapOverlayItem;
import app.chatbot.MapUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.core.app.JobIntentService;
import app.location.NamedLatLng;
import androidx.activity.result.ActivityResultLauncher;
import app.route.Placemark;
import app.route.RouteManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.PlacesPhotoActivity;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.StreetViewActivity;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; set once in the constructor.
     */
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                GoogleMap googleMap = mainActivity.googleMap;
                if (googleMap != null) {
                    // The search is centred on the current camera target, sent as separate
                    // latitude and longitude extras; with no map or no launcher nothing happens.
                    LatLng latLng = googleMap.getCameraPosition().target;
                    ActivityResultLauncher launcher = mainActivity.contactPickerLauncher;
                    if (launcher != null) {
                        launcher.launch(new Intent(mainActivity, SearchActivity.class)
                                .putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LAT", latLng.latitude)
                                .putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LON", latLng.longitude));
                        break;
                    }
                }
                break;
            case 1:
                boolean z = MainActivity.defaultFlagEnabled;
                mainActivity.getClass();
                if (!MapUtils.isActivityGone(mainActivity) && mainActivity.googleMap != null) {
                    RouteManager routeManager = RouteManager.getInstance2();
                    Route route = routeManager.getRoute();
                    if (route != null) {
                        // Place 0 is looked up in markerRegistry; if it has a marker, that marker
                        // is selected through handleMarkerSelection, otherwise the camera only
                        // moves to route.startPosition.
                        MapOverlayItem find = mainActivity.markerRegistry.find(routeManager.getPlace(0, false));
                        if (find == null) {
                            GoogleMap googleMap2 = mainActivity.googleMap;
                            GeoPlace geoPlace = route.startPosition;
                            MapUtils.moveCameraTo(googleMap2, geoPlace.latLon.lat, geoPlace.latLon.lon, Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(-2.0f), true, true);
                            break;
                        } else {
                            mainActivity.handleMarkerSelection(find.marker);
                            break;
                        }
                    }
                }
                break;
            case 2:
                boolean z2 = MainActivity.defaultFlagEnabled;
                mainActivity.getClass();
                if (!MapUtils.isActivityGone(mainActivity) && mainActivity.googleMap != null) {
                    RouteManager routeManager2 = RouteManager.getInstance2();
                    Route route2 = routeManager2.getRoute();
                    if (route2 != null) {
                        // Unlike the start button, this needs getLastPlace to return a place;
                        // without one nothing happens even when a route exists.
                        Placemark lastPlace = routeManager2.getLastPlace();
                        if (lastPlace != null) {
                            MapOverlayItem find2 = mainActivity.markerRegistry.find(lastPlace);
                            if (find2 == null) {
                                GoogleMap googleMap3 = mainActivity.googleMap;
                                GeoPlace geoPlace2 = route2.endPosition;
                                MapUtils.moveCameraTo(googleMap3, geoPlace2.latLon.lat, geoPlace2.latLon.lon, Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(-2.0f), true, true);
                                break;
                            } else {
                                mainActivity.handleMarkerSelection(find2.marker);
                                break;
                            }
                        }
                    }
                }
                break;
            case 3:
                boolean z3 = MainActivity.defaultFlagEnabled;
                mainActivity.getClass();
                if (!MapUtils.isActivityGone(mainActivity) && mainActivity.googleMap != null && mainActivity.mapController != null) {
                    Route route3 = RouteManager.getInstance2().getRoute();
                    if (route3 != null) {
                        // This case also needs mapController; the end position's info is shown
                        // first and the camera then fits the route's shape points.
                        mainActivity.showPlaceInfo(route3.endPosition);
                        mainActivity.zoomToRoute(RouteManager.getInstance2().getShapePoints());
                        break;
                    }
                }
                break;
            case 4:
                boolean z4 = MainActivity.defaultFlagEnabled;
                mainActivity.getClass();
                // The switch is queued only while RouteJobIntentService reports idle and
                // routeShadowPolyline exists, so taps during a running route job are ignored.
                if (!MapUtils.isActivityGone(mainActivity) && mainActivity.googleMap != null && mainActivity.mapController != null && mainActivity.routeShadowPolyline != null && RouteJobIntentService.isIdle()) {
                    Class<RouteJobIntentService> cls = RouteJobIntentService.class;
                    Context applicationContext = mainActivity.getApplicationContext();
                    // The work reaches RouteJobIntentService as an intent whose action names the
                    // alternative-route switch, always under the same job id.
                    JobIntentService.enqueueWork(applicationContext, cls, 2147470647, new Intent(applicationContext, RouteJobIntentService.class).setAction("com.albetia.smarttruckroute4.services.broadcast.route_intent_service.action.switch_to_alt_route"));
                    break;
                }
                break;
            case 5:
                // Without nextPlace only a toast is shown; otherwise nextPlace and
                // pendingRouteInfo are passed to Street View.
                if (mainActivity.nextPlace == null) {
                    MapUtils.showToastResource(mainActivity, 2131953336, 0);
                    break;
                } else {
                    mainActivity.startActivity(new Intent(mainActivity, StreetViewActivity.class).putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.geoPlace", mainActivity.nextPlace).putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.info", mainActivity.pendingRouteInfo));
                    break;
                }
            case 6:
                if (mainActivity.placeList == null) {
                    MapUtils.showToast(mainActivity, 0, "No photos are available for this POI");
                    break;
                } else {
                    // putParcelableArrayListExtra needs an ArrayList, so placeList is copied into
                    // one; the place sent is selectedPlace, not nextPlace.
                    mainActivity.startActivity(new Intent(mainActivity, PlacesPhotoActivity.class).putExtra("com.albetia.smarttruckroute4.PlacesPhotoActivity.extra.geoPlace", mainActivity.selectedPlace).putParcelableArrayListExtra("com.albetia.smarttruckroute4.PlacesPhotoActivity.extra.photoMetadatas", new ArrayList<>(mainActivity.placeList)));
                    break;
                }
            case 7:
                boolean z5 = MainActivity.defaultFlagEnabled;
                mainActivity.getClass();
                if (!MapUtils.isActivityGone(mainActivity) && mainActivity.googleMap != null) {
                    if (mainActivity.mapPickedPlace != null) {
                        // Map position under the center of the detail view
                        int left = mainActivity.detailView.getLeft();
                        int halfWidth = mainActivity.detailView.getWidth() / 2;
                        int top = mainActivity.detailView.getTop();
                        int halfHeight = mainActivity.detailView.getHeight() / 2;
                        // E.g. a detail view at left 40 and top 200, 600 wide and 300 tall, gives
                        // the screen point (340, 350), which the projection turns into a map
                        // coordinate.
                        LatLon latLon = MapUtils.toLatLon(mainActivity.googleMap.getProjection().fromScreenLocation(new Point(halfWidth + left, halfHeight + top)));
                        // The report text joins "No", the picked place's description, the trimmed
                        // search text and that coordinate with bars; the place's own position is
                        // sent separately as mapPickedPlace.latLon.
                        String report = "No|" + mainActivity.mapPickedPlace.getDescription(true) + "|" + mainActivity.searchEditText.getText().toString().trim() + "|" + latLon;
                        String str = "Unspecified";
                        // Picking modes 1, 2 and 3 give CorrectEntrance, CorrectExit and
                        // CorrectParking; any other mode leaves Unspecified.
                        int i = mainActivity.mapPickingMode;
                        if (i != 1) {
                            if (i != 2) {
                                if (i == 3) {
                                    str = "CorrectParking";
                                }
                            } else {
                                str = "CorrectExit";
                            }
                        } else {
                            str = "CorrectEntrance";
                        }
                        ReportJobIntentService.enqueueSurveyReport(mainActivity, mainActivity.mapPickedPlace.latLon, str, report, System.currentTimeMillis(), null);
                    }
                    // The reset runs whether or not a place was picked, but only after the
                    // activity and map check above; case 8 does the same reset without sending a
                    // report.
                    mainActivity.mapPickedPlace = null;
                    mainActivity.mapPickingMode = 0;
                    mainActivity.detailView.setVisibility(8);
                    mainActivity.searchEditText.setText(null);
                    mainActivity.updateOptionsMenu();
                    mainActivity.setFollowMode(false);
                    mainActivity.applyNavigationMode(false, true);
                    break;
                }
                break;
            case 8:
                boolean z6 = MainActivity.defaultFlagEnabled;
                mainActivity.getClass();
                // Cancelling needs only a live activity, not a map.
                if (!MapUtils.isActivityGone(mainActivity)) {
                    mainActivity.mapPickedPlace = null;
                    mainActivity.mapPickingMode = 0;
                    mainActivity.detailView.setVisibility(8);
                    mainActivity.searchEditText.setText(null);
                    mainActivity.updateOptionsMenu();
                    mainActivity.setFollowMode(false);
                    mainActivity.applyNavigationMode(false, true);
                    break;
                }
                break;
            case 9:
                boolean z7 = MainActivity.defaultFlagEnabled;
                mainActivity.getClass();
                // The first-message flag is stored as false before unread messages are queried.
                MapUtils.getPreferences(view.getContext()).edit().putBoolean("PREFS_FIRST_MESSAGE", false).apply();
                mainActivity.mapController.queryUnreadMessage();
                break;
            case 10:
                if (mainActivity.googleMap != null) {
                    Cursor cursor = mainActivity.pendingReportsCursor;
                    // Only the cursor's first row is used; a null cursor or a failed move to the
                    // first row leaves everything unchanged.
                    if (cursor != null && MapUtils.moveToFirstSafely(cursor)) {
                        long reportId = mainActivity.pendingReportsCursor.getLong(mainActivity.pendingReportsCursor.getColumnIndexOrThrow("_id"));
                        double lat = mainActivity.pendingReportsCursor.getDouble(mainActivity.pendingReportsCursor.getColumnIndexOrThrow("_data1"));
                        double lon = mainActivity.pendingReportsCursor.getDouble(mainActivity.pendingReportsCursor.getColumnIndexOrThrow("_data2"));
                        long dateMillis = mainActivity.pendingReportsCursor.getLong(mainActivity.pendingReportsCursor.getColumnIndexOrThrow("_data5"));
                        long createdMillis = mainActivity.pendingReportsCursor.getLong(mainActivity.pendingReportsCursor.getColumnIndexOrThrow("_data13"));
                        String name = mainActivity.pendingReportsCursor.getString(mainActivity.pendingReportsCursor.getColumnIndexOrThrow("_data9"));
                        // Columns _data3 and _data11 may hold SQL NULL, which is kept as null
                        // instead of being read as 0, so a subject or a panorama is applied only
                        // when one was stored.
                        int columnIndexOrThrow = mainActivity.pendingReportsCursor.getColumnIndexOrThrow("_data3");
                        Float floatData = mainActivity.pendingReportsCursor.isNull(columnIndexOrThrow) ? null : Float.valueOf(mainActivity.pendingReportsCursor.getFloat(columnIndexOrThrow));
                        int columnIndexOrThrow2 = mainActivity.pendingReportsCursor.getColumnIndexOrThrow("_data11");
                        Integer subjectIndex = mainActivity.pendingReportsCursor.isNull(columnIndexOrThrow2) ? null : Integer.valueOf(mainActivity.pendingReportsCursor.getInt(columnIndexOrThrow2));
                        String body = mainActivity.pendingReportsCursor.getString(mainActivity.pendingReportsCursor.getColumnIndexOrThrow("_data12"));
                        // The card is reset before any field is filled, so values from an earlier
                        // card do not carry over.
                        mainActivity.infocardFragment.resetCard();
                        InfocardFragment infocardFragment = mainActivity.infocardFragment;
                        LatLon latLon2 = new LatLon(lat, lon);
                        infocardFragment.pendingReportId = reportId;
                        infocardFragment.showComposeLocation(latLon2);
                        infocardFragment.creationTimeMillis = createdMillis;
                        Calendar calendar = Calendar.getInstance();
                        // A new Calendar is stored and then set to the saved occurrence time, and
                        // the date text is formatted from it.
                        infocardFragment.occurrenceDate = calendar;
                        calendar.setTime(new Date(dateMillis));
                        infocardFragment.dateText.setText(InfocardFragment.formatDateTime(infocardFragment.occurrenceDate.getTime()));
                        if (subjectIndex != null) {
                            infocardFragment.subjectSpinner.setSelection(subjectIndex.intValue());
                        }
                        infocardFragment.reportBodyEdit.setText(body);
                        // The panorama record needs both the name and the float from _data3, and
                        // uses the report position as its location.
                        if (name != null && floatData != null) {
                            infocardFragment.streetViewPanoramaInfo = new NamedLatLng(name, MapUtils.toLatLng(latLon2), floatData.floatValue());
                        }
                        mainActivity.setFollowMode(false);
                        ActionBar actionBar = mainActivity.getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.hide();
                        }
                        Point point = mainActivity.screenSize;
                        int x = point.x;
                        int y = point.y;
                        // When the screen is wider than tall, the first padding argument gets the
                        // full width; otherwise the second gets the full height.
                        if (x > y) {
                            mainActivity.setMapPadding(x, 0, 0, 0);
                        } else {
                            mainActivity.setMapPadding(0, y, 0, 0);
                        }
                        MapUtils.fadeOut(mainActivity.bannerView);
                        mainActivity.infocardView.setVisibility(8);
                        LatLng latLng2 = new LatLng(lat, lon);
                        // Both markers move to the report position, but only placeMarker is made
                        // visible.
                        mainActivity.placeMarker.setPosition(latLng2);
                        mainActivity.destinationMarker.setPosition(latLng2);
                        mainActivity.placeMarker.setVisible(true);
                        mainActivity.destinationMarker.setVisible(false);
                        MapUtils.moveCameraTo(mainActivity.googleMap, lat, lon, Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(-2.0f), true, true);
                        // The fragment is shown with a fade only when it is not already visible.
                        // commit throws IllegalStateException once the activity's state has been
                        // saved; that case is swallowed and the card is not shown.
                        if (!mainActivity.infocardFragment.isVisible()) {
                            try {
                                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                                transaction.show(mainActivity.infocardFragment);
                                transaction.commit();
                                break;
                            } catch (IllegalStateException unused) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 11:
                GoogleMap googleMap4 = mainActivity.googleMap;
                if (googleMap4 != null) {
                    // The zoom goes one level above the current camera zoom, e.g. 14.0 becomes
                    // 15.0, and the info card view is hidden.
                    MapUtils.moveCameraTo(googleMap4, null, null, null, null, Float.valueOf(googleMap4.getCameraPosition().zoom + 1.0f), true, true);
                    mainActivity.infocardView.setVisibility(8);
                    break;
                }
                break;
            case 12:
                GoogleMap googleMap5 = mainActivity.googleMap;
                if (googleMap5 != null) {
                    // The same as zooming in, one level lower, e.g. 14.0 becomes 13.0.
                    MapUtils.moveCameraTo(googleMap5, null, null, null, null, Float.valueOf(googleMap5.getCameraPosition().zoom - 1.0f), true, true);
                    mainActivity.infocardView.setVisibility(8);
                    break;
                }
                break;
            case 13:
                // Acts as if that item of the navigation menu had been chosen.
                mainActivity.handleNavigationItem(mainActivity.navigationView.getMenu().findItem(2131361901));
                break;
            case 14:
                if (mainActivity.googleMap != null) {
                    // Following starts at once, and a DelayedMapAction with action 7 runs 1100 ms
                    // later; when handler6 is null only the following starts.
                    mainActivity.enableLocationFollowing();
                    Handler handler = mainActivity.handler6;
                    if (handler != null) {
                        handler.postDelayed(new DelayedMapAction(mainActivity, 7), 1100L);
                        break;
                    }
                }
                break;
            case 15:
                if (mainActivity.googleMap != null) {
                    // Unlike case 14 this only turns follow mode on, with no delayed action, and
                    // hides the info card view.
                    mainActivity.setFollowMode(true);
                    mainActivity.infocardView.setVisibility(8);
                    break;
                }
                break;
            case 16:
                boolean z8 = MainActivity.defaultFlagEnabled;
                mainActivity.getClass();
                // Both dialogs show a message and an OK button whose DialogClickListener3 action,
                // 1 here and 6 in the default case, decides what OK does; MapUtils.showDialog
                // displays the created dialog.
                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(mainActivity);
                alertBuilder.setMessage(2131952473);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogClickListener3(mainActivity, 1));
                Float f = MapUtils.cachedZoom;
                MapUtils.showDialog(alertBuilder.create());
                break;
            default:
                boolean z9 = MainActivity.defaultFlagEnabled;
                mainActivity.getClass();
                MaterialAlertDialogBuilder alertBuilder2 = new MaterialAlertDialogBuilder(mainActivity);
                alertBuilder2.setMessage(2131952469);
                alertBuilder2.setPositiveButton(android.R.string.ok, new DialogClickListener3(mainActivity, 6));
                Float f2 = MapUtils.cachedZoom;
                MapUtils.showDialog(alertBuilder2.create());
                break;
        }
    }
}
