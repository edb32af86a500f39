/*
 * Routes the clicks of many unrelated dialogs through one listener. The int chosen at construction
 * selects a branch in onClick, and that branch casts the stored target and argument to the types
 * it expects and acts on them. The branches cover account picking, favourite folder updates, date
 * picking, map picking modes, preference resets, nearby distance and along-route category choice,
 * review deletion, and route and vehicle switches. Each target and argument pair must match the
 * kind it is built with, or the casts throw ClassCastException when the dialog is clicked.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import app.intents.IntentFactory;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.ui.ItinerariesFragment;
import androidx.core.app.JobIntentService;
import app.core.DataCallbacks;
import app.route.Placemark;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;
import app.chatbot.MapUtils;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.POIsAlongTheRouteActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Holds no state beyond its constructor arguments, so one instance carries one meaning for its
 * dialog. Kinds 0 to 11 have their own branch, and any other value falls through to the
 * vehicle-settings branch.
 */
public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. Any value outside 0 to 11 runs the default branch.
     */
    public final int kind;
    /**
     * The object the branch acts on, such as a fragment or activity, cast to a different type by
     * each kind.
     */
    public final Object target;
    /**
     * Per-kind payload: an adapter, folder string, DatePicker, place, key list, LatLng, Context or
     * SharedPreferences, depending on the branch.
     */
    public final Object argument;

    public DialogClickHandler2(int i, Object obj, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object z = this.argument;
        Object z2 = this.target;
        boolean z3;
        Intent newChooseAccountIntent;
        String str;
        TwoStatePreference twoStatePreference;
        ArrayList<String> arrayList;
        SharedPreferences preferences;
        SharedPreferences.Editor edit;
        MaterialAlertDialogBuilder alertBuilder;
        Activity activity;
        switch (this.kind) {
            case 0:
                AccountFragment accountFragment = (AccountFragment) z2;
                // The item at the clicked index is cached under SAVED_SKUDETAILS before the picker
                // opens, so it is already stored when the launcher fires.
                accountFragment.viewModel.cache.put("SAVED_SKUDETAILS", ((InfoListAdapter) z).getItem(i));
                // The picker only offers accounts of type com.google. With always-show turned off,
                // it may return without showing a chooser when only one account fits.
                newChooseAccountIntent = AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder().setAlwaysShowAccountPicker(false).setTitleOverrideText(accountFragment.getString(R.string.play_store_select_acc)).setAllowableAccountsTypes(Collections.singletonList("com.google")).build());
                try {
                    accountFragment.purchaseResultLauncher.launch(newChooseAccountIntent);
                } catch (ActivityNotFoundException e) {
                    FragmentActivity activity2 = accountFragment.getActivity();
                    // When no activity can handle the picker intent, the exception text is shown
                    // as a toast, but only while the host activity is still present.
                    if (!MapUtils.isActivityGone(activity2)) {
                        Toast.makeText(activity2, e.getMessage(), 0).show();
                    }
                }
                // The dialog is cancelled whether the launch succeeded or failed.
                dialogInterface.cancel();
                return;
            case 1:
                // Passes the target as the Context, the argument as the folder string and null as
                // the last parameter. The work is queued on the service, not done during the
                // click.
                GeoPlacesJobIntentService.enqueueUpdateFavoriteFolder((Context) z2, (String) z, null);
                return;
            case 2:
                InfocardFragment infocardFragment = (InfocardFragment) z2;
                infocardFragment.getClass();
                // A fresh Calendar starts at the current moment, and only fields 1, 2 and 5 (year,
                // month and day) are replaced from the picker, so the time of day stays at the
                // click time. DatePicker and Calendar both count months from zero, so getMonth
                // passes through unchanged.
                Calendar instance = Calendar.getInstance();
                infocardFragment.occurrenceDate = instance;
                instance.set(1, ((DatePicker) z).getYear());
                infocardFragment.occurrenceDate.set(2, ((DatePicker) z).getMonth());
                infocardFragment.occurrenceDate.set(5, ((DatePicker) z).getDayOfMonth());
                // The label is rebuilt from the stored Calendar, so the shown text and the field
                // agree.
                infocardFragment.dateText.setText(InfocardFragment.formatDateTime(infocardFragment.occurrenceDate.getTime()));
                return;
            case 3:
                activity = (Activity) z2;
                GeoPlace geoPlace = (GeoPlace) z;
                // The item index picks the map picking mode: 0 gives mode 1, 1 gives mode 2 and 2
                // gives mode 3. Any other index, including the negative button codes, does
                // nothing.
                if (i != 0) {
                    if (i != 1) {
                        if (i == 2) {
                            ((MainActivity) activity).resumeMapPicking(geoPlace, 3);
                            return;
                        }
                        return;
                    }
                    ((MainActivity) activity).resumeMapPicking(geoPlace, 2);
                    return;
                }
                ((MainActivity) activity).resumeMapPicking(geoPlace, 1);
                return;
            // The target's secondary field must hold an ItinerariesFragment, and the argument is
            // the Context for its error dialog.
            case 4:
                ((ItinerariesFragment) ((DataCallbacks) z2).secondary).showErrorDialog((Context) z);
                return;
            case 5:
                z3 = MainActivity.defaultFlagEnabled;
                MainActivity mainActivity = (MainActivity) z2;
                mainActivity.getClass();
                // Each list entry may hold several comma-separated keys, and all of them are
                // flattened into one list. For example, ["a,b", "c"] gives a, b and c. Parts are
                // not trimmed, so "a, b" yields the key " b".
                arrayList = new ArrayList<>();
                List<String> list = (List) z;
                if (!(list == null || list.isEmpty())) {
                    for (String split : list) {
                        arrayList.addAll(Arrays.asList(split.split(",")));
                    }
                }
                // Without explicit keys every preference is reset
                if (arrayList.isEmpty()) {
                    MapUtils.getPreferences(mainActivity).edit().clear().apply();
                } else {
                    // Only the listed keys are removed, all in one editor that is written with a
                    // single apply.
                    edit = MapUtils.getPreferences(mainActivity).edit();
                    for (String key : arrayList) {
                        edit.remove(key);
                    }
                    edit.apply();
                }
                // The confirmation can be dismissed neither by back nor by a touch outside, so the
                // user has to press its positive button, which runs DialogClickListener3 with code
                // 3.
                alertBuilder = new MaterialAlertDialogBuilder(mainActivity);
                str = mainActivity.getString(R.string.frag_settings_restore_defaults_finished, mainActivity.getString(17039370));
                alertBuilder.setMessage(str);
                alertBuilder.setCancelable(false);
                alertBuilder.setPositiveButton(17039370, new DialogClickListener3(mainActivity, 3));
                Dialog alertDialog = alertBuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                return;
            case 6:
                z3 = MainActivity.defaultFlagEnabled;
                ((MainActivity) z2).removeViaPoint((Placemark) z);
                return;
            case 7:
                int i2 = NearbyPoisActivity.NO_VALUE;
                NearbyPoisActivity nearbyPoisActivity = (NearbyPoisActivity) z2;
                // The clicked index selects the matching entry of the distance string array. That
                // entry must parse as an int, or parseInt throws NumberFormatException.
                nearbyPoisActivity.distance = Integer.parseInt(nearbyPoisActivity.getResources().getStringArray(R.array.frag_map_search_nearby_distances)[i]);
                // The unit template is chosen by the metric flag and wraps the formatted distance.
                // For example, a distance of 25 first fills the distance string, and that text
                // then fills the km or miles string.
                i2 = nearbyPoisActivity.metric ? R.string.frag_map_nearby_km : R.string.frag_map_nearby_miles;
                nearbyPoisActivity.distanceButton.setText(nearbyPoisActivity.getString(i2, nearbyPoisActivity.getString(R.string.frag_map_nearby_distance, Integer.valueOf(nearbyPoisActivity.distance))));
                CursorListFragment cursorListFragment = nearbyPoisActivity.poiFragment;
                // The search is rerun only if the POI list fragment exists. Its radius is
                // converted to meters from the stored distance and the metric flag.
                if (cursorListFragment != null) {
                    cursorListFragment.onPlaceSelected(nearbyPoisActivity.poiCategory, nearbyPoisActivity.chainId, (LatLng) z, NearbyPoisActivity.toMeters(nearbyPoisActivity.distance, nearbyPoisActivity.metric));
                }
                // The dialog is dismissed after the new distance is applied, whether or not a
                // search ran.
                dialogInterface.dismiss();
                return;
            case 8:
                TripStatsFragment tripStatsFragment = (TripStatsFragment) z2;
                // The IFTA setting is turned on first. The sync icon is then replaced with the
                // white IFTA drawable tinted in SRC_IN mode, using the argument as the Context.
                SettingsPrefs.enableIfta(tripStatsFragment.requireContext());
                tripStatsFragment.syncIcon.setImageDrawable(MapUtils.getTintedDrawable((Context) z, R.drawable.ic_ifta_white, null, PorterDuff.Mode.SRC_IN));
                return;
            case 9:
                POIsAlongTheRouteActivity pOIsAlongTheRouteActivity = (POIsAlongTheRouteActivity) z2;
                // Map the picked list entry to its POI category id
                switch (i) {
                    case 0:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_truck_stops, pOIsAlongTheRouteActivity.hintView);
                        i2 = 9522;
                        break;
                    case 1:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_retail_outlets, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000010;
                        break;
                    case 2:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_distribution_centers, pOIsAlongTheRouteActivity.hintView);
                        i2 = 424990;
                        break;
                    case 3:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_weigh_stations, pOIsAlongTheRouteActivity.hintView);
                        i2 = 9710;
                        break;
                    case 4:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_agricultural_inspection_stations, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000017;
                        break;
                    case 5:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_gas_stations, pOIsAlongTheRouteActivity.hintView);
                        i2 = 5540;
                        break;
                    case 6:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_cat_scales, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000002;
                        break;
                    case 7:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_truck_scales, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000019;
                        break;
                    case 8:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_truck_parking, pOIsAlongTheRouteActivity.hintView);
                        i2 = 9720;
                        break;
                    case 9:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_safe_haven_truck_parking, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000026;
                        break;
                    case 10:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_rest_areas, pOIsAlongTheRouteActivity.hintView);
                        i2 = 7897;
                        break;
                    case 11:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_mile_markers, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000001;
                        break;
                    case 12:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_truck_dealerships, pOIsAlongTheRouteActivity.hintView);
                        i2 = 9719;
                        break;
                    case 13:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_truck_washes, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000003;
                        break;
                    case 14:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_fitness_centers, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000023;
                        break;
                    case 15:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_border_patrol_stations, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000025;
                        break;
                    case 16:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_toll_booths, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000021;
                        break;
                    case 17:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_speed_cameras, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000005;
                        break;
                    case 18:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_red_light_cameras, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000009;
                        break;
                    case 19:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_shipping_entrances, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000011;
                        break;
                    case 20:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_receiving_entrances, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000012;
                        break;
                    case 21:
                        IntentFactory.setTextFromRes(pOIsAlongTheRouteActivity, R.string.poi_category_cold_storage_entrances, pOIsAlongTheRouteActivity.hintView);
                        i2 = 10000014;
                        break;
                    // Indexes past 21 end the click here, so no query runs and no category is
                    // saved.
                    default:
                        i2 = POIsAlongTheRouteActivity.NO_CATEGORY;
                        pOIsAlongTheRouteActivity.getClass();
                        return;
                }
                // The along-route query gets the chosen category id, no chain, the argument as the
                // LatLng and a distance of 0.
                pOIsAlongTheRouteActivity.poisFragment.onPlaceSelected(i2, null, (LatLng) z, 0.0f);
                // The chosen id is written under PREFS_LAST_CATEGORY_ALONG_THE_ROUTE with apply,
                // after the query has been started.
                MapUtils.getPreferences(pOIsAlongTheRouteActivity).edit().putInt("PREFS_LAST_CATEGORY_ALONG_THE_ROUTE", i2).apply();
                return;
            case 10:
                ReviewsFragment reviewsFragment = (ReviewsFragment) z2;
                GeoPlace geoPlace2 = reviewsFragment.place;
                // Nothing happens without a place or with an empty poi id. Otherwise the delete
                // request is queued, the activity result is set and the review actions are shown,
                // in that order.
                if (geoPlace2 != null && !TextUtils.isEmpty(geoPlace2.poiId)) {
                    String poiId = reviewsFragment.place.poiId;
                    Object lock = PoiJobIntentService.listLock;
                    activity = (Activity) z;
                    // The application context builds the intent and enqueues the work, so the
                    // queued request does not hold the activity.
                    Context applicationContext = activity.getApplicationContext();
                    Intent deleteIntent = IntentFactory.create(applicationContext, PoiJobIntentService.class,
                            "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.delete_poi_comment");
                    // The poi id travels inside a one-entry bundle under the param_poiid key, and
                    // that bundle is stored under the extra.bundle key.
                    deleteIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.bundle",
                            MapUtils.singleValueBundle(poiId,
                            "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_poiid"));
                    JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, deleteIntent);
                    // The activity result uses code -1 and carries the poi id under the
                    // ReviewsFragment extra key.
                    activity.setResult(-1, new Intent().putExtra("com.albetia.smarttruckroute4.ReviewsFragment.extra.poi_id", reviewsFragment.place.poiId));
                    reviewsFragment.showReviewActions();
                    return;
                }
                return;
            case 11:
                String str2 = RoutePreferencesFragment.defaultRouteType;
                // The switch is checked only when the preference exists and is a SwitchPreference.
                // A missing key gives null and is skipped.
                Preference n = ((RoutePreferencesFragment) z2).findPreference("PREFS_EXTRA_INSTRUCTIONS");
                if (n instanceof SwitchPreference) {
                    ((SwitchPreference) n).setChecked(true);
                }
                preferences = (SharedPreferences) z;
                // The last-value key is set to false only when it is already present, so an absent
                // key stays absent.
                if (preferences.contains("PREFS_LAST_EXTRA_INSTRUCTIONS")) {
                    IntentFactory.putBoolean(preferences, "PREFS_LAST_EXTRA_INSTRUCTIONS", false);
                    return;
                }
                return;
            default:
                VehicleSettingsFragment vehicleSettingsFragment = (VehicleSettingsFragment) z2;
                // The vehicle's changes are saved before the PREFS_METRIC_VEHICLE switch is updated
                // from its own T value.
                vehicleSettingsFragment.updateSavedVehicle((Context) z);
                // The fragment must hold a PREFS_METRIC_VEHICLE preference that is a
                // SwitchPreference. The toggle flips whatever state it currently has.
                twoStatePreference = (SwitchPreference) vehicleSettingsFragment.findPreference("PREFS_METRIC_VEHICLE");
                twoStatePreference.setChecked(!twoStatePreference.isChecked());
                return;
        }
    }
}
