/*
 * Reads and writes the app's user settings as typed values over the SharedPreferences returned by
 * getPreferences. Most getters wrap a single lookup in a try/catch so that a key holding the wrong
 * type yields the same default as a missing key. Some settings are stored as strings and parsed to
 * ints, stored inverted, or reduced to a small fixed range before they are returned. The setters
 * write through an editor and call apply(), so each write lands in memory at once and reaches disk
 * in the background. showPoiType also starts a POI category update after it writes its flag.
 */
package app.settings;

import static app.chatbot.MapUtils.getPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.text.style.RelativeSizeSpan;

import androidx.fragment.app.FragmentActivity;

import androidx.core.app.JobIntentService;
import androidx.core.math.MathUtils;
import app.roads.RoadPatterns;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import java.util.Objects;

/**
 * Abstract with only static members, so it is used without an instance. Every state it touches
 * lives in the preferences store, which makes the getters and setters here a shared contract with
 * any other code reading the same keys.
 */
public abstract class SettingsPrefs {

    /**
     * One shared span that draws the text it is applied to at 1.25 times its normal size. Because
     * it is a single static instance, every caller gets the same object.
     */
    public static final RelativeSizeSpan enlargedSpan = new RelativeSizeSpan(1.25F);

    /**
     * SharedPreferences.getBoolean throws ClassCastException when the key exists with a
     * non-boolean value. The catch returns the same false used for a missing key, so a bad stored
     * type looks like "never set".
     */
    public static boolean isShowAlternateRoute(Context context) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        try {
            return getPreferences(context).getBoolean("PREFS_SHOW_ALTERNATE_ROUTE", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Returns a three-state Boolean from an int key. -1 (absent) gives null, so callers can tell
     * "never chosen" apart from an explicit choice. 1 gives TRUE, and any other stored int, such
     * as 0 or 2, gives FALSE. A non-int stored value also falls through to null.
     */
    public static Boolean getShowDirectionAndDegrees(Context context) {
        Boolean result = null;
        try {
            final int current = getPreferences(context).getInt("PREFS_SHOW_DIRECTION_AND_DEGREES", -1);
            if (current != -1) {
                result = current == 1;
            }
        } catch (ClassCastException caughtException) {
            // ignore
        }
        // Stays null when the key is absent or holds the wrong type.
        return result;
    }

    /**
     * Defaults to true both when the key is absent and when its stored type is wrong.
     */
    public static boolean isShowGoogleMapPois(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    /**
     * The key name carries a "2" suffix, so only values written under that exact name are read
     * here.
     */
    public static boolean isHighWindsAlongRoute(Context context) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        try {
            return getPreferences(context).getBoolean("PREFS_HIGH_WINDS_ALONG_THE_ROUTE2", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    /**
     * Defaults to true, which shows hour markers until the user turns them off.
     */
    public static boolean isShowHourMarkers(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_HOUR_MARKERS", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    public static boolean isShowLocalTimezone(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_SHOW_LOCAL_TIMEZONE", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    public static boolean isRouteShowStart(Context context) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        try {
            return getPreferences(context).getBoolean("PREFS_ROUTE_SHOW_START", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Maps a side-menu button id to its own visibility key, and each key defaults to true. Unlike
     * most getters here, there is no ClassCastException catch, so a non-boolean stored value
     * throws to the caller.
     */
    public static boolean isSideMenuItemEnabled(Context context, int buttonId) {
        if (buttonId == R.id.nav_map_buildings) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_BUILDINGS", true);
        }
        if (buttonId == R.id.nav_map_poi) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_POIS", true);
        }
        if (buttonId == R.id.nav_map_satellite) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_SATELLITE", true);
        }
        if (buttonId == R.id.nav_map_terrain) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_TERRAIN", true);
        }
        if (buttonId == R.id.nav_map_traffic) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_TRAFFIC", true);
        }
        if (buttonId == R.id.nav_map_night) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT", true);
        }
        if (buttonId == R.id.nav_odometer) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ODO_REPORT", true);
        }
        if (buttonId == R.id.nav_eld) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ELD_REPORT", true);
        }
        if (buttonId == R.id.nav_list_trips) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ITINERARIES", true);
        }
        if (buttonId == R.id.nav_route_info) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS", true);
        }
        if (buttonId == R.id.nav_do_via) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_VIA", true);
        }
        if (buttonId == R.id.nav_route_overview) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE", true);
        }
        if (buttonId == R.id.nav_high_winds) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS", true);
        }
        if (buttonId == R.id.nav_delete_log) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE", true);
        }
        if (buttonId == R.id.nav_more) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_OPEN_MENU", true);
        }
        if (buttonId == R.id.nav_exit) {
            return getPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_EXIT", true);
        }
        // Any id not in the chain above is reported as disabled, so a new button stays hidden
        // until a branch is added for it.
        return false;
    }

    public static boolean isShowSpeedLimit(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_SHOW_SPEED_LIMIT", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    /**
     * Defaults to false, unlike isShowLocalTimezone, which defaults to true.
     */
    public static boolean isShowTimezone(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_SHOW_TIMEZONE", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * The stored flag means "extra instructions shown", and this method returns its negation. An
     * absent key reads as false, so this returns true (hidden). setExtraInstructionsHidden writes
     * the inverted value, so both must keep the same polarity.
     */
    public static boolean isExtraInstructionsHidden(Context context) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        try {
            return !getPreferences(context).getBoolean("PREFS_EXTRA_INSTRUCTIONS", false);
        } catch (ClassCastException caughtException) {
            // The fallback true matches the absent-key result of !false.
            return true;
        }
    }

    /**
     * Reads the "2"-suffixed key, defaulting to false.
     */
    public static boolean isSmoothMap(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_SMOOTH_MAP2", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Defaults to true, unlike isStreetViewEnabled below, which defaults to false.
     */
    public static boolean isStreetViewDestinationEnabled(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_ENABLE_STREETVIEW_DESTINATION", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    public static boolean isStreetViewEnabled(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_ENABLE_STREETVIEW", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Defaults to true, so the user takes part unless they have opted out.
     */
    public static boolean isSurveyWeighStationParticipation(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_SURVEY_PARTICIPATION_WEIGHSTATION", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    /**
     * Full-screen navigation forces true. Because of the short-circuit ||, the preference is not
     * read at all in that case, and the stored value only matters outside full-screen mode.
     */
    public static boolean isTouchMapToExitNav(Context context) {
        try {
            return NavSettingsFragment.isFullscreenNav(context) || getPreferences(context).getBoolean("PREFS_TOUCH_MAP_TO_EXIT_NAV", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    /**
     * isAnySyncEnabled reads this flag together with the other three sync flags below.
     */
    public static boolean isUseSyncFavorites(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_USE_SYNC_FAVORITES", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    public static boolean isUseSyncItineraries(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_USE_SYNC_ITINERARIES", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Defaults to false, so location sync stays off until it is enabled.
     */
    public static boolean isUseSyncLocation(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_USE_SYNC_LOCATION", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    public static boolean isUseSyncOdometer(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_USE_SYNC_ODOMETER", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Reads the "2"-suffixed key and defaults to true.
     */
    public static boolean isUseEntrances(Context context) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        try {
            return getPreferences(context).getBoolean("PREFS_USE_ENTRANCES2", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    /**
     * disableMaxVolume writes false to this same key.
     */
    public static boolean isUseMaxVolume(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_USE_MAX_VOL", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Drives key selection in getMaxSpeedLimit and getOverSpeedThreshold, so changing this flag
     * switches which stored limits those methods read.
     */
    public static boolean isUseMetric(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_USE_METRIC", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Defaults to false when the key is absent or holds the wrong type.
     */
    public static boolean isUseNorthUp(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_USE_NORTH_UP", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * getShortcutLabel also reads this flag to choose the voice-mode label, and setUseTts writes
     * it.
     */
    public static boolean isUseTts(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_USE_TTS", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    public static boolean isUseZoomControls(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_USE_ZOOMCONTROLS", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    /**
     * Defaults to false, so output is not muted until set.
     */
    public static boolean isVolumeMute(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_VOLUME_IS_MUTE", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Write-only switch: it only ever stores true, and nothing in this class sets the IFTA flag
     * back to false. isIftaEnabled reads the same key.
     */
    public static void enableIfta(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        getPreferences(context).edit().putBoolean("PREFS_ENABLE_IFTA", true).apply();
    }

    /**
     * Defaults to true, so over-speed warnings are on until disabled.
     */
    public static boolean isWarnOverSpeed(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_WARN_OVER_SPEED", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    /**
     * Reduces the stored int to 0, 1 or 2. Only 1 and 2 pass through, while absent (-1), 0 or any
     * other number gives 0. There is no catch, so a non-int stored value throws.
     */
    public static int getDayNightMode(Context context) {
        final int current = getPreferences(context).getInt("DAY_NIGHT_MODE", -1);
        switch (current) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Returns the raw stored int, which is -1 when the key is absent or when setEldStatus was
     * given a value outside 0 to 3.
     */
    public static int getEldStatus(Context context) {
        return getPreferences(context).getInt("ELD_STATUS", -1);
    }

    /**
     * Both conditions must hold: POI category 9710 must be enabled through PoiSettingsFragment,
     * and the warning flag must be true. The flag defaults to true, and a wrong stored type leaves
     * result at true.
     */
    public static boolean shouldWarnWeighStationNearby(Context context) {
        if (PoiSettingsFragment.isPoiCategoryEnabled(context, 9710, null)) {
            boolean result = true;
            try {
                result = getPreferences(context).getBoolean("PREFS_WARN_WEIGHSTATION_NEARBY", true);
            } catch (ClassCastException caughtException) {
                // ignore
            }
            if (result) {
                return true;
            }
        }
        return false;
    }

    /**
     * The speed is stored as a string and parsed here. For example, "45" returns 45. Non-numeric
     * text such as "abc" throws NumberFormatException, and a stored null is turned into a
     * NullPointerException by requireNonNull. Both cases, like a wrong type, return 60.
     */
    public static int getHighWindsMinSpeedMph(Context context) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        try {
            final String string = getPreferences(context).getString("PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH2", RoutePreferencesFragment.defaultWindSpeed);
            return Integer.parseInt(Objects.requireNonNull(string));
        } catch (NumberFormatException | ClassCastException | NullPointerException caughtException) {
            return 60;
        }
    }

    /**
     * A null value removes the key. Otherwise the stored value is the result of
     * RoadPatterns.hash(value), not value itself.
     */
    public static void setAlertsEveryone(Context context, String value) {
        if (value == null) {
            getPreferences(context).edit().remove("ALERTS_EVERYONE").apply();
        } else {
            getPreferences(context).edit()
                    .putString("ALERTS_EVERYONE", RoadPatterns.hash(value))
                    .apply();
        }
    }

    /**
     * The key is chosen from isUseMetric. With metric on, PREFS_MAX_SPEED_LIMIT_METRIC is read,
     * otherwise PREFS_MAX_SPEED_LIMIT_US. Each is a string that defaults to "0", and any parse,
     * type or null failure also returns 0.
     */
    public static int getMaxSpeedLimit(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        final SharedPreferences prefs = getPreferences(context);
        final String key = isUseMetric(context) ? "PREFS_MAX_SPEED_LIMIT_METRIC" : "PREFS_MAX_SPEED_LIMIT_US";
        try {
            final String string = prefs.getString(key, "0");
            return Integer.parseInt(Objects.requireNonNull(string));
        } catch (NumberFormatException | ClassCastException | NullPointerException caughtException) {
            return 0;
        }
    }

    /**
     * Both keys go through one editor, so the hash and its epoch-millisecond timestamp are written
     * or removed together. A null value clears both keys instead of leaving a stale timestamp.
     */
    public static void setAlertsExpiring(Context context, String value) {
        if (value == null) {
            getPreferences(context).edit()
                    .remove("ALERTS_EXPIRING")
                    .remove("ALERTS_EXPIRING_MODIFIED")
                    .apply();
        } else {
            getPreferences(context).edit()
                    .putString("ALERTS_EXPIRING", RoadPatterns.hash(value))
                    .putLong("ALERTS_EXPIRING_MODIFIED", System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * The default comes from NavSettingsFragment.defaultInterval as a string. If that value or the
     * stored one fails to parse, 120 is returned.
     */
    public static int getOverSpeedInterval(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        final SharedPreferences prefs = getPreferences(context);
        try {
            final String string = prefs.getString("PREFS_OVER_SPEED_INTERVAL", NavSettingsFragment.defaultInterval);
            return Integer.parseInt(Objects.requireNonNull(string));
        } catch (NumberFormatException | ClassCastException | NullPointerException caughtException) {
            return 120;
        }
    }

    /**
     * A null in either part clears both keys. Otherwise the parts are concatenated before hashing,
     * so "ab"+"c" and "a"+"bc" hash the same input "abc". The timestamp is written alongside the
     * hash.
     */
    public static void setAlertsUpdate(Context context, String first, String last) {
        if (first == null || last == null) {
            getPreferences(context).edit()
                    .remove("ALERTS_UPDATE")
                    .remove("ALERTS_UPDATE_MODIFIED")
                    .apply();
        } else {
            getPreferences(context).edit()
                    .putString("ALERTS_UPDATE", RoadPatterns.hash(first + last))
                    .putLong("ALERTS_UPDATE_MODIFIED", System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * The metric and US thresholds are kept under separate keys with separate defaults, 20 and 15.
     * Only NumberFormatException and ClassCastException are caught here, and each branch falls
     * back to its own default.
     */
    public static int getOverSpeedThreshold(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        final SharedPreferences prefs = getPreferences(context);
        if (isUseMetric(context)) {
            try {
                final String string = prefs.getString("PREFS_OVER_SPEED_THRESHOLD_METRIC", "20");
                return Integer.parseInt(string);
            } catch (NumberFormatException | ClassCastException caughtException) {
                return 20;
            }
        } else {
            try {
                final String string = prefs.getString("PREFS_OVER_SPEED_THRESHOLD_US", "15");
                return Integer.parseInt(string);
            } catch (NumberFormatException | ClassCastException caughtException) {
                return 15;
            }
        }
    }

    /**
     * A null value removes the key, and any other value is stored as its RoadPatterns.hash result.
     */
    public static void setAlertsUser(Context context, String value) {
        if (value == null) {
            getPreferences(context).edit()
                    .remove("ALERTS_USER")
                    .apply();
        } else {
            getPreferences(context).edit()
                    .putString("ALERTS_USER", RoadPatterns.hash(value))
                    .apply();
        }
    }

    /**
     * Reads a point saved by savePoint under prefix plus ":X" and ":Y". For example, prefix "fab"
     * reads "fab:X" and "fab:Y". Either coordinate is -1 when missing, and prefix must be non-null
     * because concat is called on it.
     */
    public static Point getSavedPoint(Context context, String prefix) {
        final Point point = new Point();
        final SharedPreferences prefs = getPreferences(context);
        point.x = prefs.getInt(prefix.concat(":X"), -1);
        point.y = prefs.getInt(prefix.concat(":Y"), -1);
        return point;
    }

    /**
     * With clear true the flag is removed, and otherwise it is set to true. The argument means
     * "clear", not the value to store.
     */
    public static void setLocationAutosyncComplete(JobIntentService context, boolean clear) {
        if (clear) {
            getPreferences(context).edit()
                    .remove("LOCATION_AUTOSYNC_COMPLETE")
                    .apply();
        } else {
            getPreferences(context).edit()
                    .putBoolean("LOCATION_AUTOSYNC_COMPLETE", true)
                    .apply();
        }
    }

    /**
     * Maps the -1 sentinel for an absent key to null. Any stored int, including 0, is returned as
     * is.
     */
    public static Integer getUserRegistered(Context context) {
        final int current = getPreferences(context).getInt("USER_REGISTERED", -1);
        return current == -1 ? null : current;
    }

    /**
     * Only 0, 1, 2 and 3 are stored as given. Any other status is stored as -1, the same value
     * getEldStatus returns for an absent key.
     */
    public static void setEldStatus(Context context, int status) {
        switch (status) {
            case 0:
            case 1:
            case 2:
            case 3:
                getPreferences(context).edit().putInt("ELD_STATUS", status).apply();
                break;
            default:
                getPreferences(context).edit().putInt("ELD_STATUS", -1).apply();
        }
    }

    /**
     * The stored int is first clamped to 7 to 13 and then mapped to a width factor. For example, 5
     * clamps to 7 and gives 0.25, 20 clamps to 13 and gives 4, and the default 10 falls to the
     * default case and gives 1.
     */
    public static float getRouteWidth(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            int current = getPreferences(context).getInt("PREFS_WIDTH_ROUTE1", 10);
            current = MathUtils.clamp(current, 7, 13);
            switch (current) {
                case 7:
                    return 0.25F;
                case 8:
                    return 0.5F;
                case 9:
                    return 0.75F;
                case 11:
                    return 2F;
                case 12:
                    return 3F;
                case 13:
                    return 4F;
                default:
                    return 1F;
            }
        } catch (ClassCastException caughtException) {
            // A non-int stored value also yields the 1x width.
            return 1F;
        }
    }

    /**
     * A null date removes the key instead of storing a value.
     */
    public static void setEldStatusTime(Context context, Long modifiedDate) {
        if (modifiedDate == null) {
            getPreferences(context).edit().remove("ELD_STATUS_TIME").apply();
        } else {
            getPreferences(context).edit().putLong("ELD_STATUS_TIME", modifiedDate).apply();
        }
    }

    /**
     * Only the three shortcut ids have keys, and any other id is treated as "0" (unassigned). A
     * stored code becomes a localized label: "1", "2", "4" and "5" give fixed labels, while "6"
     * gives a label that follows the current TTS setting. Codes such as "3", or anything unlisted,
     * return null.
     */
    public static String getShortcutLabel(Context context, int id) {
        String value;
        try {
            if (id == R.id.nav_shortcut_param_1) {
                value = getPreferences(context).getString("PREFS_ASSIGN_SHORTCUT_1", "0");
            } else if (id == R.id.nav_shortcut_param_2) {
                value = getPreferences(context).getString("PREFS_ASSIGN_SHORTCUT_2", "0");
            } else if (id == R.id.nav_shortcut_param_3) {
                value = getPreferences(context).getString("PREFS_ASSIGN_SHORTCUT_3", "0");
            } else {
                value = "0";
            }
        } catch (ClassCastException caughtException) {
            value = "0";
        }
        // The "0" check returns null for an unassigned shortcut before the switch runs.
        if (!"0".equals(value)) {
            switch (value) {
                case "1":
                    return context.getString(R.string.set_assign_shortcut_poi_gas);
                case "2":
                    return context.getString(R.string.set_assign_shortcut_poi_food);
                case "4":
                    return context.getString(R.string.set_assign_shortcut_poi_truck_parking);
                case "5":
                    return context.getString(R.string.set_assign_shortcut_poi_walmart_parking);
                case "6":
                    // The label shows the current voice state, so it reads isUseTts each time it
                    // is built.
                    boolean enabled = isUseTts(context);
                    if (enabled) {
                        return context.getString(R.string.set_assign_shortcut_voice_mode_enabled);
                    } else {
                        return context.getString(R.string.set_assign_shortcut_voice_mode_disabled);
                    }
            }
        }
        return null;
    }

    /**
     * Writes the id as given. With SharedPreferences, putString with null removes the key.
     */
    public static void setFavoritesDriveId(Context context, String value) {
        getPreferences(context).edit()
                .putString("FAVORITES_DOT_WAY_ENCODED_DRIVE_ID", value)
                .apply();
    }

    /**
     * Same parse pattern as getHighWindsMinSpeedMph, with
     * RoutePreferencesFragment.defaultGustSpeed as the string default. On any failure it returns
     * RoutePreferencesFragment.defaultWindSpeedValue.
     */
    public static int getWindGustsMinSpeedMph(Context context) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        try {
            final String string = getPreferences(context).getString("PREFS_WIND_GUSTS_ALONG_THE_ROUTE_MIN_SPEED_MPH2", RoutePreferencesFragment.defaultGustSpeed);
            return Integer.parseInt(Objects.requireNonNull(string));
        } catch (NumberFormatException | ClassCastException | NullPointerException caughtException) {
            return RoutePreferencesFragment.defaultWindSpeedValue;
        }
    }

    /**
     * Context is the second argument here, unlike most methods in this class.
     */
    public static void setFavoritesModifiedDate(long value, Context context) {
        getPreferences(context).edit()
                .putLong("FAVORITES_DOT_WAY_MODIFIED_DATE", value)
                .apply();
    }

    /**
     * Defaults to false, so turn markers stay hidden until enabled.
     */
    public static boolean isShowTurnMarkers(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_TURN_MARKERS", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Stored as given, and a null value removes the key.
     */
    public static void setItinerariesDriveId(Context context, String value) {
        getPreferences(context).edit()
                .putString("ITINERARIES_DOT_ITR_ENCODED_DRIVE_ID", value)
                .apply();
    }

    /**
     * The || stops at the first enabled flag, so the later sync keys are only read when the
     * earlier ones are false.
     */
    public static boolean isAnySyncEnabled(Context context) {
        return isUseSyncFavorites(context) || isUseSyncOdometer(context) || isUseSyncItineraries(context) || isUseSyncLocation(context);
    }

    /**
     * Same argument order as setFavoritesModifiedDate, with value first and context second.
     */
    public static void setItinerariesModifiedDate(long value, Context context) {
        getPreferences(context).edit()
                .putLong("ITINERARIES_DOT_ITR_MODIFIED_DATE", value)
                .apply();
    }

    /**
     * Defaults to true, so via points are removed automatically unless disabled.
     */
    public static boolean isAutoRemoveVia(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_AUTO_REMOVE_VIA", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    /**
     * Writes both coordinates in one editor under prefix plus ":X" and ":Y", the keys
     * getSavedPoint reads.
     */
    public static void savePoint(Context context, int x, int y, String prefix) {
        getPreferences(context).edit()
                .putInt(prefix.concat(":X"), x)
                .putInt(prefix.concat(":Y"), y)
                .apply();
    }

    public static boolean isAvoidBorderCrossings(Context context) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        try {
            return getPreferences(context).getBoolean("PREFS_AVOID_BORDER_CROSSINGS", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Stores 1 only when value equals 1, and 0 for any other number, so getUserRegistered can
     * return just 0 or 1 after this.
     */
    public static void setUserRegistered(Context context, Integer value) {
        getPreferences(context).edit().putInt("USER_REGISTERED", value == 1 ? 1 : 0).apply();
    }

    /**
     * Tolls count as avoided only when RoutePreferencesFragment.isMinimizeTolls is also true.
     * Because of the short-circuit &&, this flag is not read when minimizing is off.
     */
    public static boolean isAvoidTolls(Context context) {
        try {
            return RoutePreferencesFragment.isMinimizeTolls(context) && getPreferences(context).getBoolean("PREFS_AVOID_TOLLS", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }


    /**
     * Only turns categories on and never off. Each listed category id sets its own visibility flag
     * and then asks PoiJobIntentService to update that category, passing -1 where no subtype
     * applies. Ids not listed are ignored, and 9522 is handed to TruckStopPrefsFragment with the
     * subtype instead.
     */
    public static void showPoiType(Context context, int type, Integer subtype) {
        switch (type) {
            case 5540:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_GAS_STATIONS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 5540, -1, true);
                break;
            case 7897:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_REST_AREAS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 7897, -1, true);
                break;
            case 9522:
                TruckStopPrefsFragment.setTruckStopVisible(context, subtype);
                break;
            case 9710:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_WEIGH_STATIONS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 9710, -1, true);
                break;
            case 9719:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_DEALERSHIPS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 9719, -1, true);
                break;
            case 9720:
                // The null check comes before the comparison because comparing a null Integer to
                // an int would unbox it and throw. Only subtype 2704 selects the separate key and
                // passes its subtype to the service.
                if (subtype != null && subtype == 2704) {
                    getPreferences(context).edit().putBoolean("PREFS_SHOW_WALMART_PARKING", true).apply();
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 9720, 2704, true);
                } else {
                    getPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_PARKING2", true).apply();
                    PoiJobIntentService.startUpdateCategoryVisibility(context, 9720, -1, true);
                }
                break;
            case 424990:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_DISTRIBUTION_CENTERS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 424990, -1, true);
                break;
            case 10000001:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_MILE_MARKERS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000001, -1, true);
                break;
            case 10000002:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_CAT_SCALES", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000002, -1, true);
                break;
            case 10000003:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_WASHES", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000003, -1, true);
                break;
            case 10000005:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_SPEED_CAMERAS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000005, -1, true);
                break;
            case 10000009:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_RED_LIGHT_CAMERAS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000009, -1, true);
                break;
            case 10000010:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_RETAIL_OUTLETS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000010, -1, true);
                break;
            case 10000011:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_SHIPPING_ENTRANCES", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000011, -1, true);
                break;
            case 10000012:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_RECEIVING_ENTRANCES", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000012, -1, true);
                break;
            case 10000014:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_COLD_STORAGE_ENTRANCES", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000014, -1, true);
                break;
            case 10000017:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_AGRICULTURAL_INSPECTION_STATIONS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000017, -1, true);
                break;
            case 10000019:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_SCALES", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000019, -1, true);
                break;
            case 10000020:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_USER_REPORTS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000020, -1, true);
                break;
            case 10000021:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_TOLL_BOOTHS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000021, -1, true);
                break;
            case 10000023:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_FITNESS_CENTERS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000023, -1, true);
                break;
            case 10000025:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_BORDER_PATROL_STATIONS", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000025, -1, true);
                break;
            case 10000026:
                getPreferences(context).edit().putBoolean("PREFS_SHOW_TRUCK_PARKING_SAFE_HAVEN", true).apply();
                PoiJobIntentService.startUpdateCategoryVisibility(context, 10000026, -1, true);
                break;
        }
    }

    public static boolean isAvoidTunnels(Context context) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        try {
            return getPreferences(context).getBoolean("PREFS_AVOID_TUNNELS", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Stores the negation of value, so setting "hidden" true writes false to
     * PREFS_EXTRA_INSTRUCTIONS. isExtraInstructionsHidden reads it back with the same inversion.
     */
    public static void setExtraInstructionsHidden(Context context, boolean value) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        getPreferences(context).edit().putBoolean("PREFS_EXTRA_INSTRUCTIONS", !value).apply();
    }

    /**
     * Reads the "3"-suffixed key and defaults to false.
     */
    public static boolean isAvoidWeighStations(Context context) {
        String defaultSetting = RoutePreferencesFragment.defaultRouteType;
        try {
            return getPreferences(context).getBoolean("PREFS_AVOID_WEIGH_STATIONS3", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Writes the flag read by isUseSyncFavorites and isAnySyncEnabled.
     */
    public static void setUseSyncFavorites(Context context, boolean value) {
        getPreferences(context).edit().putBoolean("PREFS_USE_SYNC_FAVORITES", value).apply();
    }

    /**
     * Defaults to false, while isShowHighwayShields below defaults to true.
     */
    public static boolean isShowBigHighwayShields(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_SHOW_BIG_HIGHWAY_SHIELDS", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    public static void setUseSyncItineraries(Context context, boolean value) {
        getPreferences(context).edit().putBoolean("PREFS_USE_SYNC_ITINERARIES", value).apply();
    }

    /**
     * Defaults to false when the key is absent or holds the wrong type.
     */
    public static boolean isEldEnabled(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_ELD", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    public static void setUseSyncOdometer(Context context, boolean value) {
        getPreferences(context).edit().putBoolean("PREFS_USE_SYNC_ODOMETER", value).apply();
    }

    /**
     * Devices at Build.VERSION_CODES.S (API 31) or above read a separate key that defaults to
     * false. Older devices read their own key, which defaults to true. The catch returns the
     * default that matches the device's branch.
     */
    public static boolean isForceGpsProvider(Context context) {
        final boolean isA12OrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        try {
            if (isA12OrAbove)
                return getPreferences(context).getBoolean("PREFS_FORCE_GPS_PROVIDER_A12_AND_ABOVE", false);
            else
                return getPreferences(context).getBoolean("PREFS_FORCE_GPS_PROVIDER_A11_AND_BELOW", true);
        } catch (ClassCastException caughtException) {
            return !isA12OrAbove;
        }
    }

    /**
     * Writes false to the key read by isUseMaxVolume.
     */
    public static void disableMaxVolume(Context activityRef) {
        getPreferences(activityRef).edit().putBoolean("PREFS_USE_MAX_VOL", false).apply();
    }

    public static boolean isShowHighwayShields(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_SHOW_HIGHWAY_SHIELDS", true);
        } catch (ClassCastException caughtException) {
            return true;
        }
    }

    /**
     * Writes false to the key read by isUseMetric, so later calls to getMaxSpeedLimit and
     * getOverSpeedThreshold use the US keys.
     */
    public static void disableMetric(Context context) {
        getPreferences(context).edit().putBoolean("PREFS_USE_METRIC", false).apply();
    }

    /**
     * Defaults to false until enableIfta writes true.
     */
    public static boolean isIftaEnabled(Context context) {
        String defaultSetting = NavSettingsFragment.defaultInterval;
        try {
            return getPreferences(context).getBoolean("PREFS_ENABLE_IFTA", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Writes the flag read by isUseTts and by the voice-mode shortcut label.
     */
    public static void setUseTts(Context context, boolean value) {
        getPreferences(context).edit().putBoolean("PREFS_USE_TTS", value).apply();
    }

    /**
     * Defaults to false when the key is absent or holds the wrong type.
     */
    public static boolean isNightMapOnly(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_NIGHT_MAP_ONLY", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

    /**
     * Same pattern as the other boolean getters: false for an absent key or a wrong stored type.
     */
    public static boolean isAlternateRoadNames(Context context) {
        try {
            return getPreferences(context).getBoolean("PREFS_ALTERNATE_ROAD_NAMES", false);
        } catch (ClassCastException caughtException) {
            return false;
        }
    }

}
