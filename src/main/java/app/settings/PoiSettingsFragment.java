/*
 * Shows the map point-of-interest settings screen and keeps the map's category layers in step with
 * its switches. While the screen is resumed, each change to a stored switch reaches
 * onSharedPreferenceChanged. That method maps the key to a numeric category and asks
 * PoiJobIntentService to show or hide it. For many categories, hiding also turns off the matching
 * "nearby" warning flag. The listener is registered in onResume and removed in onPause, so changes
 * made while a child screen opened by onPreferenceTreeClick is in front are not heard here;
 * pendingRefresh makes the next onResume rebuild the screen from storage instead. The static
 * isPoiCategoryEnabled lets other code ask the same stored switches whether a category is shown,
 * using the same defaults as the listener.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.chatbot.MapUtils;
import androidx.preference.PreferenceFragmentCompat;
import app.widget.ContextHolder;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import java.util.ArrayList;

public class PoiSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by onPreferenceTreeClick when a child screen replaces this one, and cleared by onResume
     * right after the rebuild. This way the hierarchy is reloaded once per return from a child
     * screen and not on every resume. It is public, so other code can also ask for a rebuild on
     * the next resume.
     */
    public boolean pendingRefresh = false;

    /**
     * Builds the hierarchy only through updateFavoritesIcon, which both inflates the XML and tints
     * one icon; rootKey is not used, so the whole resource is always loaded.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        updateFavoritesIcon();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The decoration is added to the list of the view just created; when the fragment comes
        // back from the back stack a new view and list are made, so this runs again for that list.
        getListView().addItemDecoration(new ContextHolder(view.getContext()));
        final Activity activity = getActivity();
        // The title is set only while the host activity is still present; setTitle takes a string
        // resource ID here.
        if (!MapUtils.isActivityGone(activity))
            activity.setTitle(2131952668);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // getSharedPreferences returns null when the preference manager uses a custom data store
        // instead of SharedPreferences, hence the check before unregistering.
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        if (sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registration mirrors onPause, so the listener fires only while this screen is resumed.
        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // A child screen was shown, and this fragment was paused while it was in front, so it
        // missed any changes made there and its switches may show old values; rebuilding reads
        // each one from storage again.
        if (pendingRefresh) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // Removes every preference and lets the list adapter resync once with the empty
            // hierarchy.
            preferenceScreen.removeAll();
            // Inflates the same XML into the now-empty screen and re-tints the favorites icon.
            // Without removeAll first, the inflated preferences would be added next to the
            // existing ones.
            updateFavoritesIcon();
            pendingRefresh = false;
        }
    }

    /**
     * Inflates the preference XML into the current screen and then sets a tinted drawable as the
     * icon of PREFS_SHOW_FAVORITES. Callers must make sure the screen is empty first, as onResume
     * does, because each call adds the whole resource again.
     */
    public final void updateFavoritesIcon() {
        addPreferencesFromResource(2132148235);
        Context context = getContext();
        // With no context the preferences are still inflated, but the icon stays as declared in
        // the XML.
        if (context == null) return;
        Preference preference = findPreference("PREFS_SHOW_FAVORITES");
        // SRC_IN keeps the drawable's shape and alpha and replaces its colours with the tint
        // colour.
        final Drawable icon = MapUtils.getTintedDrawable(context, 2131231173, null, PorterDuff.Mode.SRC_IN);
        preference.setIcon(icon);
    }

    /**
     * Reads the stored switch for a map category and returns whether the category is shown, using
     * for each key the same default as onSharedPreferenceChanged. For example, category 9710 with
     * nothing stored returns true, category 5540 with nothing stored returns false, and an
     * unlisted category such as 1 returns false. subtype is looked at only for 9720 and passed on
     * for 9522; it may be null for 9720.
     */
    public static boolean isPoiCategoryEnabled(Context context, int categoryID, Integer subtype) {
        switch (categoryID) {
            case 10000023:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_FITNESS_CENTERS", false);
            case 721211:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_RV_CAMPGROUNDS", false);
            case 10000003:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_TRUCK_WASHES", false);
            case 9719:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_TRUCK_DEALERSHIPS", false);
            case 7897:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_REST_AREAS", false);
            case 10000019:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_TRUCK_SCALES", true);
            case 10000002:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_CAT_SCALES", true);
            case 9710:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_WEIGH_STATIONS", true);
            case 9720:
                // subtype 2704 is Walmart parking
                if (subtype != null && subtype.intValue() == 2704)
                    return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_WALMART_PARKING", true);
                // Any other subtype, or none, falls back to the general parking switch; for
                // example, subtype 12 or null reads PREFS_SHOW_TRUCK_PARKING2 with default true.
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_TRUCK_PARKING2", true);
            case 10000026:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_TRUCK_PARKING_SAFE_HAVEN", true);
            case 10000017:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_AGRICULTURAL_INSPECTION_STATIONS", true);
            case 10000025:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_BORDER_PATROL_STATIONS", false);
            case 424990:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_DISTRIBUTION_CENTERS", true);
            case 9522:
                // Truck stops are decided per chain by TruckStopPrefsFragment from the subtype,
                // not by one switch here.
                return TruckStopPrefsFragment.isTruckStopVisible(context, subtype);
            case 5540:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_GAS_STATIONS", false);
            case 10000021:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_TOLL_BOOTHS", false);
            case 10000001:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_MILE_MARKERS", false);
            case 10000009:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_RED_LIGHT_CAMERAS", false);
            case 10000005:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_SPEED_CAMERAS", false);
            case 10000010:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_RETAIL_OUTLETS", true);
            case 10000020:
                return MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_USER_REPORTS", true);
        }
        // Categories with no case are treated as hidden.
        return false;
    }

    /**
     * Called by SharedPreferences after a key in the screen's store changes while registered. It
     * runs in two phases. The first switch reads the new value and acts on it. If a read throws
     * ClassCastException because the key holds a non-boolean, the second switch sets the on-screen
     * switch to that key's default. A successful pass returns early, so the reset never runs after
     * a good read.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Context context = getContext();
        // When detached, nothing is sent to the service and no warning flag is written, since both
        // need a context.
        if (context == null) return;
        try {
            switch (key) {
                // Keys whose value is only read, like this one, still go through getBoolean, so a
                // value of the wrong type reaches the reset step below.
                case "PREFS_SHOW_FAVORITES":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_GAS_STATIONS": {
                    final boolean show = sharedPreferences.getBoolean(key, false);
                    // The category number passed here is the one isPoiCategoryEnabled maps back to
                    // this key; every case except the 9720/2704 parking one passes -1 as the
                    // subtype.
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 5540, -1, show);
                    // Only hiding has a second effect: the matching PREFS_WARN_..._NEARBY flag is
                    // written false. Showing leaves that flag alone, so turning a category back on
                    // does not restore its warning.
                    if (show) break;
                    // The warning flag is written through MapUtils.getPreferences, not through the
                    // sharedPreferences argument, and apply() saves it asynchronously.
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_GAS_STATIONS_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_REST_AREAS": {
                    final boolean show = sharedPreferences.getBoolean(key, false);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 7897, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_REST_AREAS_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_TRUCK_WASHES": {
                    final boolean show = sharedPreferences.getBoolean(key, false);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000003, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_TRUCK_WASHES_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_TRUCK_PARKING_SAFE_HAVEN": {
                    final boolean show = sharedPreferences.getBoolean(key, true);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000026, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_TRUCK_PARKING_SAFE_HAVEN_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_FITNESS_CENTERS": {
                    final boolean enable = sharedPreferences.getBoolean(key, false);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000023, -1, enable);
                    if (enable) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_FITNESS_CENTERS_NEARBY", false)
                            .apply();
                    break;
                }
                // Dealerships, RV campgrounds, mile markers, distribution centers and user reports
                // only update visibility; no warning flag is touched for them.
                case "PREFS_SHOW_TRUCK_DEALERSHIPS": {
                    final boolean show = sharedPreferences.getBoolean(key, false);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 9719, -1, show);
                    break;
                }
                case "PREFS_SHOW_RV_CAMPGROUNDS": {
                    final boolean show = sharedPreferences.getBoolean(key, false);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 721211, -1, show);
                    break;
                }
                // These three entrance categories are always sent as hidden, whatever value is
                // stored, and their stored value is never read.
                case "PREFS_SHOW_SHIPPING_ENTRANCES": {
                    final boolean show = false;
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000011, -1, show);
                    break;
                }
                case "PREFS_SHOW_RECEIVING_ENTRANCES": {
                    final boolean show = false;
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000012, -1, show);
                    break;
                }
                case "PREFS_SHOW_COLD_STORAGE_ENTRANCES": {
                    final boolean show = false;
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000014, -1, show);
                    break;
                }
                case "PREFS_SHOW_MILE_MARKERS": {
                    final boolean show = sharedPreferences.getBoolean(key, false);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000001, -1, show);
                    break;
                }
                case "PREFS_SHOW_RED_LIGHT_CAMERAS": {
                    final boolean show = sharedPreferences.getBoolean(key, false);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000009, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_SPEED_CAMERAS": {
                    final boolean show = sharedPreferences.getBoolean(key, false);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000005, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_SPEED_CAMERAS_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_SPEED_LIMIT_CHANGES2":
                    sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_SHOW_ROAD_CLOSURES":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_RETAIL_OUTLETS": {
                    final boolean show = sharedPreferences.getBoolean(key, true);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000010, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_RETAIL_OUTLETS_NEARBY", false)
                            .apply();
                    break;
                }
                // The truck parking warning is disabled only when both parking switches are off.
                // Turning this subtype switch off while PREFS_SHOW_TRUCK_PARKING2 is still true
                // does nothing more. Turning it off when that key is already false calls
                // disableTruckParkingWarning.
                case "PREFS_SHOW_WALMART_PARKING": {
                    final boolean show = sharedPreferences.getBoolean(key, true);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 9720, 2704, show);
                    if (!show && !sharedPreferences.getBoolean("PREFS_SHOW_TRUCK_PARKING2", true))
                        WarningSettingsFragment.disableTruckParkingWarning(context);
                    break;
                }
                case "PREFS_SHOW_TRUCK_PARKING2": {
                    final boolean show = sharedPreferences.getBoolean(key, true);
                    // The same both-off rule as the 2704 case, checked from the other side; either
                    // order of switching both off ends with the warning disabled.
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 9720, -1, show);
                    if (!show && !sharedPreferences.getBoolean("PREFS_SHOW_WALMART_PARKING", true))
                        WarningSettingsFragment.disableTruckParkingWarning(context);
                    // Turning general parking on checks the 2704 subtype switch on screen too. It
                    // also calls setTruckStopVisible with -1 when the general and per-chain
                    // truck-stop switches are all off. Each chain key is read with default true,
                    // so an unset key counts as shown and blocks that call; all nine must be
                    // stored false.
                    if (show) {
                        // every truck stop chain is hidden
                        if (!sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_ALL", true)
                                && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PILOT", true)
                                && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_FLYINGJ", true)
                                && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_LOVES", true)
                                && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_AMBEST", true)
                                && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_TA", true)
                                && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_PETRO", true)
                                && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_ROADRANGER", true)
                                && !sharedPreferences.getBoolean("PREFS_TRUCK_STOPS_SHOW_OTHERS", true))
                            TruckStopPrefsFragment.setTruckStopVisible(context, -1);
                        ((SwitchPreference) findPreference("PREFS_SHOW_WALMART_PARKING")).setChecked(true);
                    }
                    break;
                }
                case "PREFS_SHOW_TOLL_BOOTHS": {
                    final boolean show = sharedPreferences.getBoolean(key, false);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000021, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_TOLL_BOOTHS_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_DISTRIBUTION_CENTERS": {
                    final boolean show = sharedPreferences.getBoolean(key, true);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 424990, -1, show);
                    break;
                }
                case "PREFS_SHOW_BORDER_PATROL_STATIONS": {
                    final boolean show = sharedPreferences.getBoolean(key, false);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000025, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_BORDER_PATROL_STATION_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_AGRICULTURAL_INSPECTION_STATIONS": {
                    final boolean show = sharedPreferences.getBoolean(key, true);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000017, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_AGRICULTURAL_INSPECTION_STATIONS_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_TRUCK_SCALES": {
                    final boolean show = sharedPreferences.getBoolean(key, true);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000019, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_TRUCK_SCALES_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_CAT_SCALES": {
                    final boolean show = sharedPreferences.getBoolean(key, true);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000002, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_CAT_SCALES_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_WEIGH_STATIONS": {
                    final boolean show = sharedPreferences.getBoolean(key, true);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 9710, -1, show);
                    if (show) break;
                    MapUtils.getPreferences(context)
                            .edit()
                            .putBoolean("PREFS_WARN_WEIGHSTATION_NEARBY", false)
                            .apply();
                    break;
                }
                case "PREFS_SHOW_USER_REPORTS": {
                    final boolean show = sharedPreferences.getBoolean(key, true);
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 10000020, -1, show);
                    break;
                }
                // A non-boolean value makes the first read throw, and the reset below then
                // unchecks this switch.
                case "PREFS_LARGE_POI_ICONS":
                    sharedPreferences.getBoolean(key, false);
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_GOOGLE_MAP_POIS":
                    sharedPreferences.getBoolean(key, true);
                    break;
                case "PREFS_SHOW_GOOGLE_MAP_POIS_INFO":
                    final boolean showGooglePOIsInfo = sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_ENABLE_STREETVIEW":
                    final boolean enableStreetView = sharedPreferences.getBoolean(key, false);
                    break;
                case "PREFS_ENABLE_STREETVIEW_DESTINATION":
                    final boolean enableStreetViewDestination = sharedPreferences.getBoolean(key, true);
                    break;
                default:
                    // do nothing
                    break;
            }
            // Reached only after a successful read; returning here keeps the reset below from
            // running.
            return;
        } catch (ClassCastException e) {
            // the stored value has the wrong type: put the switch back to its default below
        }
        // Only the on-screen switch state is set below, chosen by the key; this method does not
        // itself write the stored value.
        Preference preference = findPreference(key);
        // Each value passed here matches the default used when that key is read above, for example
        // true for PREFS_SHOW_CAT_SCALES and false for PREFS_SHOW_GAS_STATIONS.
        switch (key) {
            case "PREFS_ENABLE_STREETVIEW_DESTINATION":
            case "PREFS_SHOW_CAT_SCALES":
            case "PREFS_SHOW_DISTRIBUTION_CENTERS":
            case "PREFS_SHOW_RETAIL_OUTLETS":
            case "PREFS_SHOW_ROAD_CLOSURES":
            case "PREFS_SHOW_FAVORITES":
            case "PREFS_SHOW_GOOGLE_MAP_POIS":
            case "PREFS_SHOW_TRUCK_SCALES":
            case "PREFS_SHOW_WEIGH_STATIONS":
            case "PREFS_SHOW_TRUCK_PARKING_SAFE_HAVEN":
            case "PREFS_SHOW_AGRICULTURAL_INSPECTION_STATIONS":
            case "PREFS_SHOW_USER_REPORTS":
                ((SwitchPreference)preference).setChecked(true);
                break;
            // The 2704 parking key and PREFS_SHOW_TRUCK_PARKING2 are reset to true in their own
            // cases, the same value as the first group.
            case "PREFS_SHOW_WALMART_PARKING":
                ((SwitchPreference)preference).setChecked(true);
                break;
            case "PREFS_SHOW_GAS_STATIONS":
            case "PREFS_SHOW_GOOGLE_MAP_POIS_INFO":
            case "PREFS_SHOW_SPEED_LIMIT_CHANGES2":
            case "PREFS_SHOW_TRUCK_DEALERSHIPS":
            case "PREFS_SHOW_RV_CAMPGROUNDS":
            case "PREFS_SHOW_MILE_MARKERS":
            case "PREFS_SHOW_RECEIVING_ENTRANCES":
            case "PREFS_SHOW_SHIPPING_ENTRANCES":
            case "PREFS_SHOW_COLD_STORAGE_ENTRANCES":
            case "PREFS_SHOW_REST_AREAS":
            case "PREFS_SHOW_SPEED_CAMERAS":
            case "PREFS_SHOW_RED_LIGHT_CAMERAS":
            case "PREFS_SHOW_TRUCK_WASHES":
            case "PREFS_SHOW_FITNESS_CENTERS":
            case "PREFS_ENABLE_STREETVIEW":
            case "PREFS_LARGE_POI_ICONS":
            case "PREFS_SHOW_TOLL_BOOTHS":
            case "PREFS_SHOW_BORDER_PATROL_STATIONS":
                ((SwitchPreference)preference).setChecked(false);
                break;
            case "PREFS_SHOW_TRUCK_PARKING2":
                ((SwitchPreference)preference).setChecked(true);
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Opens a child settings screen for two keys by replacing the settings container in a
     * back-stacked transaction, so that back returns here. isAdded guards
     * getParentFragmentManager, which throws when the fragment is not attached.
     */
    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        if (isAdded()) {
            final String prefKey = preference.getKey();
            switch (prefKey) {
                case "PREFS_WARN_POIS_NEARBY": {
                    FragmentManager manager = getParentFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    // The four animations are for enter, exit, and the pair used when the back
                    // stack is popped.
                    transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    // The key is used as the fragment tag, so the child can be found later by that
                    // same key.
                    transaction.replace(R.id.settings_fragment_view, new WarningSettingsFragment(), prefKey);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    // This fragment now pauses and loses its listener while the child is in front;
                    // on return, onResume sees this flag and rebuilds the screen, so values
                    // changed in the child are shown.
                    pendingRefresh = true;
                    break;
                }
                case "PREFS_SHOW_TRUCK_STOPS_BY_CHAIN": {
                    FragmentManager manager = getParentFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.navzoom_in, R.anim.navzoom_out, R.anim.navzoom_in_pop, R.anim.navzoom_out_pop);
                    transaction.replace(R.id.settings_fragment_view, new TruckStopPrefsFragment(), prefKey);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    pendingRefresh = true;
                    break;
                }
            }
        }
        // Both handled keys and all others also go through the default handling, and its result is
        // returned unchanged.
        return super.onPreferenceTreeClick(preference);
    }
}
