/*
 * Static helpers for a navigation app that turn route, location and time data into display text,
 * map camera moves and Android platform calls. Turn instructions flow from buildInstructionText
 * into applySpansFromText, which hands each road name to buildShieldText; there it is replaced by
 * a rendered road shield image or, failing that, styled through applySpans. The location-follow
 * methods updateCameraForLocation and updateCameraWithSpeed derive a zoom and tilt, store the zoom
 * in the shared cachedZoom field and pass the result to updateCamera, which reads cameraState to
 * continue a running animation. Icon spans, tinted drawables and marker bitmaps are built lazily
 * and kept in static fields and maps, so every caller shares the same objects. Other methods parse
 * vehicle and place strings, format distances, durations and dates, and read typed Parcelables
 * from Bundles and Intents across platform versions.
 */
package app.chatbot;

import androidx.core.content.ContextCompat;
import app.database.CursorWindowPool;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.dialogs.DoubleInputDialog;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import app.roads.RoadPatterns;
import app.route.Placemark;
import app.route.RouteManager;
import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;
import app.storage.GeoMath;
import app.ui.VisibilityAnimatorListener;
import app.validation.ResponseValidator;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.ui.IconGenerator;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.MetricVehicle;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static members, and the abstract modifier keeps it from being instantiated. The
 * static fields below are process-wide state that the methods read and write, and nothing here
 * synchronizes access to them.
 */
public abstract class MapUtils {
    /**
     * Zoom last computed by updateCameraForLocation or updateCameraWithSpeed. It stays null until
     * one of them recomputes, and it is reused as the target zoom on calls that skip recomputation
     * because too little time has passed since the last location update.
     */
    public static Float cachedZoom;
    /**
     * Read by updateCamera: while its started flag is set, any camera value a caller leaves null
     * is taken from the position that animation is heading to. A new move therefore continues from
     * there instead of from the half-animated live camera.
     */
    public static CameraAnimationCallback cameraState;
    /**
     * Icon spans for getGpsStatusText, getPlaceIconLabel and getPoiCategoryLabel, in day, night
     * and warning variants. Each is built on first use from the context passed at that time and
     * then reused for every later call, so the icons keep the colour and bounds they were created
     * with.
     */
    public static ImageSpan satelliteFixDaySpan;
    public static ImageSpan satelliteFixNightSpan;
    public static ImageSpan noSatelliteFixSpan;
    public static ImageSpan accuracyDaySpan;
    public static ImageSpan accuracyNightSpan;
    public static ImageSpan poorAccuracySpan;
    public static ImageSpan altitudeDaySpan;
    public static ImageSpan altitudeNightSpan;
    public static ImageSpan noAltitudeSpan;
    public static ImageSpan exitIconDaySpan;
    public static ImageSpan exitIconNightSpan;
    public static ImageSpan placeIconDaySpan;
    public static ImageSpan placeIconNightSpan;
    /**
     * Minutes per hour, 60, derived from TimeUnit; the duration formatters use it as divisor and
     * modulus to split totals into hours and minutes.
     */
    public static final int HOUR_MINUTES = Long.valueOf(TimeUnit.HOURS.toMinutes(1L)).intValue();
    /**
     * Tinted drawables keyed by resource id, colour and blend mode, filled by getTintedDrawable;
     * every caller asking for the same key gets the same Drawable instance.
     */
    public static final HashMap drawableCache;
    /**
     * Marker bitmap descriptors keyed by resource id, requested width and height and colour,
     * filled by getMarkerIcon.
     */
    public static final HashMap descriptorCache;
    /**
     * showDialog appends every dialog it is given here before showing it.
     */
    public static final ArrayList openDialogs;

    static {
        Long.valueOf(TimeUnit.DAYS.toMinutes(1L)).intValue();
        drawableCache = new HashMap<>();
        descriptorCache = new HashMap<>();
        openDialogs = new ArrayList<>();
    }

    /**
     * Returns the hour, 0 to 23, of an epoch-millisecond time in the device's default zone. On API
     * 26+ java.time reads it directly. Older releases format the time with the pattern "H" and
     * parse the text back, and Locale.US keeps the digits ASCII so Integer.parseInt can read them:
     * a local time of 14:05 formats as "14" and returns 14.
     */
    public static int getHourOfDay(long time) {
        if (Build.VERSION.SDK_INT >= 26) {
            return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).getHour();
        }
        Locale locale = Locale.US;
        DateFormat format = new SimpleDateFormat("H", locale);
        Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), locale);
        calendar.setTimeInMillis(time);
        return Integer.parseInt(format.format(calendar.getTime()));
    }

    public static LatLon toLatLon(LatLng latLng) {
        return new LatLon(latLng.latitude, latLng.longitude);
    }

    /**
     * Returns the maximum speed limit preference with its sign set by the unit setting: a stored 5
     * gives -5 with metric units and 5 otherwise. A stored value of zero or below gives 0, so a
     * non-zero result's sign alone separates metric from imperial.
     */
    public static int getSignedOffset(Context context) {
        int offset;
        if (SettingsPrefs.getMaxSpeedLimit(context) > 0) {
            boolean metric = SettingsPrefs.isUseMetric(context);
            offset = SettingsPrefs.getMaxSpeedLimit(context);
            if (metric) {
                offset *= -1;
            }
        } else {
            offset = 0;
        }
        return offset;
    }

    /**
     * Keeps corner order, southwest then northeast, when converting map bounds to the route
     * library type.
     */
    public static LatLonBounds toLatLonBounds(LatLngBounds bounds) {
        return new LatLonBounds(toLatLon(bounds.southwest), toLatLon(bounds.northeast));
    }

    /**
     * Opens the file for writing, replacing existing content, through NIO on API 26+ and
     * FileOutputStream before that; the caller owns the stream and must close it.
     */
    public static OutputStream openOutputStream(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            return Files.newOutputStream(file.toPath());
        }
        return new FileOutputStream(file);
    }

    /**
     * Lowercases the text with the default locale and copies every span onto the same start and
     * end offsets, with flags reset to 0. The offsets line up only when lowercasing keeps the
     * length, which applyStyleSpans relies on when it searches the lowered copy and styles the
     * original.
     */
    public static SpannableString toLowerCaseKeepSpans(CharSequence cs) {
        SpannableString unchanged = new SpannableString(cs);
        Object[] spansList = unchanged.getSpans(0, unchanged.length(), Object.class);
        SpannableString result = new SpannableString(cs.toString().toLowerCase());

        for (Object span : spansList) {
            result.setSpan(span, unchanged.getSpanStart(span), unchanged.getSpanEnd(span), 0);
        }
        return result;
    }

    /**
     * Formats the device hash for the key "ttt" for display in blocks of four. Only a hash whose
     * length is a multiple of four is grouped; any other length is returned exactly as received.
     * For a 20-character hash the result is five blocks with four joins between them.
     */
    public static String getGroupedCode() {
        String code = RouteManager.getInstance().getDeviceHash("ttt");
        if (code.length() % 4 == 0) {
            // Split into blocks of four: a plain hyphen before the fifth block, non-breaking hyphens elsewhere
            StringBuilder builder = new StringBuilder();
            int next;
            for (int start = 0; start < code.length(); start = next) {
                if (builder.length() > 0) {
                    // Blocks start at 0, 4, 8, 12 and 16, so start equals 16 exactly when the
                    // fifth block is about to be appended; a hash longer than 20 characters gets
                    // non-breaking hyphens again from the sixth block on.
                    if (start == 16) {
                        builder.append("-");
                    } else {
                        builder.append("\u2011");
                    }
                }
                next = start + 4;
                builder.append(code, start, next);
            }
            code = builder.toString();
        }
        return code;
    }

    /**
     * Lowercases only the first character with the default locale, so "Exit" becomes "exit"; null
     * and empty strings come back unchanged.
     */
    public static String decapitalize(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        return input.substring(0, 1).toLowerCase() + input.substring(1);
    }

    /**
     * Reads a Parcelable of the given class from a Bundle, returning null when the key is missing
     * or holds another type. Setting the class loader first lets the Bundle unparcel app classes.
     * API 34+ uses the typed getter; older releases read untyped, and the isInstance check turns a
     * wrong type into null so clazz.cast never throws.
     */
    public static <T extends Parcelable> T getParcelableFromBundle(Bundle bundle, String key, Class<T> clazz) {
        bundle.setClassLoader(clazz.getClassLoader());
        Object value;
        if (Build.VERSION.SDK_INT >= 34) {
            value = bundle.getParcelable(key, clazz);
        } else {
            value = bundle.getParcelable(key);
            if (!clazz.isInstance(value)) {
                value = null;
            }
        }
        return clazz.cast(value);
    }

    /**
     * Parses a comma-separated vehicle spec such as "m,20,3,4,30000|10000,1|3,5,1,0". The fields
     * are an optional unit prefix, length, width, height, weights, hazmat classes, axles, trailers
     * and the fifth-wheel flag. Returns null when the text does not match, when there are more
     * trailers than weights, or when building fails.
     */
    public static Vehicle parseVehicle(String value) {
        // The pattern fixes the ranges. Axles run 2 to 33, trailers 0 to 3, and there are at most
        // three weights. Hazmat is either "0" or up to nine single digits 1 to 9, and the fifth wheel
        // is 0 or 1. The group numbers used below depend on this exact group order.
        Matcher matcher = Pattern.compile("^(?:(us|m),)?(\\d+),(\\d+),(\\d+),(\\d+(?:\\|\\d+){0,2}),(0|[1-9](?:\\|[1-9]){0,8}),(3[0-3]|[1-2]\\d|[2-9]),([0-3]),([01])$")
                .matcher(value);
        // Any deviation from the pattern, such as an axle count of 34 or a tenth hazmat class,
        // rejects the whole string.
        if (!matcher.matches()) {
            return null;
        }
        String units = matcher.group(1);
        // Only the "m" prefix selects metric; "us" and a missing prefix both start from the US
        // preset. The builder below is seeded from this base vehicle, which also fixes its unit
        // system.
        boolean metric = units != null && !"us".equals(units);
        RelativeSizeSpan unusedSpan = SettingsPrefs.enlargedSpan;
        Vehicle vehicle;
        if (metric) {
            vehicle = VehicleSettingsFragment.defaultVehicleForLocale();
        } else {
            vehicle = Vehicle.preset(17);
        }
        String trailersText = matcher.group(8);
        Objects.requireNonNull(trailersText);
        // Trailers are parsed before the weights because their count decides whether the weight
        // list is long enough.
        int trailers = Integer.parseInt(trailersText);

        // Up to three '|'-separated weights; a malformed value resets the first one
        int weight = 0;
        int trailerWeight = 0;
        int secondTrailerWeight = 0;
        String weightsText = matcher.group(5);
        if (weightsText != null) {
            String[] weights = weightsText.split("\\|");
            int length = weights.length;
            // Each trailer needs a weight entry: "m,20,3,4,30000,0,5,2,0" lists one weight and two
            // trailers, so it returns null, while "m,20,3,4,30000|10000,0,5,1,0" passes.
            if (trailers > length) {
                return null;
            }
            // The pattern guarantees digits, so NumberFormatException can only come from a value
            // beyond the int range. Parsing runs from the last weight to the first: for
            // "99999999999|5000", trailerWeight becomes 5000 before weights[0] overflows and
            // weight is set back to 0.
            try {
                if (length == 3) {
                    secondTrailerWeight = Integer.parseInt(weights[2]);
                }
                if (length == 2 || length == 3) {
                    trailerWeight = Integer.parseInt(weights[1]);
                }
                weight = Integer.parseInt(weights[0]);
            } catch (NumberFormatException e) {
                weight = 0;
            }
        }

        // Hazmat classes become a bit set by ORing Vehicle.hazmatFlag for each listed digit, and
        // "0" leaves hazmat at 0. Because flags is copied into hazmat only after the loop, a
        // failure partway leaves hazmat at 0 even when earlier classes were read.
        int hazmat = 0;
        try {
            String hazmatText = matcher.group(6);
            if (hazmatText != null && !"0".equals(hazmatText)) {
                String[] classes = hazmatText.split("\\|");
                int flags = 0;
                for (String hazmatClass : classes) {
                    flags |= Vehicle.hazmatFlag(Integer.parseInt(hazmatClass));
                }
                hazmat = flags;
            }
        } catch (NumberFormatException e) {
        }

        // The catch also covers NumberFormatException, a subclass of IllegalArgumentException, so
        // an overflowing length, width, height or axle count yields null instead of an exception,
        // as does an IllegalArgumentException from build().
        try {
            int unitSystem = vehicle.getUnitSystem();
            Vehicle.Builder builder;
            // Unit system 1 is copied through MetricVehicle.Builder and 2 through
            // SAEVehicle.Builder, with the cast matching that system; any other value is thrown
            // here and becomes null in the catch.
            if (unitSystem == 1) {
                builder = new MetricVehicle.Builder((MetricVehicle) vehicle);
            } else if (unitSystem == 2) {
                builder = new SAEVehicle.Builder((SAEVehicle) vehicle);
            } else {
                throw new IllegalArgumentException("wrong unit system");
            }
            String lengthText = matcher.group(2);
            Objects.requireNonNull(lengthText);
            // Dimensions and weights go into the builder exactly as written in the string; no unit
            // conversion happens here.
            builder.length = Integer.parseInt(lengthText);
            String widthText = matcher.group(3);
            Objects.requireNonNull(widthText);
            builder.width = Integer.parseInt(widthText);
            String heightText = matcher.group(4);
            Objects.requireNonNull(heightText);
            builder.height = Integer.parseInt(heightText);
            builder.weight = weight;
            builder.weight2 = trailerWeight;
            builder.weight3 = secondTrailerWeight;
            builder.hazmat = hazmat;
            String axlesText = matcher.group(7);
            Objects.requireNonNull(axlesText);
            builder.axles = Integer.parseInt(axlesText);
            builder.trailers = trailers;
            // The pattern allows only 0 or 1 here, and only "1" sets the fifth-wheel flag.
            builder.fifthWheel = "1".equals(matcher.group(9));
            return builder.build();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads a GeoPlace array extra. API 34+ uses the typed getter; older releases read it untyped,
     * and toGeoPlaceArray nulls out any element that is not a GeoPlace. A missing extra gives
     * null.
     */
    public static Parcelable[] getGeoPlacesExtra(Intent intent, String name) {
        intent.setExtrasClassLoader(GeoPlace.class.getClassLoader());
        return toGeoPlaceArray(Build.VERSION.SDK_INT >= 34
                ? intent.getParcelableArrayExtra(name, GeoPlace.class)
                : intent.getParcelableArrayExtra(name));
    }

    /**
     * Maps a Placemark type code to its instruction icon through getTintedDrawable, with several
     * codes sharing one drawable. Most codes use the caller's colour with MULTIPLY, which scales
     * the icon's own colours by it. Codes passed a null colour skip tinting and caching inside
     * getTintedDrawable, so those icons keep their drawn colours whatever colour the caller asks
     * for.
     */
    public static Drawable getInstructionIcon(FragmentActivity activity, Placemark mi, Integer color) {
        switch (mi.type) {
            case 36:
                return getTintedDrawable(activity, 2131231511, color, PorterDuff.Mode.MULTIPLY);
            case 37:
                return getTintedDrawable(activity, 2131231512, color, PorterDuff.Mode.MULTIPLY);
            case 100:
                return getTintedDrawable(activity, 2131231497, color, PorterDuff.Mode.MULTIPLY);
            case 101:
                return getTintedDrawable(activity, 2131231498, color, PorterDuff.Mode.MULTIPLY);
            case 500:
                return getTintedDrawable(activity, 2131231521, color, PorterDuff.Mode.MULTIPLY);
            case 501:
                return getTintedDrawable(activity, 2131231520, color, PorterDuff.Mode.MULTIPLY);
            case 1:
                return getTintedDrawable(activity, 2131231508, color, PorterDuff.Mode.MULTIPLY);
            case 2:
                return getTintedDrawable(activity, 2131231517, color, PorterDuff.Mode.MULTIPLY);
            case 3:
                return getTintedDrawable(activity, 2131231514, color, PorterDuff.Mode.MULTIPLY);
            case 4:
                return getTintedDrawable(activity, 2131231518, color, PorterDuff.Mode.MULTIPLY);
            case 5:
            case 7:
                return getTintedDrawable(activity, 2131231499, color, PorterDuff.Mode.MULTIPLY);
            case 6:
                return getTintedDrawable(activity, 2131231511, color, PorterDuff.Mode.MULTIPLY);
            case 8:
                return getTintedDrawable(activity, 2131231519, null, PorterDuff.Mode.SRC_IN);
            case 9:
                return getTintedDrawable(activity, 2131231502, null, PorterDuff.Mode.SRC_IN);
            case 12:
                return getTintedDrawable(activity, 2131231522, null, PorterDuff.Mode.SRC_IN);
            case 1000:
                return getTintedDrawable(activity, 2131231510, null, PorterDuff.Mode.SRC_IN);
            case 10000:
            case 280000:
                return getTintedDrawable(activity, 2131231509, color, PorterDuff.Mode.MULTIPLY);
            case 30000:
            case 300000:
                return getTintedDrawable(activity, 2131231515, color, PorterDuff.Mode.MULTIPLY);
            case 240000:
                return getTintedDrawable(activity, 2131231508, color, PorterDuff.Mode.MULTIPLY);
            case 260000:
                return getTintedDrawable(activity, 2131231514, color, PorterDuff.Mode.MULTIPLY);
            case 23:
                return getTintedDrawable(activity, 2131231499, color, PorterDuff.Mode.MULTIPLY);
            case 24:
            case 28:
                return getTintedDrawable(activity, 2131231508, color, PorterDuff.Mode.MULTIPLY);
            case 25:
            case 29:
                return getTintedDrawable(activity, 2131231517, color, PorterDuff.Mode.MULTIPLY);
            case 26:
            case 30:
                return getTintedDrawable(activity, 2131231514, color, PorterDuff.Mode.MULTIPLY);
            case 27:
            case 31:
                return getTintedDrawable(activity, 2131231518, color, PorterDuff.Mode.MULTIPLY);
            case 32:
                return getTintedDrawable(activity, 2131231505, color, PorterDuff.Mode.MULTIPLY);
            case 33:
                return getTintedDrawable(activity, 2131231506, color, PorterDuff.Mode.MULTIPLY);
            // These eight codes, the eight 130000-series codes below and type 8 all use one
            // untinted drawable.
            case 140000:
            case 140001:
            case 140002:
            case 140003:
            case 140004:
            case 140005:
            case 140006:
            case 140007:
                return getTintedDrawable(activity, 2131231519, null, PorterDuff.Mode.SRC_IN);
            case 15:
            case 18:
            case 19:
                return getTintedDrawable(activity, 2131231499, color, PorterDuff.Mode.MULTIPLY);
            case 16:
                return getTintedDrawable(activity, 2131231517, color, PorterDuff.Mode.MULTIPLY);
            case 17:
                return getTintedDrawable(activity, 2131231518, color, PorterDuff.Mode.MULTIPLY);
            case 104:
                return getTintedDrawable(activity, 2131231514, color, PorterDuff.Mode.MULTIPLY);
            case 105:
                return getTintedDrawable(activity, 2131231508, color, PorterDuff.Mode.MULTIPLY);
            case 106:
            case 107:
                return getTintedDrawable(activity, 2131231499, color, PorterDuff.Mode.MULTIPLY);
            case 1003:
                return getTintedDrawable(activity, 2131231516, null, PorterDuff.Mode.SRC_IN);
            case 1004:
                return getTintedDrawable(activity, 2131231513, null, PorterDuff.Mode.SRC_IN);
            case 1005:
            case 1007:
                return getTintedDrawable(activity, 2131231507, null, PorterDuff.Mode.SRC_IN);
            case 1006:
            case 1008:
                return getTintedDrawable(activity, 2131231500, null, PorterDuff.Mode.SRC_IN);
            case 90000:
            case 90003:
            case 90006:
            case 90009:
                return getTintedDrawable(activity, 2131231503, null, PorterDuff.Mode.SRC_IN);
            case 90001:
            case 90004:
            case 90007:
            case 90010:
                return getTintedDrawable(activity, 2131231504, null, PorterDuff.Mode.SRC_IN);
            case 90002:
            case 90005:
            case 90008:
                return getTintedDrawable(activity, 2131231502, null, PorterDuff.Mode.SRC_IN);
            case 130000:
            case 130001:
            case 130002:
            case 130003:
            case 130004:
            case 130005:
            case 130006:
            case 130007:
                return getTintedDrawable(activity, 2131231519, null, PorterDuff.Mode.SRC_IN);
            // Any code not listed returns null, including 80000, which buildInstructionText turns
            // into empty text; callers must handle the missing icon.
            default:
                return null;
        }
    }

    /**
     * Reads a Parcelable list from a Bundle. On API 34+ the typed getter enforces the element
     * class; older releases return the list without checking elements, so clazz there only
     * supplies the class loader.
     */
    public static ArrayList getParcelableListFromBundle(Bundle bundle, String key, Class clazz) {
        bundle.setClassLoader(clazz.getClassLoader());
        return Build.VERSION.SDK_INT >= 34 ? bundle.getParcelableArrayList(key, clazz)
                : bundle.getParcelableArrayList(key);
    }

    /**
     * Builds the display text for one route instruction. The target name becomes empty when null
     * and, with shields off, is cut at its first slash by getBeforeSlash. Each type either returns
     * a finished plain string at once, which skips shield and style handling, or sets
     * instructionText and may rewrite name. That name is then split on " / " into the captions
     * applySpansFromText turns into shields or styled runs.
     */
    public static CharSequence buildInstructionText(Context context, Placemark mi, boolean showShield, boolean isHighlighted, CharacterStyle... spans) {
        String name = mi.targetName;
        if (name == null) {
            name = "";
        } else if (!showShield) {
            name = getBeforeSlash(name);
        }
        int type = mi.type;
        CharSequence instructionText;
        if (type == 500) {
            instructionText = context.getString(2131953134);
        } else if (type == 501) {
            // With no target name a fixed string is used and name stays empty, so the caption list
            // later holds a single empty string.
            instructionText = TextUtils.isEmpty(name) ? context.getString(2131953132) : context.getString(2131953130, name);
        } else {
            String fromName = mi.exitName;
            String ordinal = null;
            // Only the cases for types 100 to 103 read exitOrdinal and fill ordinal.
            Integer exitOrdinal = mi.exitOrdinal;
            switch (type) {
                case 1:
                case 24:
                    instructionText = context.getString(2131953096, name);
                    break;
                case 2:
                case 25:
                    instructionText = context.getString(2131953097, name);
                    break;
                case 3:
                case 26:
                    instructionText = context.getString(2131953098, name);
                    break;
                case 4:
                case 27:
                    instructionText = context.getString(2131953099, name);
                    break;
                // Without a target name, the exit name becomes the only caption. With one, both
                // names go into the instruction, and name is rebuilt from the same two values
                // through a format resource that cases 32 and 33 share, so the captions come from
                // that rebuilt text. name ends up null here only when exitName is null.
                case 5:
                    if (TextUtils.isEmpty(name)) {
                        instructionText = context.getString(2131953103, fromName);
                        name = fromName;
                    } else {
                        instructionText = context.getString(2131953100, fromName, name);
                        name = context.getString(2131953195, fromName, name);
                    }
                    break;
                case 6:
                    instructionText = TextUtils.isEmpty(name) ? context.getString(2131953159)
                            : context.getString(2131953104, name);
                    break;
                case 7:
                    instructionText = context.getString(2131953105, name);
                    break;
                case 8:
                    instructionText = context.getString(2131953106, name);
                    break;
                case 9:
                    return context.getString(2131953107);
                // Uses the GeoPlace's name unless there is no place or its name matches
                // RoadPatterns.unnamedPlace, in which case a generic string is used; both paths
                // return plain text without captions.
                case 12: {
                    GeoPlace geoPlace = mi.geoPlace;
                    if (geoPlace != null) {
                        String placeName = geoPlace.getName();
                        if (!RoadPatterns.unnamedPlace.matcher(placeName).matches()) {
                            return context.getString(2131953123, placeName);
                        }
                    }
                    return context.getString(2131953120);
                }
                case 1000:
                    instructionText = context.getString(2131953169);
                    break;
                case 10000:
                    instructionText = context.getString(2131953109, name);
                    break;
                case 30000:
                    instructionText = context.getString(2131953140, name);
                    break;
                // The empty instruction gives the later caption search nothing to match.
                case 80000:
                    instructionText = "";
                    break;
                // These two instructions are built from English text rather than from resources.
                case 240000:
                    instructionText = "Turn left for " + name;
                    break;
                case 260000:
                    instructionText = "Turn right for " + name;
                    break;
                case 280000:
                    return context.getString(2131953138);
                case 300000:
                    return context.getString(2131953139);
                case 15:
                    instructionText = TextUtils.isEmpty(name) ? context.getString(2131953126)
                            : context.getString(2131953129, name);
                    break;
                case 16:
                    instructionText = TextUtils.isEmpty(name) ? context.getString(2131953127)
                            : context.getString(2131953124, name);
                    break;
                case 17:
                    instructionText = TextUtils.isEmpty(name) ? context.getString(2131953128)
                            : context.getString(2131953125, name);
                    break;
                case 18:
                    instructionText = context.getString(2131953160);
                    break;
                case 19:
                    instructionText = context.getString(2131953103, name);
                    break;
                case 23:
                    instructionText = context.getString(2131953126);
                    break;
                case 28:
                    return context.getString(2131953110);
                case 29:
                    return context.getString(2131953136);
                case 30:
                    return context.getString(2131953141);
                case 31:
                    return context.getString(2131953157);
                case 32:
                    if (TextUtils.isEmpty(name)) {
                        instructionText = context.getString(2131953153, fromName);
                        name = fromName;
                    } else {
                        instructionText = context.getString(2131953151, fromName, name);
                        name = context.getString(2131953195, fromName, name);
                    }
                    break;
                case 33:
                    if (TextUtils.isEmpty(name)) {
                        instructionText = context.getString(2131953156, fromName);
                        name = fromName;
                    } else {
                        instructionText = context.getString(2131953154, fromName, name);
                        name = context.getString(2131953195, fromName, name);
                    }
                    break;
                // The ordinal word comes from a string array resource indexed by exitOrdinal and
                // is uppercased in the default locale. An index outside the array, negative ones
                // included, falls back to a single resource string instead of failing. Type 102
                // always takes the nameless path below, as does 100 with an empty name.
                case 100:
                case 102:
                    if (exitOrdinal != null) {
                        try {
                            ordinal = context.getResources().getStringArray(2130903048)[exitOrdinal.intValue()]
                                    .toUpperCase(Locale.getDefault());
                        } catch (IndexOutOfBoundsException e) {
                            ordinal = context.getString(2131952236).toUpperCase(Locale.getDefault());
                        }
                    }
                    if (102 != type && !TextUtils.isEmpty(name)) {
                        if (ordinal == null) {
                            instructionText = context.getString(2131953114, name);
                            break;
                        }
                        // The ordinal is styled inside the instruction, and name is rebuilt
                        // through the shared format resource with the literal marker "!#ordinal#!"
                        // in the first slot in place of the ordinal text.
                        instructionText = applyStyleToText(context.getString(2131953111, ordinal, name), ordinal, spans);
                        name = context.getString(2131953195, "!#ordinal#!", name);
                        break;
                    }
                    // Without a usable name the result is returned directly, with the ordinal
                    // styled when one was found.
                    if (ordinal == null) {
                        return context.getString(2131953117);
                    }
                    return applyStyleToText(context.getString(2131953118, ordinal), ordinal, spans);
                // Mirrors the 100 and 102 case with a separate set of strings, and 103 always
                // takes the nameless path.
                case 101:
                case 103:
                    if (exitOrdinal != null) {
                        try {
                            ordinal = context.getResources().getStringArray(2130903048)[exitOrdinal.intValue()]
                                    .toUpperCase(Locale.getDefault());
                        } catch (IndexOutOfBoundsException e) {
                            ordinal = context.getString(2131952236).toUpperCase(Locale.getDefault());
                        }
                    }
                    if (103 != type && !TextUtils.isEmpty(name)) {
                        if (ordinal == null) {
                            instructionText = context.getString(2131953145, name);
                            break;
                        }
                        instructionText = applyStyleToText(context.getString(2131953142, ordinal, name), ordinal, spans);
                        name = context.getString(2131953195, "!#ordinal#!", name);
                        break;
                    }
                    if (ordinal == null) {
                        return context.getString(2131953148);
                    }
                    return applyStyleToText(context.getString(2131953149, ordinal), ordinal, spans);
                case 104:
                    instructionText = context.getString(2131953150, name);
                    break;
                case 105:
                    instructionText = context.getString(2131953119, name);
                    break;
                case 106:
                    instructionText = context.getString(2131953158, name);
                    break;
                case 107:
                    instructionText = context.getString(2131953137, name);
                    break;
                case 1003:
                    instructionText = context.getString(2131953161);
                    break;
                case 1004:
                    instructionText = context.getString(2131953163);
                    break;
                case 1005:
                case 1007:
                    instructionText = context.getString(2131953165);
                    break;
                case 1006:
                case 1008:
                    instructionText = context.getString(2131953167);
                    break;
                case 90000:
                case 90003:
                case 90006:
                    return context.getString(2131953187);
                case 90001:
                case 90004:
                case 90007:
                    return context.getString(2131953188);
                case 90002:
                case 90005:
                    return context.getString(2131953107);
                case 90008:
                    return context.getString(2131953190);
                case 90009:
                    return context.getString(2131953191);
                case 90010:
                    return context.getString(2131953192);
                case 130000:
                    return context.getString(2131953179);
                case 130001:
                    return context.getString(2131953180);
                case 130002:
                    return context.getString(2131953181);
                case 130003:
                    return context.getString(2131953182);
                case 130004:
                    return context.getString(2131953183);
                case 130005:
                    return context.getString(2131953184);
                case 130006:
                    return context.getString(2131953185);
                case 130007:
                    return context.getString(2131953186);
                case 140000:
                    instructionText = context.getString(2131953171, name);
                    break;
                case 140001:
                    instructionText = context.getString(2131953172, name);
                    break;
                case 140002:
                    instructionText = context.getString(2131953173, name);
                    break;
                case 140003:
                    instructionText = context.getString(2131953174, name);
                    break;
                case 140004:
                    instructionText = context.getString(2131953175, name);
                    break;
                case 140005:
                    instructionText = context.getString(2131953176, name);
                    break;
                case 140006:
                    instructionText = context.getString(2131953177, name);
                    break;
                case 140007:
                    instructionText = context.getString(2131953178, name);
                    break;
                // Unknown types show the raw code between hashes followed by the name, such as
                // "#999# Main St", and still go through caption handling.
                default:
                    instructionText = "#" + type + "# " + name;
                    break;
            }
        }
        // A single empty caption replaces a null name, which only cases 5, 32 and 33 can produce
        // by copying a null exitName. Splitting "I-10 / US-90" gives the captions "I-10" and
        // "US-90".
        return applySpansFromText(context, instructionText, name == null ? new String[]{""} : name.split(" / "), mi,
                isHighlighted, null, spans);
    }

    /**
     * Intent counterpart of getParcelableListFromBundle with the same version split: elements are
     * checked against clazz only on API 34+.
     */
    public static ArrayList getParcelableArrayListExtraCompat(Intent intent, String name, Class clazz) {
        intent.setExtrasClassLoader(clazz.getClassLoader());
        return Build.VERSION.SDK_INT >= 34 ? intent.getParcelableArrayListExtra(name, clazz)
                : intent.getParcelableArrayListExtra(name);
    }

    /**
     * Same as getParcelableFromBundle, for an Intent extra.
     */
    public static <T extends Parcelable> T getParcelableExtraCompat(Intent intent, String name, Class<T> clazz) {
        intent.setExtrasClassLoader(clazz.getClassLoader());
        Object value;
        if (Build.VERSION.SDK_INT >= 34) {
            value = intent.getParcelableExtra(name, clazz);
        } else {
            value = intent.getParcelableExtra(name);
            if (!clazz.isInstance(value)) {
                value = null;
            }
        }
        return clazz.cast(value);
    }

    /**
     * Opens the default-named preference file, the package name plus "_preferences", in private
     * mode 0. A ClassCastException passes through unchanged, and any other exception is replaced
     * by a new ClassCastException carrying only its message.
     */
    public static SharedPreferences getPreferences(Context context) {
        try {
            return context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
        } catch (Exception e) {
            if (e instanceof ClassCastException) {
                throw (ClassCastException) e;
            }
            throw new ClassCastException(e.getMessage());
        }
    }

    /**
     * Names the eight-point compass sector for a heading in degrees. Each sector spans 45 degrees
     * centred on its point, lower bound included and upper excluded, so 67.5 falls in the second
     * sector. Headings below 22.5 or from 337.5 on, and any negative, NaN or above-360 value, fall
     * through to the final string.
     */
    public static String getCompassPoint8(Context context, double value) {
        if (value >= 22.5 && value < 67.5) {
            return context.getString(2131952222);
        }
        if (value >= 67.5 && value < 112.5) {
            return context.getString(2131952216);
        }
        if (value >= 112.5 && value < 157.5) {
            return context.getString(2131952227);
        }
        if (value >= 157.5 && value < 202.5) {
            return context.getString(2131952224);
        }
        if (value >= 202.5 && value < 247.5) {
            return context.getString(2131952228);
        }
        if (value >= 247.5 && value < 292.5) {
            return context.getString(2131952230);
        }
        if (value >= 292.5 && value < 337.5) {
            return context.getString(2131952223);
        }
        return context.getString(2131952219);
    }

    /**
     * Builds a time formatter from one of four pattern resources, chosen by the system 24-hour
     * setting and whether seconds are wanted; each call returns a new instance in the default
     * locale.
     */
    public static SimpleDateFormat getTimeFormat(Context context, boolean useSeconds) {
        return new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? context.getString(useSeconds ? 2131952121 : 2131952119) : context.getString(useSeconds ? 2131952118 : 2131952116), Locale.getDefault());
    }

    public static SpannableString getGpsStatusText(Context context, int satellites, Location location, boolean night) {
        ImageSpan satelliteSpan;
        // Fewer than five satellites selects the warning-coloured icon whatever the night flag.
        if (satellites < 5) {
            if (noSatelliteFixSpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231446, ContextCompat.getColor(context, 2131099773), PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                noSatelliteFixSpan = new ImageSpan(drawable, 0);
            }
            satelliteSpan = noSatelliteFixSpan;
        } else if (night) {
            if (satelliteFixNightSpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231446, ContextCompat.getColor(context, 2131099797), PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                satelliteFixNightSpan = new ImageSpan(drawable, 0);
            }
            satelliteSpan = satelliteFixNightSpan;
        } else {
            if (satelliteFixDaySpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231446, null, PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                satelliteFixDaySpan = new ImageSpan(drawable, 0);
            }
            satelliteSpan = satelliteFixDaySpan;
        }
        String satelliteText = context.getString(2131952352, "!@PLACEHOLDER@!",
                context.getString(2131952113, Integer.valueOf(satellites)));
        // An asterisk is appended whenever the forced-GPS-provider preference is off.
        if (!SettingsPrefs.isForceGpsProvider(context)) {
            satelliteText = satelliteText + "*";
        }
        // the icon replaces the 15-character placeholder
        int index = TextUtils.indexOf(satelliteText, "!@PLACEHOLDER@!");
        SpannableString result = new SpannableString(satelliteText);
        result.setSpan(satelliteSpan, index, index + 15, 33);
        result.setSpan(new HelpLinkSpan(context, 0), result.getSpanStart(satelliteSpan), result.getSpanEnd(satelliteSpan), 33);
        if (location != null) {
            ImageSpan accuracySpan;
            // An accuracy radius above 15.24 m, which is 50 feet, selects the warning icon; a
            // location without accuracy keeps the normal icon and shows "---" as its text.
            if (location.hasAccuracy() && location.getAccuracy() > 15.24F) {
                if (poorAccuracySpan == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231370, ContextCompat.getColor(context, 2131099773),
                            PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    poorAccuracySpan = new ImageSpan(drawable, 0);
                }
                accuracySpan = poorAccuracySpan;
            } else if (night) {
                if (accuracyNightSpan == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231370, ContextCompat.getColor(context, 2131099797),
                            PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    accuracyNightSpan = new ImageSpan(drawable, 0);
                }
                accuracySpan = accuracyNightSpan;
            } else {
                if (accuracyDaySpan == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231370, null, PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    accuracyDaySpan = new ImageSpan(drawable, 0);
                }
                accuracySpan = accuracyDaySpan;
            }
            String accuracyText;
            if (location.hasAccuracy()) {
                accuracyText = context.getString(2131952352, "!@PLACEHOLDER@!",
                        formatDistance(context, location.getAccuracy(), SettingsPrefs.isUseMetric(context), false, false));
            } else {
                accuracyText = context.getString(2131952352, "!@PLACEHOLDER@!", "---");
            }
            int accuracyIndex = TextUtils.indexOf(accuracyText, "!@PLACEHOLDER@!");
            SpannableString accuracyString = new SpannableString(accuracyText);
            accuracyString.setSpan(accuracySpan, accuracyIndex, accuracyIndex + 15, 33);
            // TextUtils.concat keeps the spans of both parts, so the accuracy ImageSpan can be
            // found again in the combined text and the second HelpLinkSpan laid over it.
            SpannableString combined = new SpannableString(TextUtils.concat(result, "\n", accuracyString));
            combined.setSpan(new HelpLinkSpan(context, 1), combined.getSpanStart(accuracySpan), combined.getSpanEnd(accuracySpan), 33);
            ImageSpan altitudeSpan;
            if (!location.hasAltitude()) {
                if (noAltitudeSpan == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231455, ContextCompat.getColor(context, 2131099773),
                            PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    noAltitudeSpan = new ImageSpan(drawable, 0);
                }
                altitudeSpan = noAltitudeSpan;
            } else if (night) {
                if (altitudeNightSpan == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231455, ContextCompat.getColor(context, 2131099797),
                            PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    altitudeNightSpan = new ImageSpan(drawable, 0);
                }
                altitudeSpan = altitudeNightSpan;
            } else {
                if (altitudeDaySpan == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231455, null, PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    altitudeDaySpan = new ImageSpan(drawable, 0);
                }
                altitudeSpan = altitudeDaySpan;
            }
            String altitudeText;
            if (!location.hasAltitude()) {
                altitudeText = context.getString(2131952352, "!@PLACEHOLDER@!", "---");
            } else if (location.getAltitude() < 0.0) {
                altitudeText = context.getString(2131952352, "!@PLACEHOLDER@!", "---");
            } else if (SettingsPrefs.isUseMetric(context)) {
                altitudeText = context.getString(2131952352, "!@PLACEHOLDER@!",
                        context.getString(2131952302,
                        context.getString(2131952113,
                        Long.valueOf(Double.valueOf(Math.rint(location.getAltitude())).longValue()))));
            } else {
                altitudeText = context.getString(2131952352, "!@PLACEHOLDER@!",
                        context.getString(2131952297,
                        context.getString(2131952113,
                        Long.valueOf(Double.valueOf(Math.rint(location.getAltitude() * 3.28084)).longValue()))));
            }
            int altitudeIndex = TextUtils.indexOf(altitudeText, "!@PLACEHOLDER@!");
            SpannableString altitudeString = new SpannableString(altitudeText);
            altitudeString.setSpan(altitudeSpan, altitudeIndex, altitudeIndex + 15, 33);
            // Altitude goes on top of the satellite and accuracy lines built above, and result is
            // reassigned so the night colour below covers all three lines.
            result = new SpannableString(TextUtils.concat(altitudeString, "\n", combined));
            result.setSpan(new HelpLinkSpan(context, 2), result.getSpanStart(altitudeSpan), result.getSpanEnd(altitudeSpan), 33);
        }
        // At night one foreground colour span covers the whole text, over the icon colours chosen
        // above.
        if (night) {
            result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, 2131099797)), 0, result.length(), 33);
        }
        return result;
    }

    /**
     * Closes the soft keyboard for the window that token belongs to; if the input service is
     * unavailable nothing happens.
     */
    public static void hideKeyboard(Context context, View token) {
        InputMethodManager input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(token.getWindowToken(), 0);
        }
    }

    /**
     * Formats a byte count in 1024 steps with one decimal. The exponent is the whole part of the
     * size's base-1024 logarithm and picks the unit letter: 1536 gives exponent 1, value 1.5 and
     * "1.5 kB", with the default locale's decimal separator. Sizes under 1024 print as whole
     * bytes, and the largest long reaches exponent 6, the last letter available.
     */
    public static String formatByteSize(long size) {
        if (size < 1024L) {
            return size + " B";
        }
        double bytes = size;
        int exponent = (int) (Math.log(bytes) / Math.log(1024.0));
        String unit = String.valueOf("kMGTPE".charAt(exponent - 1));
        return String.format(Locale.getDefault(), "%.1f %sB", Double.valueOf(bytes / Math.pow(1024.0, exponent)), unit);
    }

    /**
     * True for a null activity or one that is finishing or destroyed; the toast helpers use it to
     * skip showing anything for such an activity.
     */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Returns false only when the active network reports the INTERNET capability. A missing
     * manager, no active network, missing capabilities or a SecurityException from the lookup all
     * count as offline. The capability says the network claims internet access, not that access
     * has been validated.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean offline = true;
        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                try {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        offline = false;
                    }
                } catch (SecurityException e) {
                }
            }
        }
        return offline;
    }

    /**
     * Before API 28 the secure setting "location_mode" is read, and any value other than 0 means
     * enabled; a missing setting counts as disabled. From API 28 LocationManager.isLocationEnabled
     * decides, and a missing manager counts as disabled.
     */
    public static boolean isLocationDisabled(Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            boolean result = true;
            try {
                if (Settings.Secure.getInt(context.getContentResolver(), "location_mode") != 0) {
                    result = false;
                }
            } catch (Settings.SettingNotFoundException e) {
            }
            return result;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            return !lm.isLocationEnabled();
        }
        return true;
    }

    /**
     * Compares two names character by character without case, up to the shorter length. Two nulls
     * are similar and a single null is not. At the first difference, index i, the names are
     * similar when i is at least 70 percent of the second name's length: "Highway 10" against
     * "Highway 15" differs at 9 of 10, 90 percent, so true. With no difference in the shared
     * length the result is true, so "Main" matches "Main Street" and an empty name matches
     * anything.
     */
    public static boolean isSimilarName(String name1, String name2) {
        if (name1 == null && name2 != null || name1 != null && name2 == null) {
            return false;
        }
        if (name1 == null) {
            return true;
        }
        int length1 = name1.length();
        int length = name2.length();
        for (int i = 0; i < length1 && i < length; i++) {
            int next = i + 1;
            if (name2.substring(i, next).compareToIgnoreCase(name1.substring(i, next)) != 0) {
                // similar when at least 70% of the second name matched before the first difference
                return (float) i / length * 100.0F >= 70.0F;
            }
        }
        return true;
    }

    /**
     * True when called off the main looper, including on threads with no looper, where myLooper
     * returns null.
     */
    public static boolean isNotMainThread() {
        return Looper.myLooper() != Looper.getMainLooper();
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; when no app can handle it, a long toast (length 1)
     * with an error resource is shown instead.
     */
    public static void openUrl(Context context, String url) {
        Uri libraryUrl = Uri.parse(url);

        try {
            Intent intent = new Intent("android.intent.action.VIEW", libraryUrl);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, 2131951991, 1).show();
        }
    }

    /**
     * Locks the activity to its current orientation or releases the lock, and ignores a null
     * activity. Configuration orientation 1 is portrait and locks with 12, user portrait; any
     * other value, undefined included, locks with 11, user landscape. Releasing sets 2, which
     * follows the user's rotation preference.
     */
    public static void setOrientationLock(Activity activity, boolean value) {
        if (activity != null) {
            if (value) {
                Resources resources = activity.getResources();
                Configuration configuration = resources.getConfiguration();
                int orientation = configuration.orientation;
                if (1 == orientation) {
                    activity.setRequestedOrientation(12);
                } else {
                    activity.setRequestedOrientation(11);
                }
            } else {
                activity.setRequestedOrientation(2);
            }

        }
    }

    public static void discard(String message) {
        new StringBuilder().append(message);
    }

    /**
     * Shorthand for updateCamera with a 1000 ms duration, so the first leg of a two-step move
     * takes 500 ms.
     */
    public static void moveCameraTo(GoogleMap googleMap, Double lat, Double lng, Float bearing, Float tilt, Float zoom, boolean twoStep, boolean animate) {
        updateCamera(googleMap, lat, lng, bearing, tilt, zoom, twoStep, animate, 1000);
    }

    /**
     * Moves or animates the map camera, with null arguments keeping existing values. While an
     * animation tracked in cameraState has started, null arguments come from that animation first,
     * and only what is still null comes from the live camera. Zoom -1 means exactly 16 and -2
     * means at least 16, keeping a closer current zoom. A missing latitude or longitude keeps the
     * current target, and a NaN tilt keeps the current tilt.
     */
    public static void updateCamera(GoogleMap googleMap, Double lat, Double lng, Float bearing, Float tilt, Float zoom, boolean twoStep, boolean animate, int duration) {
        // Two-step moves need animation, so an immediate move always happens in one step.
        if (!animate) {
            twoStep = false;
        }

        CameraAnimationCallback state = cameraState;
        if (state != null && state.started) {
            // missing values come from the running animation's final (or only) position
            CameraPosition source = state.toPosition == null ? state.fromPosition : state.toPosition;
            lat = lat == null ? Double.valueOf(source.target.latitude) : lat;
            lng = lng == null ? Double.valueOf(source.target.longitude) : lng;
            bearing = bearing == null ? Float.valueOf(source.bearing) : bearing;
            tilt = tilt == null ? Float.valueOf(source.tilt) : tilt;
            zoom = zoom == null ? Float.valueOf(source.zoom) : zoom;
        }

        CameraPosition currentCamera = googleMap.getCameraPosition();
        if (zoom == null) {
            zoom = currentCamera.zoom;
        } else if (zoom.floatValue() == -1.0F) {
            zoom = 16.0F;
        } else if (zoom.floatValue() == -2.0F) {
            zoom = Math.max(currentCamera.zoom, 16.0F);
        }

        CameraPosition executePosition = new CameraPosition.Builder()
                .target(lat != null && lng != null ? new LatLng(lat.doubleValue(), lng.doubleValue()) : currentCamera.target)
                .bearing(bearing == null ? currentCamera.bearing : bearing.floatValue())
                .tilt(tilt != null && !Float.isNaN(tilt.floatValue()) ? tilt.floatValue() : currentCamera.tilt).zoom(zoom)
                .build();
        // The two-step path first turns and tilts in place, at the current target and zoom, over
        // half the duration. It then hands the final position and the full duration to the
        // CameraAnimationCallback. It runs only when bearing or tilt actually change, so a pure
        // pan or zoom animates once.
        if (twoStep && (executePosition.bearing != currentCamera.bearing || executePosition.tilt != currentCamera.tilt)) {
            CameraPosition intermediatePosition = new CameraPosition.Builder().target(currentCamera.target)
                    .bearing(executePosition.bearing).tilt(executePosition.tilt).zoom(currentCamera.zoom).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(intermediatePosition), duration / 2,
                    new CameraAnimationCallback(googleMap, intermediatePosition, executePosition, duration));
        } else if (animate) {
            // A single animation registers a callback whose second position is null, which is why
            // updateCamera falls back to the first position as that animation's endpoint when
            // filling missing values.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(executePosition), duration,
                    new CameraAnimationCallback(googleMap, executePosition, null, duration));
        } else {
            // Without animation the camera jumps at once and no callback is created.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(executePosition));
        }
    }

    /**
     * Positions a cursor on its first row, returning false for an empty result or any exception.
     * On API 28+ an SQLiteCursor first gets a window from CursorWindowPool, set before moveToFirst
     * so the first fill goes into that window.
     */
    public static boolean moveToFirstSafely(Cursor c) {
        try {
            if (Build.VERSION.SDK_INT >= 28 && c instanceof SQLiteCursor) {
                ((SQLiteCursor) c).setWindow(CursorWindowPool.createWindow());
            }

            return c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the app's font scale, either as given or multiplied by the system "font_scale" setting
     * (1.0 when unset): system 1.15 with a relative 1.2 gives 1.38. scaledDensity is recomputed as
     * density times that scale. Resources are updated only when the scale or scaled density
     * changed; then an Activity is recreated and true returned. A non-Activity context gets the
     * update but false, and the configuration object is changed in place before the check.
     */
    public static boolean applyFontScale(Context context, float fontScale, boolean relative) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        float oldFontScale = configuration.fontScale;
        configuration.fontScale = fontScale;
        if (relative) {
            configuration.fontScale = Settings.System.getFloat(context.getContentResolver(), "font_scale", 1.0F)
                    * fontScale;
        }
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float oldScaledDensity = displayMetrics.scaledDensity;
        float newFontScale = configuration.fontScale;
        float newScaledDensity = displayMetrics.scaledDensity = displayMetrics.density * newFontScale;
        if (oldFontScale != newFontScale || oldScaledDensity != newScaledDensity) {
            resources.updateConfiguration(configuration, displayMetrics);
            if (context instanceof Activity) {
                ((Activity) context).recreate();
                return true;
            }
        }
        return false;
    }

    /**
     * Follows a location on the map, choosing a zoom that keeps a pending traffic alert in view.
     * Pan mode forces zoom recomputation and a non-animated move, because forceUpdate becomes
     * updateCamera's animate flag. Zoom is recomputed only when animateZoom is set and more than
     * TimeConstants.retryDelayMillis have passed since updateLocationTimestamp on the
     * elapsedRealtime clock. Otherwise cachedZoom is reused, or the live zoom when that is null.
     */
    public static void updateCameraForLocation(GoogleMap googleMap, Location location, boolean forceUpdate, long updateLocationTimestamp,
                                               boolean animateZoom, boolean northUp, Placemark trafficAlert, int width, int height, boolean panMode) {
        Float zoom = null;
        Float bearing = location.hasBearing() ? Float.valueOf(location.getBearing()) : null;
        if (panMode) {
            forceUpdate = false;
            animateZoom = true;
        }
        if (animateZoom && SystemClock.elapsedRealtime() - updateLocationTimestamp > TimeConstants.retryDelayMillis) {
            float maxZoomLevel = googleMap.getMaxZoomLevel();
            // In pan mode the zoom limit sits 1.5 levels below the map's maximum.
            float zoomLimit = maxZoomLevel - (panMode ? 1.5F : 0.0F);
            if (trafficAlert != null) {
                double[] ne = new double[2];
                double[] sw = new double[2];
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                LatLon position = trafficAlert.position;
                // The distance to the alert in metres is the starting half-diagonal of the search
                // box.
                float distance = GeoMath.distanceBetween(lat, lng, position.lat, position.lon);
                float scale = 1.0F;
                // grow the box around the location until it holds the alert, then fit the zoom to it
                while (true) {
                    // The corners lie at 45 and 225 degrees, so the box reaches only about 0.707
                    // of meters north, south, east or west. An alert due north at distance d is
                    // inside only once d times scale times 0.707 reaches d, which takes scale near
                    // 1.45, after nine 0.05 steps.
                    float meters = distance * scale;
                    GeoMath.destination(lat, lng, 45.0F, meters, ne);
                    GeoMath.destination(lat, lng, 225.0F, meters, sw);
                    LatLon southwest = new LatLon(sw[0], sw[1]);
                    LatLon northeast = new LatLon(ne[0], ne[1]);
                    if (new LatLonBounds(southwest, northeast).contains(position)) {
                        // Turns the box into fractions of the whole map: the projected latitude
                        // span over π, and the longitude span over 360, wrapped when it crosses
                        // the antimeridian. With 256-pixel tiles the fitting zoom is log2 of view
                        // pixels over 256 over that fraction, 0.693… being ln 2; a 1080-pixel
                        // width with a 0.001 fraction gives about 12.04. The smaller axis result
                        // wins, capped at the map's maximum.
                        double latFraction = (GeoMath.mercatorLatitude(northeast.lat) - GeoMath.mercatorLatitude(southwest.lat)) / 3.141592653589793;
                        double lngDiff = northeast.lon - southwest.lon;
                        double lngFraction = (lngDiff < 0.0 ? lngDiff + 360.0 : lngDiff) / 360.0;
                        float fitZoom = (float) Math.min(Math.min(Math.log(height / 256.0 / latFraction) / 0.6931471805599453,
                                Math.log(width / 256.0 / lngFraction) / 0.6931471805599453), maxZoomLevel);
                        zoom = fitZoom;
                        // A fit closer than zoomLimit is cut to it; otherwise a fit below 16 is
                        // raised to 16.
                        if (fitZoom > zoomLimit) {
                            zoom = zoomLimit;
                            break;
                        }
                        if (fitZoom < 16.0) {
                            zoom = 16.0F;
                        }
                        break;
                    }
                    scale += 0.05F;
                }
            } else {
                // Without an alert the zoom goes straight to the limit.
                zoom = zoomLimit;
            }
            cachedZoom = zoom;
        }
        Float targetZoom = zoom != null ? zoom : cachedZoom;
        float tilt;
        // North-up sets bearing and tilt to 0, and pan mode keeps the bearing but flattens the
        // tilt. Otherwise tilt follows zoom: 20 below zoom 10, 3.75z − 17.5 up to 14, 15z − 175 up
        // to 15.5, then 57.5. The pieces meet at 20, 35 and 57.5, and zoom 12 gives 27.5.
        if (northUp) {
            bearing = 0.0F;
            tilt = 0.0F;
        } else if (!panMode) {
            float currentZoom;
            if (targetZoom == null) {
                currentZoom = googleMap.getCameraPosition().zoom;
            } else {
                currentZoom = targetZoom;
            }
            tilt = (currentZoom < 10.0F ? 30.0F
                    : currentZoom >= 10.0F && currentZoom < 14.0F ? Math.min(currentZoom * 3.75F - 7.5F, 67.5F)
                    : currentZoom >= 14.0F && currentZoom < 15.5F ? Math.min(currentZoom * 15.0F - 165.0F, 67.5F) : 67.5F) - 10.0F;
        } else {
            tilt = 0.0F;
        }
        // Location-follow moves always go in a single step lasting 1100 ms.
        updateCamera(googleMap, location.getLatitude(), location.getLongitude(), bearing, tilt, targetZoom, false, forceUpdate, 1100);
    }

    /**
     * Acts only on a view that is not VISIBLE: it is made visible at alpha 0, then animated to
     * full alpha and zero vertical offset, which undoes the slide of fadeOut. The
     * VisibilityAnimatorListener is given 0, VISIBLE, as its visibility argument.
     */
    public static void fadeIn(View view) {
        if (view.getVisibility() != 0) {
            view.setAlpha(0.0F);
            view.setVisibility(0);
            view.animate().translationY(0.0F).alpha(1.0F).setInterpolator(new DecelerateInterpolator())
                    .setListener(new VisibilityAnimatorListener(view, 0, 1));
        }
    }

    /**
     * Follows a location with a zoom picked from speed rather than from a traffic alert. Pan mode
     * forces recomputation, treats the call as a first one without manual adjustment, and moves
     * without animation. Recomputation needs animateZoom and more than
     * TimeConstants.responseTimeoutMillis since updateLocationTimestamp; otherwise cachedZoom, or
     * the live zoom when that is null, is used.
     */
    public static void updateCameraWithSpeed(GoogleMap googleMap, Location location, boolean forceUpdate, boolean usePrevious, long updateLocationTimestamp,
                                             boolean animateZoom, boolean isFirst, boolean manual, boolean northUp, boolean nearest5Miles, boolean panMode) {
        Float zoom = null;
        Float bearing = location.hasBearing() ? Float.valueOf(location.getBearing()) : null;
        if (panMode) {
            forceUpdate = false;
            animateZoom = true;
            manual = false;
            isFirst = true;
        }
        float tilt = 0.0F;
        if (animateZoom && SystemClock.elapsedRealtime() - updateLocationTimestamp > TimeConstants.responseTimeoutMillis) {
            float maxZoom = googleMap.getMaxZoomLevel() - (panMode ? 1.5F : 0.0F);
            // With nearest5Miles the zoom is a fixed three levels below the limit, whatever the
            // speed.
            if (nearest5Miles) {
                zoom = maxZoom - 3.0F;
            } else {
                // The base offset is 2.25, minus 1.25 with usePrevious and minus 3 with isFirst;
                // manual adds 1 only below 17.8816 m/s. Speed bands step by 4.4704 m/s, which is
                // 10 mph. With a limit of 21 at 20 m/s and no flags, zoom is 21 − 7 + 2.25 =
                // 16.25; a first call under 4.4704 m/s gives 21 − 5 − 0.75 = 15.25.
                float offset = 2.25F - (usePrevious ? 1.25F : 0.0F) - (isFirst ? 3.0F : 0.0F);
                float manualOffset = manual ? 1.0F : 0.0F;
                // zoom out further as speed (m/s) increases
                double speed = location.getSpeed();
                if (speed < 4.4704) {
                    zoom = maxZoom - 5.0F + offset + manualOffset;
                } else if (speed < 8.9408) {
                    zoom = maxZoom - 5.0F + offset + manualOffset;
                } else if (speed < 13.4112) {
                    zoom = maxZoom - 5.0F + offset + manualOffset;
                } else if (speed < 17.8816) {
                    zoom = maxZoom - 6.0F + offset + manualOffset;
                } else if (speed < 22.352) {
                    zoom = maxZoom - 7.0F + offset;
                } else if (speed < 26.8224) {
                    zoom = maxZoom - 9.0F + offset;
                } else if (speed < 31.2928) {
                    zoom = maxZoom - 9.0F + offset;
                } else if (speed < 35.7632) {
                    zoom = maxZoom - 9.0F + offset;
                } else {
                    zoom = maxZoom - 9.0F + offset;
                }
            }
            cachedZoom = zoom;
        }
        if (zoom == null) {
            Float previousZoom = cachedZoom;
            if (previousZoom != null) {
                zoom = previousZoom;
            }
        }
        // Tilt starts at 0, so north-up and pan mode both leave it flat, and north-up also zeroes
        // the bearing. Otherwise the zoom-to-tilt curve of updateCameraForLocation applies.
        if (northUp) {
            bearing = 0.0F;
        } else if (!panMode) {
            float currentZoom;
            if (zoom == null) {
                currentZoom = googleMap.getCameraPosition().zoom;
            } else {
                currentZoom = zoom;
            }
            tilt = (currentZoom < 10.0F ? 30.0F
                    : currentZoom >= 10.0F && currentZoom < 14.0F ? Math.min(currentZoom * 3.75F - 7.5F, 67.5F)
                    : currentZoom >= 14.0F && currentZoom < 15.5F ? Math.min(currentZoom * 15.0F - 165.0F, 67.5F) : 67.5F) - 10.0F;
        }
        updateCamera(googleMap, location.getLatitude(), location.getLongitude(), bearing, tilt, zoom, false, forceUpdate, 1100);
    }

    /**
     * Acts only on a VISIBLE view: it slides down by its own height while fading out, and the
     * listener is given 8, GONE, as its visibility argument.
     */
    public static void fadeOut(View view) {
        if (view.getVisibility() == 0) {
            view.animate().translationY(view.getHeight()).alpha(0.0F).setInterpolator(new DecelerateInterpolator())
                    .setListener(new VisibilityAnimatorListener(view, 8, 1));
        }
    }

    /**
     * Copies into a real GeoPlace[] so callers can cast the result. Any element that is not a
     * GeoPlace becomes null at the same index, keeping the length, and a null input returns null.
     */
    public static Parcelable[] toGeoPlaceArray(Parcelable[] parcels) {
        if (null != parcels) {
            GeoPlace[] array = (GeoPlace[]) Array.newInstance(GeoPlace.class, parcels.length);

            for (int i = 0; i < array.length; ++i) {
                if (GeoPlace.class.isInstance(parcels[i])) {
                    array[i] = GeoPlace.class.cast(parcels[i]);
                } else {
                    array[i] = null;
                }
            }

            return array;
        } else {
            return null;
        }
    }

    /**
     * Wraps putBundleValue, so the same value types are accepted and the same exceptions thrown.
     */
    public static Bundle singleValueBundle(Object value, String key) {
        Bundle bundle = new Bundle();
        putBundleValue(bundle, key, value);
        return bundle;
    }

    /**
     * Returns the place label with its icon, cached per day or night like the GPS icons. The icon
     * is attached only where the 15-character placeholder appears in the formatted resource, so a
     * text without it has no icon. At night the whole text is recoloured.
     */
    public static SpannableString getPlaceIconLabel(Context context, boolean night) {
        ImageSpan iconSpan;
        if (night) {
            if (placeIconNightSpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231449, ContextCompat.getColor(context, 2131099797), PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                placeIconNightSpan = new ImageSpan(drawable, 0);
            }
            iconSpan = placeIconNightSpan;
        } else {
            if (placeIconDaySpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231449, null, PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                placeIconDaySpan = new ImageSpan(drawable, 0);
            }
            iconSpan = placeIconDaySpan;
        }
        String text = context.getString(2131952354, "!@PLACEHOLDER@!");
        SpannableString result = new SpannableString(text);
        int index = TextUtils.indexOf(text, "!@PLACEHOLDER@!");
        if (index != -1) {
            result.setSpan(iconSpan, index, index + 15, 33);
        }
        if (night) {
            result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, 2131099797)), 0, result.length(), 33);
        }
        return result;
    }

    /**
     * Pairs keys with values by index through putBundleValue. No values or a count mismatch throws
     * before anything is written, so three keys with two values fail at once.
     */
    public static Bundle createBundle(String[] keys, Object... values) {
        int length = keys.length;
        int valueCount = values.length;
        if (valueCount == 0 || length != valueCount) {
            throw new IllegalArgumentException("Count of keys and values do not match!");
        }
        Bundle bundle = new Bundle();
        for (int i = 0; i < length; i++) {
            putBundleValue(bundle, keys[i], values[i]);
        }
        return bundle;
    }

    /**
     * Builds a POI label from an icon, a category name and a status. Unlike the other cached
     * icons, the night icon here is untinted and the day icon tinted. Category codes map to name
     * resources, two of them to fixed English text, and an unknown code shows as its number.
     */
    public static SpannableString getPoiCategoryLabel(Context context, int category, int status, boolean night) {
        ImageSpan iconSpan;
        if (night) {
            if (exitIconNightSpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231433, null, PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                exitIconNightSpan = new ImageSpan(drawable, 0);
            }
            iconSpan = exitIconNightSpan;
        } else {
            if (exitIconDaySpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231433, ContextCompat.getColor(context, 2131099712), PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                exitIconDaySpan = new ImageSpan(drawable, 0);
            }
            iconSpan = exitIconDaySpan;
        }
        String categoryName;
        switch (category) {
            case 5540:
                categoryName = context.getString(2131952033);
                break;
            case 7897:
                categoryName = context.getString(2131952037);
                break;
            case 9522:
                categoryName = context.getString(2131952049);
                break;
            case 9710:
                categoryName = context.getString(2131952053);
                break;
            case 9719:
                categoryName = context.getString(2131952045);
                break;
            case 9720:
                categoryName = context.getString(2131952046);
                break;
            case 424990:
                categoryName = context.getString(2131952031);
                break;
            case 721211:
                categoryName = context.getString(2131952040);
                break;
            case 10000001:
                categoryName = context.getString(2131952034);
                break;
            case 10000002:
                categoryName = context.getString(2131952029);
                break;
            case 10000003:
                categoryName = context.getString(2131952050);
                break;
            case 10000005:
                categoryName = context.getString(2131952042);
                break;
            case 10000009:
                categoryName = context.getString(2131952036);
                break;
            case 10000010:
                categoryName = context.getString(2131952038);
                break;
            case 10000011:
                categoryName = context.getString(2131952041);
                break;
            case 10000012:
                categoryName = context.getString(2131952035);
                break;
            case 10000014:
                categoryName = context.getString(2131952030);
                break;
            case 10000017:
                categoryName = "Agricultural Inspection Station";
                break;
            case 10000019:
                categoryName = "Truck Scales";
                break;
            case 10000020:
                categoryName = context.getString(2131952051);
                break;
            case 10000021:
                categoryName = context.getString(2131952044);
                break;
            case 10000023:
                categoryName = context.getString(2131952032);
                break;
            case 10000025:
                categoryName = context.getString(2131952028);
                break;
            case 10000026:
                categoryName = context.getString(2131952047);
                break;
            default:
                categoryName = Integer.toString(category);
                break;
        }
        String text;
        // Status -3 and -2 produce text without the placeholder, trimmed, so they carry no icon.
        // -1 and 100 use their own formats with the icon, and any other status, such as 75, is
        // passed as text into a third format with the icon.
        if (status == -3) {
            text = context.getString(2131952358, categoryName).trim();
        } else if (status == -2) {
            text = context.getString(2131952357, "", categoryName).trim();
        } else if (status == -1) {
            text = context.getString(2131952356, "!@PLACEHOLDER@!", categoryName);
        } else if (status == 100) {
            text = context.getString(2131952357, "!@PLACEHOLDER@!", categoryName);
        } else {
            text = context.getString(2131952359, "!@PLACEHOLDER@!", categoryName, Integer.toString(status));
        }
        SpannableString result = new SpannableString(text);
        int index = TextUtils.indexOf(text, "!@PLACEHOLDER@!");
        if (index != -1) {
            result.setSpan(iconSpan, index, index + 15, 33);
        }
        if (night) {
            result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, 2131099797)), 0, result.length(), 33);
        }
        return result;
    }

    /**
     * Returns the point meters away along bearing; GeoMath.destination writes the latitude and
     * longitude into the two-element array.
     */
    public static LatLng offsetLatLng(LatLng latLng, float bearing, float meters) {
        double[] newPos = new double[2];
        GeoMath.destination(latLng.latitude, latLng.longitude, bearing, meters, newPos);
        return new LatLng(newPos[0], newPos[1]);
    }

    /**
     * Stores a value under its matching Bundle type, and a null becomes a null String entry. The
     * route library types and any other Parcelable all go through putParcelable. An ArrayList is
     * stored only when it is non-empty and its first element is a Parcelable; later elements are
     * not checked, and an empty list writes nothing. Any other type throws
     * IllegalArgumentException.
     */
    public static void putBundleValue(Bundle bundle, String key, Object value) {
        if (value == null) {
            bundle.putString(key, null);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof GeoPlace) {
            bundle.putParcelable(key, (GeoPlace) value);
        } else if (value instanceof Placemark) {
            bundle.putParcelable(key, (Placemark) value);
        } else if (value instanceof LatLon) {
            bundle.putParcelable(key, (LatLon) value);
        } else if (value instanceof LatLonBounds) {
            bundle.putParcelable(key, (LatLonBounds) value);
        } else if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
        } else if (value instanceof int[]) {
            bundle.putIntArray(key, (int[]) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else {
            if (!(value instanceof ArrayList)) {
                throw new IllegalArgumentException("Unknown value type found!");
            }
            ArrayList list = (ArrayList) value;
            if (!list.isEmpty()) {
                if (!(list.get(0) instanceof Parcelable)) {
                    throw new IllegalArgumentException("Unknown array value type found!");
                }
                bundle.putParcelableArrayList(key, list);
            }
        }
    }

    /**
     * Sums sizes over a directory tree recursively, including the length reported for each
     * directory entry itself. A plain file returns its own length because listFiles gives null for
     * it, a null or missing file gives 0, and an unlistable directory counts only its own entry.
     */
    public static long getFolderSize(File file) {
        if (file != null && file.exists()) {
            long length = file.length();
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    length = (child.isDirectory() ? getFolderSize(child) : child.length()) + length;
                }
            }
            return length;
        }
        return 0L;
    }

    /**
     * Sets the location marker's icon. Outside north-up mode with useHeadingIcon, an avatar name
     * from PREFS_MAP_AVATAR is resolved with getIdentifier and null type and package, so the
     * stored name must be a fully qualified package:type/entry. Any unresolved name gives 0 and
     * the default icon. The default icon lies flat and turns with the last known bearing; an
     * avatar stands upright with rotation 0.
     */
    public static void updateMarkerIcon(Context context, Marker marker, boolean useHeadingIcon) {
        if (null == marker) return;
        String iconName;
        int resId = 0;
        if (useHeadingIcon && !SettingsPrefs.isUseNorthUp(context)) {
            iconName = getPreferences(context).getString("PREFS_MAP_AVATAR", null);
            if (iconName != null) {
                resId = context.getResources().getIdentifier(iconName, null, null);
            }
        }
        if (resId == 0) resId = 2131230957;
        // Width and height 0 make getMarkerIcon use the drawable's intrinsic pixel size.
        marker.setIcon(getMarkerIcon(context, resId, 0, 0, null));
        if (resId == 2131230957) {
            marker.setFlat(true);
            Location location = Application.getLastLocation();
            if (location != null && location.hasBearing()) {
                marker.setRotation(location.getBearing());
            }
        } else {
            marker.setFlat(false);
            marker.setRotation(0.0F);
        }
    }

    /**
     * Formats a distance in metres as metric or imperial text, styling the number with the given
     * spans. The sign is dropped for the rounding rules and put back on the number. Metric shows
     * whole metres under 100 m and whole kilometres from 10 km, unless flag1 forces tenths.
     * Between those it shows tenths, and a whole value such as 2.0 prints as 2 unless flag2 is
     * set. Imperial mirrors this with feet and miles.
     */
    public static CharSequence formatDistance(Context context, double input, boolean metric, boolean flag1, boolean flag2, CharacterStyle... spans) {
        boolean negative = input < 0.0;
        if (negative) {
            input = Math.abs(input);
        }
        String number;
        String text;
        if (metric) {
            if (input < 100.0) {
                int meters = Double.valueOf(Math.rint(input)).intValue();
                // A distance that rounds to 0 m shows the number 1, or -1 when negative, through a
                // separate format resource.
                if (meters == 0) {
                    number = context.getString(2131952113, Integer.valueOf(negative ? -1 : 1));
                    text = context.getString(2131952304, number);
                } else {
                    number = context.getString(2131952113, Integer.valueOf(negative ? meters * -1 : meters));
                    text = context.getString(2131952302, number);
                }
            } else if (!flag1 && !(input < 10000.0)) {
                number = context.getString(2131952113, Long.valueOf(Math.round(negative ? input / 1000.0 * -1.0 : input / 1000.0)));
                text = context.getString(2131952301, number);
            } else {
                // Tenths come from rounding hundreds of metres: 1234 m gives round(12.34) = 12,
                // then 1.2 km; with flag1, 12345 m gives 12.3 instead of 12.
                double km = Math.round(input / 100.0) / 10.0;
                if (!flag2 && km == Math.rint(km)) {
                    number = context.getString(2131952113,
                            Long.valueOf(Double.valueOf(negative ? km * -1.0 : km).longValue()));
                } else {
                    number = context.getString(2131952112, Double.valueOf(negative ? km * -1.0 : km));
                }
                text = context.getString(2131952301, number);
            }
        } else {
            // 0.000621371 converts metres to miles. Feet are used below 0.18958 mi, about 1000 ft,
            // at 3.28084 feet per metre.
            double miles = 0.000621371 * input;
            if (miles < 0.18958) {
                long feet = Double.valueOf(Math.rint(input * 3.28084)).longValue();
                if (feet == 0L) {
                    number = context.getString(2131952113, Integer.valueOf(negative ? -1 : 1));
                    text = context.getString(2131952299, number);
                } else {
                    number = context.getString(2131952113, Long.valueOf(negative ? feet * -1L : feet));
                    text = context.getString(2131952297, number);
                }
            } else if (!flag1 && !(miles < 10.0)) {
                number = context.getString(2131952113, Long.valueOf(Math.round(negative ? miles * -1.0 : miles)));
                text = context.getString(2131952305, number);
            } else {
                // Miles are rounded to tenths the same way: 3000 m is 1.864 mi and shows as 1.9.
                double rounded = Math.round(miles * 10.0) / 10.0;
                if (!flag2 && rounded == Math.rint(rounded)) {
                    number = context.getString(2131952113,
                            Long.valueOf(Double.valueOf(negative ? rounded * -1.0 : rounded).longValue()));
                } else {
                    number = context.getString(2131952112, Double.valueOf(negative ? rounded * -1.0 : rounded));
                }
                text = context.getString(2131952305, number);
            }
        }
        return applyStyleToText(text, number, spans);
    }

    /**
     * Mutates first so the accent tint list does not spread to other drawables sharing the same
     * constant state, then returns the mutated drawable.
     */
    public static Drawable tintToAccent(Context context, Drawable drawable) {
        ColorStateList colorStateList = ContextCompat.getColorStateList(context, 2131100907);
        Drawable mutated = drawable.mutate();
        mutated.setTintList(colorStateList);
        return mutated;
    }

    /**
     * Walks the view tree and, for each TextView whose text is Spannable and holds a
     * ClickableSpan, clears the text and removes the movement method. ViewGroups are searched
     * recursively, and all other views are left alone.
     */
    public static void clearClickableSpans(View viewItem, ResponseValidator unsubscribeDialog) {
        if (viewItem != null) {
            if (TextView.class.isInstance(viewItem)) {
                if (viewItem instanceof TextView) {
                    TextView labelWidget = (TextView) viewItem;
                    CharSequence labelText = labelWidget.getText();
                    if (labelText instanceof Spannable) {
                        Spannable labelSpannable = (Spannable) labelText;
                        ClickableSpan[] spans = labelSpannable.getSpans(0, labelSpannable.length(), ClickableSpan.class);
                        if (spans != null && spans.length > 0) {
                            labelWidget.setText(null);
                            labelWidget.setMovementMethod(null);
                        }
                    }
                }
            } else if (viewItem instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) viewItem;

                for (int v = 0; v < viewGroup.getChildCount(); ++v) {
                    clearClickableSpans(viewGroup.getChildAt(v), unsubscribeDialog);
                }
            }
        }
    }

    /**
     * Shows a toast from a resource unless Application.placesReady is set or the context is an
     * activity that isActivityGone reports as gone.
     */
    public static void showToastResource(Context context, int resId, int length) {
        if (!Application.placesReady) {
            if (context instanceof Activity && isActivityGone((Activity) context)) {
                return;
            }
            Toast.makeText(context, resId, length).show();
        }
    }

    /**
     * Reformats a UTC "yyyy-MM-dd HH:mm:ss" timestamp as a medium-style date (style 2) in the
     * device zone, so the day shown can differ from the UTC date near midnight. Text that cannot
     * be parsed is returned unchanged.
     */
    public static String formatDateTime(String dateTimeString) {
        try {
            DateFormat fromDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            fromDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            DateFormat toDateTimeFormat = DateFormat.getDateInstance(2, Locale.getDefault());
            toDateTimeFormat.setTimeZone(TimeZone.getDefault());
            Date dateTime = fromDateTimeFormat.parse(dateTimeString);
            if (dateTime != null) {
                dateTimeString = toDateTimeFormat.format(dateTime);
            }
        } catch (ParseException e) {
        }

        return dateTimeString;
    }

    /**
     * Same checks as showToastResource for literal text, and null or empty text is ignored.
     */
    public static void showToast(Context context, int length, String text) {
        if (!TextUtils.isEmpty(text) && !Application.placesReady) {
            if (context instanceof Activity && isActivityGone((Activity) context)) {
                return;
            }
            Toast.makeText(context, text, length).show();
        }
    }

    /**
     * Same input rule as formatDateTime, but the output is the short time style (style 3) in the
     * device zone; in a zone five hours behind UTC, "2020-01-01 18:30:00" gives the local 13:30 in
     * the locale's short form.
     */
    public static String formatTime(String dateTimeString) {
        try {
            DateFormat fromDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            fromDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            DateFormat toTimeFormat = DateFormat.getTimeInstance(3, Locale.getDefault());
            toTimeFormat.setTimeZone(TimeZone.getDefault());
            Date dateTime = fromDateTimeFormat.parse(dateTimeString);
            if (dateTime != null) {
                dateTimeString = toTimeFormat.format(dateTime);
            }
        } catch (ParseException e) {
        }

        return dateTimeString;
    }

    /**
     * Calls show before looking up android.R.id.message, since the dialog's views are created when
     * it is first shown, then enlarges the message by 8 pixels (unit 0 is pixels).
     */
    public static void enlargeDialogMessage(DoubleInputDialog dialog) {
        dialog.show();
        View view = dialog.builder.findViewById(android.R.id.message);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(0, text.getTextSize() + 8.0F);
        }
    }

    /**
     * Names the wind direction for degrees, with -1 meaning unknown and giving an empty string.
     * Sectors exclude their lower bound and include the upper, the reverse of getCompassPoint8:
     * 22.5 falls to the final string here but into the first sector there. Values of 22.5 or less,
     * above 337.5 or out of range all give the final string.
     */
    public static String getWindDirection(Context context, double direction) {
        String result = "";
        if (direction != -1.0D) {
            if (direction > 22.5D && direction <= 67.5D) {
                result = context.getString(2131952279);
            } else if (direction > 67.5D && direction <= 112.5D) {
                result = context.getString(2131952268);
            } else if (direction > 112.5D && direction <= 157.5D) {
                result = context.getString(2131952286);
            } else if (direction > 157.5D && direction <= 202.5D) {
                result = context.getString(2131952285);
            } else if (direction > 202.5D && direction <= 247.5D) {
                result = context.getString(2131952287);
            } else if (direction > 247.5D && direction <= 292.5D) {
                result = context.getString(2131952288);
            } else if (direction > 292.5D && direction <= 337.5D) {
                result = context.getString(2131952280);
            } else {
                result = context.getString(2131952278);
            }
        }

        return result;
    }

    /**
     * Records the dialog in openDialogs, shows it, then enlarges its message text by 8 pixels once
     * the view exists.
     */
    public static void showDialog(AlertDialog dialog) {
        openDialogs.add(dialog);
        dialog.show();
        View view = dialog.findViewById(android.R.id.message);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(0, text.getTextSize() + 8.0F);
        }
    }

    /**
     * Returns the installed versionName with ":us" appended, and turns a missing own package into
     * a RuntimeException.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + ":us";
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Disables both back-button and outside-touch cancelling, then shows the dialog through
     * showDialog, so it is also added to openDialogs.
     */
    public static void showNonCancelableDialog(MaterialAlertDialogBuilder builder) {
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        showDialog(dialog);
    }

    /**
     * Returns a marker bitmap descriptor, cached by resource, requested size and colour. A width
     * or height of 0 takes the drawable's intrinsic pixel size, and a positive one is in dp
     * multiplied by density: 24 by 24 at density 3 draws 72 by 72 pixels under a key ending
     * "_24_24_". Negative sizes count as 0. A missing drawable or one without intrinsic size
     * returns null and caches nothing. Density is not part of the key.
     */
    public static BitmapDescriptor getMarkerIcon(Context context, int resId, int width, int height, Integer color) {
        boolean scaleWidth = false;
        boolean scaleHeight = false;
        if (width < 0) width = 0;
        if (height < 0) height = 0;
        String key = resId + "_" + width + "_" + height + "_" + (color == null ? "" : color.toString());
        BitmapDescriptor descriptor = (BitmapDescriptor) descriptorCache.get(key);
        if (descriptor == null) {
            Drawable drawable = getTintedDrawable(context, resId, color, PorterDuff.Mode.SRC_IN);
            if (drawable == null) return null;
            if (width == 0) {
                width = drawable.getIntrinsicWidth();
                if (width <= 0) return null;
            } else scaleWidth = true;
            if (height == 0) {
                height = drawable.getIntrinsicHeight();
                if (height <= 0) return null;
            } else scaleHeight = true;
            if (scaleWidth || scaleHeight) {
                float density = getDensity(context);
                if (scaleWidth) width = Float.valueOf(width * density).intValue();
                if (scaleHeight) height = Float.valueOf(height * density).intValue();
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            descriptorCache.put(key, descriptor);
        }
        return descriptor;
    }

    /**
     * Signs a URL with HMAC-SHA1 over its encoded path, a question mark and its encoded query. The
     * secret is URL-safe Base64 (flag 8) and is decoded into the key; the hash is encoded the same
     * way and appended as the "signature" query parameter. An invalid key or a missing algorithm
     * returns the unsigned URL text.
     */
    public static String signUrl(Uri url, String secret) {
        String signature;

        try {
            String pathAndQuery = url.getEncodedPath() + "?" + url.getEncodedQuery();
            Charset charset = StandardCharsets.UTF_8;
            byte[] key = Base64.decode(secret.getBytes(charset), 8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKeySpec);
            byte[] hash = mac.doFinal(pathAndQuery.getBytes(charset));
            signature = url.buildUpon().appendQueryParameter("signature", Base64.encodeToString(hash, 8)).build().toString();
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            signature = url.toString();
        }

        return signature;
    }

    /**
     * Loads a drawable, tinted with a colour filter when a colour is given. VectorDrawableCompat
     * is tried first, falling back to ContextCompat for other resource types. With a null colour
     * nothing is cached and the mode is unused. With a colour, the drawable is mutated, filtered
     * and cached under id, colour and mode, such as "10_-1SRC_IN"; later callers get that same
     * instance, so bounds set by one apply to all. A null result is not cached.
     */
    public static Drawable getTintedDrawable(Context context, int resId, Integer color, PorterDuff.Mode mode) {
        if (color == null) {
            try {
                VectorDrawableCompat vector = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
                if (vector != null) {
                    return vector;
                }
            } catch (Resources.NotFoundException e) {
            }
            return ContextCompat.getDrawable(context, resId);
        }
        String key = resId + "_" + color + mode;
        Drawable drawable = (Drawable) drawableCache.get(key);
        if (drawable == null) {
            try {
                drawable = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
            } catch (Resources.NotFoundException e) {
            }
            if (drawable == null) {
                drawable = ContextCompat.getDrawable(context, resId);
            }
            if (drawable != null) {
                drawable.mutate().setColorFilter(new PorterDuffColorFilter(color.intValue(), mode));
                drawableCache.put(key, drawable);
            }
        }
        return drawable;
    }

    /**
     * Styles the first occurrence of one caption in the body through applySpans; a null body or
     * caption returns the body unchanged.
     */
    public static CharSequence applyStyleToText(CharSequence body, CharSequence bodyCaption, CharacterStyle... styles) {
        return body != null && bodyCaption != null ? applySpans(body, new CharSequence[]{bodyCaption}, 0, body.length(), styles) : body;
    }

    /**
     * Sixteen-point counterpart of getCompassPoint8, with 22.5-degree sectors and lower bounds
     * included. 999 is a sentinel with its own string. Values under 11.25, from 348.75 on, or out
     * of range give the final string, and some strings are shared with the eight-point version,
     * such as the one for the sector around 45 degrees.
     */
    public static String getCompassPoint16(Context context, double degrees) {
        String result;
        if (degrees == 999.0D) {
            result = context.getString(2131952229);
        } else if (degrees >= 11.25D && degrees < 33.75D) {
            result = context.getString(2131952220);
        } else if (degrees >= 33.75D && degrees < 56.25D) {
            result = context.getString(2131952222);
        } else if (degrees >= 56.25D && degrees < 78.75D) {
            result = context.getString(2131952217);
        } else if (degrees >= 78.75D && degrees < 101.25D) {
            result = context.getString(2131952216);
        } else if (degrees >= 101.25D && degrees < 123.75D) {
            result = context.getString(2131952218);
        } else if (degrees >= 123.75D && degrees < 146.25D) {
            result = context.getString(2131952227);
        } else if (degrees >= 146.25D && degrees < 168.75D) {
            result = context.getString(2131952225);
        } else if (degrees >= 168.75D && degrees < 191.25D) {
            result = context.getString(2131952224);
        } else if (degrees >= 191.25D && degrees < 213.75D) {
            result = context.getString(2131952226);
        } else if (degrees >= 213.75D && degrees < 236.25D) {
            result = context.getString(2131952228);
        } else if (degrees >= 236.25D && degrees < 258.75D) {
            result = context.getString(2131952232);
        } else if (degrees >= 258.75D && degrees < 281.25D) {
            result = context.getString(2131952230);
        } else if (degrees >= 281.25D && degrees < 303.75D) {
            result = context.getString(2131952231);
        } else if (degrees >= 303.75D && degrees < 326.25D) {
            result = context.getString(2131952223);
        } else if (degrees >= 326.25D && degrees < 348.75D) {
            result = context.getString(2131952221);
        } else {
            result = context.getString(2131952219);
        }

        return result;
    }

    /**
     * Applies each style to each caption found in the body between fromIndex and toIndex,
     * returning a new SpannableString. Invalid arguments or an empty caption list return the body
     * unchanged. Every attachment goes through CharacterStyle.wrap because one span object can be
     * attached only once per text, so a single style can mark several captions.
     */
    public static CharSequence applySpans(CharSequence body, CharSequence[] bodyCaptions, int fromIndex, int toIndex, CharacterStyle... styles) {
        if (body != null && bodyCaptions != null && fromIndex >= 0 && toIndex >= 0 && toIndex >= fromIndex) {
            int length = bodyCaptions.length;
            if (length == 0) {
                return body;
            }
            int[] bodyStartPositions = new int[length];
            int[] bodyEndPositions = new int[length];
            // each caption is searched after the end of the previous match
            for (int i = 0; i < length; i++) {
                CharSequence bodyCaptionEntry = bodyCaptions[i];
                // Null captions and captions not found are skipped, and a miss leaves the search
                // start where it was so later captions can still be found.
                if (bodyCaptionEntry == null) {
                    bodyStartPositions[i] = -1;
                    bodyEndPositions[i] = -1;
                } else {
                    int indexInBody = TextUtils.indexOf(body, bodyCaptionEntry, fromIndex, toIndex);
                    bodyStartPositions[i] = indexInBody;
                    if (indexInBody == -1) {
                        bodyEndPositions[i] = -1;
                    } else {
                        // Moving the start past each match keeps captions in order and sends
                        // repeated text to separate places: in "1 h 1 min" the captions "1" and
                        // "1" land on the first and second 1.
                        fromIndex = bodyCaptionEntry.length() + indexInBody;
                        bodyEndPositions[i] = fromIndex;
                    }
                }
            }
            SpannableString workpiece = new SpannableString(body);
            for (CharacterStyle style : styles) {
                for (int i = 0; i < length; i++) {
                    if (bodyStartPositions[i] != -1) {
                        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text later inserted at either
                        // edge does not pick up the style.
                        workpiece.setSpan(CharacterStyle.wrap(style), bodyStartPositions[i], bodyEndPositions[i], 33);
                    }
                }
            }
            return workpiece;
        }
        return body;
    }

    /**
     * Picks a sign icon resource for a POI category code and an optional sub code. For seven
     * categories a listed sub code selects a specific icon first. A sub code of -1 or an unlisted
     * one falls through to the category icon, some of which have a night variant. Category 9720
     * has a separate pair for sub code 2704, and an unknown category returns -1.
     */
    public static int getSignIconResId(int subCode, int code, boolean nightMode) {
        if (subCode != -1 && (code == 5540 || code == 9522 || code == 10000010 || code == 9719 || code == 10000003 || code == 10000023
                || code == 424990)) {
            switch (subCode) {
                case 7:
                    return 2131231110;
                case 8:
                    return 2131231111;
                case 127:
                    return 2131231119;
                case 128:
                    return 2131231120;
                case 151:
                    return 2131231126;
                case 152:
                    return 2131231127;
                case 572:
                    return 2131231135;
                case 573:
                    return 2131231152;
                case 731:
                    return 2131231138;
                case 732:
                    return 2131231139;
                case 5001:
                    return 2131231154;
                case 5002:
                    return 2131231155;
                case 10:
                    return 2131231112;
                case 11:
                    return 2131231113;
                case 12:
                    return 2131231130;
                case 13:
                    return 2131231114;
                case 21:
                    return 2131231150;
                case 33:
                    return 2131231115;
                case 83:
                    return 2131231116;
                case 112:
                    return 2131231117;
                case 123:
                    return 2131231118;
                case 131:
                    return 2131231121;
                case 136:
                    return 2131231122;
                case 138:
                    return 2131231151;
                case 140:
                    return 2131231123;
                case 143:
                    return 2131231124;
                case 147:
                    return 2131231125;
                case 154:
                    return 2131231128;
                case 425:
                    return 2131231129;
                case 512:
                    return 2131231130;
                case 515:
                    return 2131231131;
                case 525:
                    return 2131231132;
                case 530:
                    return 2131231133;
                case 535:
                    return 2131231134;
                case 616:
                    return 2131231136;
                case 653:
                    return 2131231137;
                case 737:
                case 4785:
                    return 2131231140;
                case 925:
                    return 2131231141;
                case 1059:
                    return 2131231142;
                case 2682:
                    return 2131231085;
                case 2704:
                    return 2131231086;
                case 3690:
                    return 2131231087;
                case 4798:
                    return 2131231153;
                case 8295:
                    return 2131231143;
                case 9900000:
                    return 2131231156;
                case 9900001:
                    return 2131231078;
                case 9900002:
                    return 2131231079;
                case 9900004:
                    return 2131231157;
                case 9900005:
                    return 2131231144;
                case 9900006:
                    return 2131231158;
                case 9900007:
                    return 2131231101;
                case 9900008:
                    return 2131231159;
                case 9900009:
                    return 2131231108;
                default:
                    break;
            }
        }
        switch (code) {
            case 5540:
                return nightMode ? 2131231109 : 2131231145;
            case 7897:
                return nightMode ? 2131231147 : 2131231148;
            case 9522:
                return 2131231149;
            case 9710:
                return nightMode ? 2131231161 : 2131231162;
            case 9719:
                return 2131231165;
            case 9720:
                if (subCode == 2704) {
                    return nightMode ? 2131231167 : 2131231168;
                }
                return nightMode ? 2131231166 : 2131231169;
            case 424990:
                return 2131231107;
            case 721211:
                return 2131231146;
            case 10000001:
                return nightMode ? 2131231074 : 2131231075;
            case 10000002:
                return 2131231076;
            case 10000003:
                return 2131231077;
            case 10000005:
                return nightMode ? 2131231080 : 2131231081;
            case 10000009:
                return nightMode ? 2131231082 : 2131231083;
            case 10000010:
                return 2131231084;
            case 10000011:
                return nightMode ? 2131231088 : 2131231089;
            case 10000012:
            case 10000014:
                return nightMode ? 2131231090 : 2131231091;
            case 10000017:
                return nightMode ? 2131231092 : 2131231093;
            case 10000019:
                return nightMode ? 2131231094 : 2131231095;
            case 10000020:
                return nightMode ? 2131231096 : 2131231097;
            case 10000021:
                return nightMode ? 2131231098 : 2131231099;
            case 10000023:
                return nightMode ? 2131231100 : 2131231102;
            case 10000025:
                return nightMode ? 2131231103 : 2131231104;
            case 10000026:
                return nightMode ? 2131231105 : 2131231106;
            default:
                return -1;
        }
    }

    /**
     * Styles every caption in order across the whole body; a null body or caption array returns
     * the body.
     */
    public static CharSequence applySpansToAll(CharSequence body, CharSequence[] bodyCaptions, CharacterStyle... styles) {
        return body != null && bodyCaptions != null ? applySpans(body, bodyCaptions, 0, body.length(), styles) : body;
    }

    /**
     * Returns the order of day, month and year as a string such as "dMy". The platform answer is
     * used when available. On IllegalArgumentException the default locale's short date pattern is
     * scanned for the first d, M or L, and y, in order, so "dd.MM.yy" gives "dMy". A formatter
     * that is not a SimpleDateFormat falls back to "Mdy".
     */
    public static String getDateFormatOrder(Context context) {
        try {
            char[] order = android.text.format.DateFormat.getDateFormatOrder(context);
            return new String(order);
        } catch (IllegalArgumentException e) {
            DateFormat format = DateFormat.getDateInstance(3);
            if (format instanceof SimpleDateFormat) {
                String pattern = ((SimpleDateFormat) format).toPattern();
                char[] resultList = new char[3];
                int index = 0;
                boolean hasD = false;
                boolean hasM = false;
                boolean hasY = false;
                for (int i = 0; i < pattern.length(); i++) {
                    char c = pattern.charAt(i);
                    if (c != 'd' && c != 'L' && c != 'M' && c != 'y') {
                        // skip quoted literal text
                        if (c != 'G' && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c == '\'') {
                            // Two quotes in a row stand for one literal quote and are stepped over
                            // together; otherwise the scan jumps past the closing quote.
                            if (i < pattern.length() - 1) {
                                int next = i + 1;
                                if (pattern.charAt(next) == '\'') {
                                    i = next;
                                    continue;
                                }
                            }
                            i++;
                            int closing = pattern.indexOf('\'', i);
                            if (closing != -1) {
                                i = closing + 1;
                            }
                        }
                    } else if (c == 'd' && !hasD) {
                        resultList[index++] = 'd';
                        hasD = true;
                    } else if ((c == 'L' || c == 'M') && !hasM) {
                        resultList[index++] = 'M';
                        hasM = true;
                    } else if (c == 'y' && !hasY) {
                        resultList[index++] = 'y';
                        hasY = true;
                    }
                }
                return new String(resultList);
            }
            return "Mdy";
        }
    }

    /**
     * Case-insensitive search from index 0 up to toIndex: body and captions are lowered with
     * toLowerCaseKeepSpans to find positions, which are then used on a fresh copy of the original
     * body. "Turn onto Main St" with caption "MAIN ST" styles characters 10 to 17 in their
     * original case.
     */
    public static CharSequence applyStyleSpans(String body, CharSequence[] bodyCaptions, int toIndex, CharacterStyle... styles) {
        if (body != null && bodyCaptions != null && toIndex >= 0 && toIndex >= 0) {
            int length = bodyCaptions.length;
            if (length == 0) {
                return body;
            }
            // match case-insensitively, but style the original text
            SpannableString workpiece = toLowerCaseKeepSpans(body);
            int[] bodyStartPositions = new int[length];
            int[] bodyEndPositions = new int[length];
            int previousFound = 0;
            for (int i = 0; i < length; i++) {
                SpannableString bodyCaptionEntry = toLowerCaseKeepSpans(bodyCaptions[i]);
                // Each caption is searched after the previous match, as in applySpans, so a miss
                // leaves the start unchanged.
                int indexInBody = TextUtils.indexOf(workpiece, bodyCaptionEntry, previousFound, toIndex);
                bodyStartPositions[i] = indexInBody;
                if (indexInBody == -1) {
                    bodyEndPositions[i] = -1;
                } else {
                    previousFound = bodyCaptionEntry.length() + indexInBody;
                    bodyEndPositions[i] = previousFound;
                }
            }
            SpannableString result = new SpannableString(body);
            for (CharacterStyle style : styles) {
                for (int i = 0; i < length; i++) {
                    if (bodyStartPositions[i] != -1) {
                        result.setSpan(CharacterStyle.wrap(style), bodyStartPositions[i], bodyEndPositions[i], 33);
                    }
                }
            }
            return result;
        }
        return body;
    }

    /**
     * Joins the default locale's medium date pattern, two spaces, a dash, two spaces, and the same
     * time pattern resource getTimeFormat would choose.
     */
    public static SimpleDateFormat getDateTimeFormat(Context context, boolean useSeconds) {
        return new SimpleDateFormat(((SimpleDateFormat) DateFormat.getDateInstance()).toLocalizedPattern() + "  -  " + (android.text.format.DateFormat.is24HourFormat(context) ? context.getString(useSeconds ? 2131952121 : 2131952119) : context.getString(useSeconds ? 2131952118 : 2131952116)), Locale.getDefault());
    }

    /**
     * Replaces the first unshielded occurrence of a road caption in body with a rendered US road
     * shield, or styles it when no shield applies. A layout is picked from shield type, region and
     * descriptions, filled, rendered through IconGenerator and inserted as a CenteredImageSpan.
     * Rendering needs a non-empty caption, a type and country "US". Types 0 to 4 are what
     * applySpansFromText passes for interstateRoute, usRoute, stateRoute, otherRoute and
     * countyRoute captions.
     */
    public static CharSequence buildShieldText(Context context, SpannableString body, String bodyCaption, Integer shieldType, String route, String alternateDescription, String shieldDescription, String country, String region, boolean isHighlighted, Integer textSize, CharacterStyle... spans) {
        String description = shieldDescription;
        Integer type;
        String routeText;
        CharSequence shieldText;
        // In Texas, the two literal road names and captions matching either Texas pattern are
        // treated as type 2 with the caption itself as route text, whatever type was passed in.
        if ("US".equals(country) && "TX".equals(region)) {
            String captionText = bodyCaption;
            if ("NASA RD 1".equals(captionText) || "RANCH ROAD 1".equals(captionText) || captionText.matches(RoadPatterns.texasRoadPattern.pattern())
                    || captionText.matches(RoadPatterns.texasHighwayPattern.pattern())) {
                type = 2;
                routeText = bodyCaption;
            } else {
                type = shieldType;
                routeText = route;
            }
        } else {
            type = shieldType;
            routeText = route;
        }
        shieldText = routeText;

        if (!TextUtils.isEmpty(bodyCaption) && type != null && "US".equals(country)) {
            // Route text longer than two characters uses the alternate font except for type 3, and
            // some regions below turn it on themselves.
            boolean useGLFont = routeText.length() > 2 && type.intValue() != 3;
            String shieldSubtitleText = null;
            String shieldLowerTitle = null;
            String shieldLowerText = null;
            int shieldLayoutTextViewId = 2131362230;
            int shieldLayoutResId = 0;
            // The title starts as the alternate description. After the BR and BYP renames below,
            // the description goes onto the title when that is empty and onto the lower title
            // otherwise.
            String shieldTitleText = alternateDescription;
            switch (type.intValue()) {
                // Type 0: BL and BR descriptions get their own layouts and drop the description,
                // other routes pick a region layout, and the generic layout moves an EXPRESS
                // description to the subtitle. The number is padded with non-breaking spaces.
                case 0:
                    if ("BL".equals(shieldDescription)) {
                        shieldLayoutResId = 2131558535;
                        description = null;
                    } else if ("BR".equals(shieldDescription)) {
                        shieldLayoutResId = 2131558536;
                        description = null;
                    } else if ("CA".equals(region)) {
                        shieldLayoutResId = 2131558537;
                    } else if ("IA".equals(region)) {
                        shieldLayoutResId = 2131558538;
                    } else if ("KS".equals(region)) {
                        shieldLayoutResId = 2131558539;
                    } else if ("NV".equals(region)) {
                        shieldLayoutResId = 2131558541;
                    } else if ("NM".equals(region)) {
                        shieldLayoutResId = 2131558540;
                    } else if ("OK".equals(region)) {
                        shieldLayoutResId = 2131558542;
                    } else if ("TX".equals(region)) {
                        shieldLayoutResId = 2131558543;
                    } else if ("WV".equals(region)) {
                        shieldLayoutResId = 2131558544;
                    } else if ("WY".equals(region)) {
                        shieldLayoutResId = 2131558545;
                    } else {
                        shieldLayoutResId = 2131558534;
                        if ("EXPRESS".equals(shieldDescription)) {
                            shieldSubtitleText = description;
                            description = null;
                        }
                    }
                    shieldText = "\u00a0" + routeText + "\u00a0";
                    break;
                case 1:
                    // Type 1: MD with BR and NH with BYP have their own layouts and drop the
                    // description, California uses a separate layout, and one-digit numbers are
                    // padded with non-breaking spaces.
                    if ("MD".equals(region) && "BR".equals(shieldDescription)) {
                        shieldLayoutResId = 2131558622;
                        description = null;
                    } else if (!"NH".equals(region) || !"BYP".equals(shieldDescription)) {
                        shieldLayoutResId = "CA".equals(region) ? 2131558624 : 2131558621;
                    } else {
                        shieldLayoutResId = 2131558623;
                        description = null;
                    }
                    shieldText = routeText.length() == 1 ? "\u00a0" + routeText + "\u00a0" : shieldText;
                    break;
                case 2:
                    // Types 2 and 4 switch on region, which must then be non-null. A region not
                    // listed leaves the layout at 0, so the caption is styled instead of shielded.
                    switch (region) {
                        case "AK":
                            shieldLayoutResId = 2131558547;
                            break;
                        case "AL":
                            shieldLayoutResId = 2131558548;
                            break;
                        case "AR":
                            if (routeText.length() > 1) {
                                shieldText = routeText.concat("\u00a0");
                                useGLFont = true;
                            }
                            shieldLayoutResId = 2131558549;
                            break;
                        case "AZ":
                            if ("LOOP".equals(shieldDescription)) {
                                shieldLayoutResId = 2131558551;
                                description = null;
                            } else {
                                if ("BL".equals(shieldDescription)) {
                                    description = "BUS";
                                }
                                shieldLayoutResId = 2131558550;
                            }
                            break;
                        case "CA":
                            shieldLayoutResId = 2131558552;
                            break;
                        case "CO":
                            shieldLayoutResId = 2131558553;
                            break;
                        case "CT":
                            shieldLayoutResId = 2131558554;
                            break;
                        case "DC":
                            // Only route 295 has a shield layout in DC; other DC routes are styled
                            // as text.
                            if ("295".equals(shieldText)) {
                                shieldLayoutResId = 2131558555;
                            }
                            break;
                        case "DE":
                            shieldLayoutResId = 2131558556;
                            break;
                        case "FL":
                            if ("TOLL".equals(shieldDescription)) {
                                shieldLayoutResId = 2131558558;
                                description = null;
                            } else {
                                shieldLayoutResId = 2131558557;
                            }
                            break;
                        case "GA":
                            shieldLayoutResId = 2131558559;
                            break;
                        case "IA":
                            shieldLayoutResId = 2131558560;
                            break;
                        case "ID":
                            shieldLayoutResId = 2131558561;
                            break;
                        case "IL":
                            shieldLayoutResId = 2131558562;
                            break;
                        case "IN":
                            shieldLayoutResId = 2131558563;
                            break;
                        case "KS":
                            shieldLayoutResId = 2131558564;
                            break;
                        case "KY":
                            shieldLayoutResId = 2131558565;
                            break;
                        case "LA":
                            shieldLayoutResId = 2131558566;
                            break;
                        case "MA":
                            shieldLayoutResId = 2131558567;
                            break;
                        case "MD":
                            shieldLayoutResId = 2131558568;
                            break;
                        case "ME":
                            shieldLayoutResId = 2131558569;
                            break;
                        case "MI":
                            shieldLayoutResId = 2131558570;
                            break;
                        case "MN":
                            if ("BR".equals(shieldDescription)) {
                                shieldLayoutResId = 2131558572;
                                description = null;
                            } else {
                                shieldLayoutResId = 2131558571;
                            }
                            break;
                        case "MO":
                            shieldLayoutResId = !TextUtils.isEmpty(bodyCaption)
                                    && bodyCaption.trim().matches("^\\D+$") ? 2131558574 : 2131558573;
                            break;
                        case "MS":
                            shieldLayoutResId = 2131558575;
                            break;
                        case "MT":
                            shieldLayoutResId = 2131558576;
                            // Numbers above 200, except 287, use the alternate layout; non-numeric
                            // route text keeps the first one.
                            try {
                                int num = Integer.parseInt(routeText);
                                if (num > 200 && num != 287) {
                                    shieldLayoutResId = 2131558577;
                                }
                            } catch (NumberFormatException e) {
                            }
                            break;
                        case "NC":
                            shieldLayoutResId = 2131558578;
                            break;
                        case "ND":
                            shieldLayoutResId = 2131558579;
                            break;
                        case "NE": {
                            // When RoadPatterns.nebraskaRoute matches, group 1 becomes the shield
                            // text with group 2 at 70 percent size, and LINK or SPUR in group 3
                            // selects a matching layout.
                            Matcher m = RoadPatterns.nebraskaRoute.matcher(shieldText);
                            shieldLayoutResId = 2131558580;
                            if (m.matches()) {
                                shieldText = applyStyleToText(m.group(1), m.group(2), new RelativeSizeSpan(0.7F));
                                String suffix = m.group(3);
                                if ("LINK".equals(suffix)) {
                                    shieldLayoutResId = 2131558581;
                                } else if ("SPUR".equals(suffix)) {
                                    shieldLayoutResId = 2131558582;
                                }
                                useGLFont = true;
                            }
                            break;
                        }
                        case "NH":
                            if ("BYP".equals(shieldDescription)) {
                                shieldLayoutResId = 2131558585;
                                description = null;
                            } else {
                                shieldLayoutResId = 2131558583;
                            }
                            // Longer NH routes matching RoadPatterns.newHampshireRoute split into
                            // the number on the shield and group 2 on the lower line, using a
                            // layout that has that line.
                            if (routeText.length() > 2) {
                                Matcher m = RoadPatterns.newHampshireRoute.matcher(shieldText);
                                if (m.matches()) {
                                    String number = m.group(1);
                                    shieldLowerText = m.group(2);
                                    shieldLayoutResId = 2131558584;
                                    shieldText = number;
                                }
                            }
                            break;
                        case "NJ":
                            shieldLayoutResId = 2131558586;
                            break;
                        case "NM":
                            shieldLayoutResId = 2131558587;
                            break;
                        case "NV":
                            shieldLayoutResId = 2131558588;
                            break;
                        case "NY":
                            shieldLayoutResId = 2131558589;
                            break;
                        case "OH":
                            shieldLayoutResId = 2131558590;
                            break;
                        case "OK": {
                            Matcher m = RoadPatterns.oklahomaRoute.matcher(shieldText);
                            shieldLayoutResId = 2131558591;
                            if (m.matches()) {
                                shieldText = applyStyleToText(shieldText, m.group(2), new RelativeSizeSpan(0.7F));
                            }
                            break;
                        }
                        case "OR":
                            shieldLayoutResId = 2131558592;
                            break;
                        case "PA":
                            if ("TPKE".equals(shieldDescription)) {
                                shieldLayoutResId = 2131558594;
                                description = null;
                            } else {
                                shieldLayoutResId = 2131558593;
                            }
                            break;
                        case "RI":
                            shieldLayoutResId = 2131558595;
                            break;
                        case "SC":
                            shieldLayoutResId = 2131558596;
                            break;
                        case "SD":
                            shieldLayoutResId = 2131558597;
                            break;
                        case "TN":
                            shieldLayoutResId = 2131558598;
                            break;
                        case "TX":
                            shieldLayoutResId = 2131558599;
                            if ("TOLL".equals(shieldDescription)) {
                                // Toll routes with these numbers use one of two toll layouts and
                                // drop the description; other toll numbers keep the standard
                                // layout and description.
                                switch (routeText) {
                                    case "1":
                                    case "45":
                                    case "49":
                                    case "99":
                                    case "130":
                                    case "255":
                                    case "550":
                                        shieldLayoutResId = 2131558609;
                                        description = null;
                                        break;
                                    case "71":
                                    case "290":
                                    case "183A":
                                        shieldLayoutResId = 2131558608;
                                        description = null;
                                        break;
                                    default:
                                        shieldLayoutResId = 2131558599;
                                        break;
                                }
                            } else if ("LOOP".equals(shieldDescription)) {
                                shieldLayoutResId = 2131558602;
                                description = null;
                            } else if ("SPUR".equals(shieldDescription)) {
                                shieldLayoutResId = 2131558607;
                                description = null;
                            } else if (routeText.matches("^P\\d+\\D?$")) {
                                shieldText = routeText.replaceFirst("^P", "");
                                shieldLayoutResId = 2131558604;
                            } else if (routeText.matches("^\\d+-LOOP$")) {
                                shieldText = routeText.replace("-LOOP", "");
                                shieldLayoutResId = 2131558602;
                            } else if (routeText.matches("^\\d+-BELTWAY$")) {
                                shieldText = routeText.replace("-BELTWAY", "");
                                shieldLayoutResId = 2131558600;
                            } else if ("NASA RD 1".equals(shieldText)) {
                                shieldLayoutResId = 2131558603;
                            } else if ("RANCH ROAD 1".equals(shieldText)) {
                                shieldLayoutResId = 2131558606;
                            } else if (routeText.matches(RoadPatterns.texasRoadPattern.pattern())) {
                                Matcher m = RoadPatterns.texasRoadPattern.matcher(shieldText);
                                if (m.matches()) {
                                    shieldText = "  " + m.group(1);
                                    shieldLayoutResId = 2131558605;
                                }
                            } else if (routeText.matches(RoadPatterns.texasHighwayPattern.pattern())) {
                                Matcher m = RoadPatterns.texasHighwayPattern.matcher(shieldText);
                                if (m.matches()) {
                                    shieldText = "  " + m.group(1);
                                    shieldLayoutResId = 2131558601;
                                }
                            }
                            break;
                        case "UT":
                            shieldLayoutResId = 2131558610;
                            break;
                        case "VA":
                            shieldLayoutResId = 2131558611;
                            break;
                        case "VT":
                            // The listed numbers use the alternate layout. F5 is shown as "F-5"
                            // with the 5 at 70 percent size, and routes longer than two characters
                            // matching RoadPatterns.vermontRoute have group 2 shrunk the same way.
                            switch (routeText) {
                                case "23":
                                case "35":
                                case "53":
                                case "8A":
                                case "F5":
                                case "121":
                                case "127":
                                case "139":
                                case "143":
                                case "144":
                                case "153":
                                case "215":
                                case "225":
                                case "235":
                                case "315":
                                    shieldLayoutResId = 2131558613;
                                    break;
                                default:
                                    shieldLayoutResId = 2131558612;
                                    break;
                            }
                            if ("F5".equals(shieldText)) {
                                shieldText = applyStyleToText("F-5", "5", new RelativeSizeSpan(0.7F));
                            } else if (routeText.length() > 2) {
                                Matcher m = RoadPatterns.vermontRoute.matcher(shieldText);
                                if (m.matches()) {
                                    shieldText = applyStyleToText(shieldText, m.group(2), new RelativeSizeSpan(0.7F));
                                }
                            }
                            break;
                        case "WA":
                            shieldLayoutResId = 2131558614;
                            break;
                        case "WI":
                            shieldLayoutResId = 2131558615;
                            break;
                        case "WV":
                            shieldLayoutResId = 2131558616;
                            break;
                        case "WY":
                            shieldLayoutResId = 2131558617;
                            // A caption such as "59 BYP" shows 59; BYP becomes the title when
                            // there is no alternate description, or else the description when none
                            // was given.
                            if (routeText.matches("\\d+ BYP")) {
                                if (TextUtils.isEmpty(alternateDescription)) {
                                    shieldTitleText = "BYP";
                                } else if (TextUtils.isEmpty(shieldDescription)) {
                                    description = "BYP";
                                }
                                shieldText = routeText.split(" ")[0];
                            }
                            break;
                        default:
                            shieldLayoutResId = 0;
                            break;
                    }
                    break;
                case 3:
                    // Type 3 has one layout and no title views, and text view id 0 skips all title
                    // handling below.
                    shieldText = "\u00a0" + routeText + "\u00a0";
                    shieldLayoutResId = 2131558533;
                    shieldLayoutTextViewId = 0;
                    break;
                case 4:
                    switch (region) {
                        case "WI":
                            shieldLayoutResId = 2131558530;
                            break;
                        case "WV":
                            // West Virginia routes written as "12/3" are stacked on two lines on a
                            // separate layout.
                            if (routeText.matches("\\d+/\\d+")) {
                                shieldText = routeText.replace("/", "\n");
                                shieldLayoutResId = 2131558532;
                            } else {
                                shieldLayoutResId = 2131558531;
                            }
                            break;
                        default:
                            shieldLayoutResId = 2131558529;
                            break;
                    }
                    break;
                default:
                    break;
            }

            // BR and BYP are renamed only after layout selection, so layouts that kept the
            // description show BUS or BY-P.
            if ("BR".equals(description)) {
                description = "BUS";
            } else if ("BYP".equals(description)) {
                description = "BY-P";
            }

            if (TextUtils.isEmpty(shieldTitleText)) {
                shieldTitleText = description;
            } else {
                shieldLowerTitle = description;
            }

            if (shieldLayoutResId != 0) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View shieldView = inflater.inflate(shieldLayoutResId, new LinearLayout(context), false);
                    if (shieldLayoutTextViewId != 0) {
                        // Titles are looked up in TextToSpeechService.abbreviations by lowercase
                        // key, loading it on first need. An expansion found replaces the text, and
                        // the result is uppercased and padded with non-breaking spaces; an empty
                        // title hides its view.
                        if (shieldTitleText != null && !TextUtils.isEmpty(shieldTitleText)) {
                            TextView titleView = (TextView) shieldView.findViewById(2131362235);
                            String key = shieldTitleText.toLowerCase();
                            if (TextToSpeechService.abbreviations == null) {
                                TextToSpeechService.loadAbbreviations(context);
                            }
                            String expanded = (String) TextToSpeechService.abbreviations.get(key);
                            titleView.setText("\u00a0" + (!TextUtils.isEmpty(expanded) ? expanded : shieldTitleText).toUpperCase() + "\u00a0");
                        } else {
                            shieldView.findViewById(shieldLayoutTextViewId).setVisibility(8);
                        }
                        if (shieldLowerTitle != null && !TextUtils.isEmpty(shieldLowerTitle)) {
                            TextView lowerTitleView = (TextView) shieldView.findViewById(2131362232);
                            String key = shieldLowerTitle.toLowerCase();
                            if (TextToSpeechService.abbreviations == null) {
                                TextToSpeechService.loadAbbreviations(context);
                            }
                            String expanded = (String) TextToSpeechService.abbreviations.get(key);
                            lowerTitleView.setText("\u00a0" + (!TextUtils.isEmpty(expanded) ? expanded : shieldLowerTitle).toUpperCase() + "\u00a0");
                        } else {
                            shieldView.findViewById(2131362231).setVisibility(8);
                        }
                        if (shieldSubtitleText != null && !TextUtils.isEmpty(shieldSubtitleText)) {
                            TextView subtitleView = (TextView) shieldView.findViewById(2131362234);
                            if (subtitleView != null) {
                                String key = shieldSubtitleText.toLowerCase();
                                if (TextToSpeechService.abbreviations == null) {
                                    TextToSpeechService.loadAbbreviations(context);
                                }
                                String expanded = (String) TextToSpeechService.abbreviations.get(key);
                                subtitleView.setText((!TextUtils.isEmpty(expanded) ? expanded : shieldSubtitleText).toUpperCase());
                            }
                        } else {
                            View subtitleFrame = shieldView.findViewById(2131362233);
                            if (subtitleFrame != null) {
                                subtitleFrame.setVisibility(8);
                            }
                        }
                    }

                    // The number view and, when the layout has one, a copy drawn as a 10-pixel
                    // stroke both get the same text and the same font choice.
                    TextView signShieldNumber = (TextView) shieldView.findViewById(2131362237);
                    if (useGLFont) {
                        signShieldNumber.setTypeface(ResourcesCompat.getFont(context, 2131296256));
                    }
                    signShieldNumber.setText(shieldText);
                    TextView signShieldStrokeText = (TextView) shieldView.findViewById(2131362239);
                    if (signShieldStrokeText != null) {
                        signShieldStrokeText.getPaint().setStrokeWidth(10.0F);
                        signShieldStrokeText.getPaint().setStyle(Paint.Style.STROKE);
                        if (useGLFont) {
                            signShieldStrokeText.setTypeface(ResourcesCompat.getFont(context, 2131296256));
                        }
                        signShieldStrokeText.setText(shieldText);
                    }

                    if (!TextUtils.isEmpty(shieldLowerText)) {
                        TextView signShieldSubText = (TextView) shieldView.findViewById(2131362238);
                        signShieldSubText.setTypeface(ResourcesCompat.getFont(context, 2131296256));
                        signShieldSubText.setText(shieldLowerText);
                    }

                    // render the inflated shield view into a bitmap
                    IconGenerator builder = new IconGenerator(context);
                    // A transparent background leaves only the shield in the bitmap. Target
                    // density 240 for highlighted text, against 160, makes the drawable's size 1.5
                    // times larger.
                    builder.setBackground(new ColorDrawable(0));
                    builder.setContentView(shieldView);
                    BitmapDrawable signShieldBitmap = new BitmapDrawable(context.getResources(), builder.makeIcon());
                    signShieldBitmap.setTargetDensity(isHighlighted ? 240 : 160);
                    // With a text size the shield is scaled to that height, keeping its aspect
                    // ratio: 120 by 60 with size 40 becomes 80 by 40.
                    if (textSize != null) {
                        signShieldBitmap.setBounds(0, 0,
                                Math.round((float) signShieldBitmap.getIntrinsicWidth() / signShieldBitmap.getIntrinsicHeight()
                                * textSize.intValue()), textSize.intValue());
                    } else {
                        signShieldBitmap.setBounds(0, 0, signShieldBitmap.getIntrinsicWidth(), signShieldBitmap.getIntrinsicHeight());
                    }

                    // replace the first occurrence of the caption that has no image yet
                    SpannableString newBody = new SpannableString(body);
                    int i = TextUtils.indexOf(newBody, bodyCaption);
                    if (i != -1) {
                        int j;
                        // Occurrences that already carry an ImageSpan from an earlier caption are
                        // skipped; if all of them do, the body is returned without a new image.
                        for (; i != -1; i = TextUtils.indexOf(newBody, bodyCaption, j + 1)) {
                            j = bodyCaption.length() + i;
                            ImageSpan[] objects = newBody.getSpans(i, j, ImageSpan.class);
                            if (objects == null || objects.length == 0) {
                                newBody.setSpan(new CenteredImageSpan(signShieldBitmap), i, j, 33);
                                break;
                            }
                        }
                        return newBody;
                    }
                }
            }
        }

        // When no shield is rendered, the first occurrence without an image gets the text spans,
        // limited to its own range; with none left the body comes back unchanged.
        SpannableString newBody = new SpannableString(body);
        int i = TextUtils.indexOf(newBody, bodyCaption);
        if (i != -1) {
            int j;
            for (; i != -1; i = TextUtils.indexOf(newBody, bodyCaption, j + 1)) {
                j = bodyCaption.length() + i;
                ImageSpan[] objects = newBody.getSpans(i, j, ImageSpan.class);
                if (objects == null || objects.length == 0) {
                    return applySpans(newBody, new CharSequence[]{bodyCaption}, i, j, spans);
                }
            }
        }

        return body;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Turns the captions of an instruction into shields when the shield setting is on, or styles
     * them all when it is off. The first three captions use the Placemark's three stored shield
     * slots, passing each heading as the alternate description and the aux value as the shield
     * description. Later captions are classified by trying interstateRoute, usRoute, countyRoute,
     * stateRoute and otherRoute in order, and unmatched ones are only styled. Each step carries
     * earlier shields and spans forward in a new SpannableString.
     */
    public static CharSequence applySpansFromText(Context context, CharSequence body, CharSequence[] bodyCaptions, Placemark mi, boolean isHighlighted, Integer textSize, CharacterStyle... spans) {
        if (SettingsPrefs.isShowHighwayShields(context)) {
            SpannableString modifiedBody = new SpannableString(body);
            if (bodyCaptions.length > 0) {
                String caption = bodyCaptions[0].toString().trim();
                Integer shieldType = mi.hwyShieldType1;
                String direction = mi.hwyShieldHeading1;
                String endLabel = mi.hwyShieldAux1;
                CharSequence shieldText = buildShieldText(context, modifiedBody, caption, shieldType, mi.hwyShieldRtNum1, direction, endLabel, mi.country, mi.region, isHighlighted, textSize, spans);
                modifiedBody = new SpannableString(shieldText);
            }

            if (bodyCaptions.length > 1) {
                String caption = bodyCaptions[1].toString().trim();
                Integer shieldType = mi.hwyShieldType2;
                String direction = mi.hwyShieldHeading2;
                String endLabel = mi.hwyShieldAux2;
                CharSequence shieldText = buildShieldText(context, modifiedBody, caption, shieldType, mi.hwyShieldRtNum2, direction, endLabel, mi.country, mi.region, isHighlighted, textSize, spans);
                modifiedBody = new SpannableString(shieldText);
            }

            if (bodyCaptions.length > 2) {
                String caption = bodyCaptions[2].toString().trim();
                Integer shieldType = mi.hwyShieldType3;
                String direction = mi.hwyShieldHeading3;
                String endLabel = mi.hwyShieldAux3;
                CharSequence shieldText = buildShieldText(context, modifiedBody, caption, shieldType, mi.hwyShieldRtNum3, direction, endLabel, mi.country, mi.region, isHighlighted, textSize, spans);
                modifiedBody = new SpannableString(shieldText);
            }

            if (bodyCaptions.length > 3) {
                CharSequence[] additionalBodyCaptions = Arrays.copyOfRange(bodyCaptions, 3, bodyCaptions.length);

                for (CharSequence caption : additionalBodyCaptions) {
                    String captionString = caption.toString().trim();
                    Matcher matcher = RoadPatterns.interstateRoute.matcher(captionString);
                    if (matcher.matches()) {
                        // For interstate captions group 4 is the alternate description, and group
                        // 3 the shield description, with group 2 used when group 3 is empty.
                        CharSequence shieldText = buildShieldText(context, modifiedBody, captionString, 0, matcher.group(1), matcher.group(4),
                                TextUtils.isEmpty(matcher.group(3)) ? matcher.group(2) : matcher.group(3), mi.country, mi.region, isHighlighted, textSize, spans);
                        modifiedBody = new SpannableString(shieldText);
                    } else {
                        matcher = RoadPatterns.usRoute.matcher(captionString);
                        if (matcher.matches()) {
                            CharSequence shieldText = buildShieldText(context, modifiedBody, captionString, 1, matcher.group(1), matcher.group(3), matcher.group(2), mi.country, mi.region, isHighlighted, textSize, spans);
                            modifiedBody = new SpannableString(shieldText);
                        } else {
                            matcher = RoadPatterns.countyRoute.matcher(captionString);
                            CharSequence shieldText;
                            if (matcher.matches()) {
                                shieldText = buildShieldText(context, modifiedBody, captionString, 4, matcher.group(1), matcher.group(3), matcher.group(2), mi.country, mi.region, isHighlighted, textSize, spans);
                                modifiedBody = new SpannableString(shieldText);
                            } else {
                                matcher = RoadPatterns.stateRoute.matcher(captionString);
                                if (matcher.matches()) {
                                    shieldText = buildShieldText(context, modifiedBody, captionString, 2, matcher.group(1), matcher.group(3), matcher.group(2), mi.country, mi.region, isHighlighted, textSize, spans);
                                    modifiedBody = new SpannableString(shieldText);
                                } else if (RoadPatterns.otherRoute.matcher(captionString).matches()) {
                                    shieldText = buildShieldText(context, modifiedBody, captionString, 3, captionString, null, null, mi.country, mi.region, isHighlighted, textSize, spans);
                                    modifiedBody = new SpannableString(shieldText);
                                } else {
                                    shieldText = applyStyleToText(modifiedBody, captionString, spans);
                                    modifiedBody = new SpannableString(shieldText);
                                }
                            }
                        }
                    }
                }
            }

            return modifiedBody;
        } else {
            return applySpansToAll(body, bodyCaptions, spans);
        }
    }

    /**
     * Returns the trimmed text before the first slash, or the input when the pattern does not
     * match. "I-10 / US-90" gives "I-10", while "/A" and "A/" have nothing on one side and come
     * back as they are. Null gives an empty string.
     */
    public static String getBeforeSlash(String input) {
        if (input == null) {
            return "";
        } else {
            Pattern pattern = Pattern.compile("^(.+?)/(.+)$");
            Matcher m = pattern.matcher(input);
            if (m.matches()) {
                String result = m.group(1);
                return result != null ? result.trim() : "";
            } else {
                return input;
            }
        }
    }

    /**
     * Formats a duration given in minutes, rounded to whole minutes, with the numbers styled.
     * Under one minute shows 0 in the minute format when complete is set, otherwise 1 in a
     * separate format. Under 60 minutes it shows minutes; otherwise hours and remaining minutes:
     * 125.4 rounds to 125 and gives 2 and 5, both styled.
     */
    public static CharSequence formatDurationMinutes(Context context, double minutes, boolean complete, CharacterStyle... spans) {
        int result = Long.valueOf(Math.round(minutes)).intValue();
        String nTempo;
        if (result < 1) {
            if (complete) {
                return applyStyleToText(context.getString(2131952294, new Object[]{"0"}), "0", spans);
            } else {
                nTempo = context.getString(2131952113, new Object[]{1});
                return applyStyleToText(context.getString(2131952295, new Object[]{nTempo}), nTempo, spans);
            }
        } else if (result < HOUR_MINUTES) {
            nTempo = context.getString(2131952113, new Object[]{result});
            return applyStyleToText(context.getString(2131952294, new Object[]{nTempo}), nTempo, spans);
        } else {
            Integer hrs = Integer.valueOf(result / HOUR_MINUTES);
            String hrur = context.getString(2131952113, new Object[]{hrs});
            String minur = context.getString(2131952113, new Object[]{result % HOUR_MINUTES});
            // applySpansToAll searches for the minutes after the hours, so for 61 minutes the two
            // 1s are styled separately.
            return applySpansToAll(context.getString(2131952292, new Object[]{hrur, minur}), new CharSequence[]{hrur, minur}, spans);
        }
    }

    public static SimpleDateFormat getTimeOnlyFormat(Context context) {
        return new SimpleDateFormat(context.getString(android.text.format.DateFormat.is24HourFormat(context) ? 2131952120 : 2131952117), Locale.getDefault());
    }

    /**
     * Like formatDurationMinutes, except that whole hours use an hours-only format, so 120 shows
     * just 2, and anything under one minute shows 0.
     */
    public static CharSequence formatDurationWithUnits(FragmentActivity activity, double input, CharacterStyle... spans) {
        int totalMinutes = Long.valueOf(Math.round(input)).intValue();
        if (totalMinutes < HOUR_MINUTES) {
            String limitStr = activity.getString(2131952113, new Object[]{Integer.valueOf(totalMinutes)});
            return applyStyleToText(activity.getString(2131952294, new Object[]{limitStr}), limitStr, spans);
        } else {
            int mins = totalMinutes % HOUR_MINUTES;
            String hrur;
            String minur;
            if (mins == 0) {
                hrur = activity.getString(2131952113, new Object[]{Integer.valueOf(totalMinutes / HOUR_MINUTES)});
                return applyStyleToText(activity.getString(2131952291, new Object[]{hrur}), hrur, spans);
            } else {
                Integer hrs = Integer.valueOf(totalMinutes / HOUR_MINUTES);
                hrur = activity.getString(2131952113, new Object[]{hrs});
                minur = activity.getString(2131952113, new Object[]{mins});
                return applySpansToAll(activity.getString(2131952292, new Object[]{hrur, minur}), new CharSequence[]{hrur, minur}, spans);
            }
        }
    }

    /**
     * Returns the full localized weekday name for 0 to 6, where 0 is Sunday. On API 26+ 0 maps to
     * DayOfWeek's Sunday value 7 and 1 to 6 are Monday to Saturday; values outside 0 to 7 throw.
     * Older releases format a calendar date whose day of month is the input plus 1.
     */
    public static String getDayName(int dayOfWeek) {
        String dayName;
        if (Build.VERSION.SDK_INT >= 26) {
            DayOfWeek day = DayOfWeek.of(dayOfWeek == 0 ? DayOfWeek.SUNDAY.getValue() : dayOfWeek);
            dayName = day.getDisplayName(TextStyle.FULL, Locale.getDefault());
        } else {
            ++dayOfWeek;
            SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.getDefault());
            // 2022-05-01 is a Sunday, so the day of month equals the day of week
            GregorianCalendar calendar = new GregorianCalendar(2022, 4, dayOfWeek);
            dayName = format.format(calendar.getTime());
        }

        return dayName;
    }

    public static GeoPlace parseGeoPlace(String placeStr) {
        Pattern pattern = Pattern.compile("^(?:(.+?)@)?([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))$", 32);
        Matcher matcher = pattern.matcher(placeStr);
        if (matcher.matches()) {
            String name = matcher.group(1);
            String latText = matcher.group(2);
            Objects.requireNonNull(latText);
            double lat = Double.parseDouble(latText);
            String lonText = matcher.group(3);
            Objects.requireNonNull(lonText);
            double lon = Double.parseDouble(lonText);
            LatLon latLon = new LatLon(lat, lon);
            if (name == null) {
                name = latLon.toFormattedString(Locale.getDefault());
            }

            GeoPlace.Builder builder = new GeoPlace.Builder(0);
            builder.latLon = latLon;
            builder.name = name;
            return builder.build();
        }

        return null;
    }

    /**
     * Full localized weekday name of an epoch-millisecond time in the default zone, through
     * java.time on API 26+ and an "EEEE" formatter before.
     */
    public static String getDayOfWeekName(long timestampMillis) {
        if (Build.VERSION.SDK_INT >= 26) {
            return Instant.ofEpochMilli(timestampMillis).atZone(ZoneId.systemDefault()).getDayOfWeek()
                    .getDisplayName(TextStyle.FULL, Locale.getDefault());
        }
        DateFormat format = new SimpleDateFormat("EEEE", Locale.getDefault());
        Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
        calendar.setTimeInMillis(timestampMillis);
        return format.format(calendar.getTime());
    }

    public static LatLng toLatLng(LatLon loc) {
        return new LatLng(loc.lat, loc.lon);
    }

    /**
     * Converts a four-digit 24-hour time such as "0730" into the device's hour format, taken from
     * pattern resources. On API 26+ malformed input makes LocalTime.parse throw
     * DateTimeParseException; older releases catch ParseException and return the input unchanged.
     */
    public static String formatTime24(FragmentActivity activity, String input) {
        if (Build.VERSION.SDK_INT >= 26) {
            DateTimeFormatter lcDateTimeFmt = DateTimeFormatter.ofPattern("HHmm", Locale.US);
            LocalTime localDateTime = LocalTime.parse(input, lcDateTimeFmt);
            String pattern;
            if (android.text.format.DateFormat.is24HourFormat(activity)) {
                pattern = activity.getString(2131952119);
            } else {
                pattern = activity.getString(2131952116);
            }

            input = localDateTime.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()));
        } else {
            String pattern;
            if (android.text.format.DateFormat.is24HourFormat(activity)) {
                pattern = activity.getString(2131952119);
            } else {
                pattern = activity.getString(2131952116);
            }

            SimpleDateFormat dateTimeFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("HHmm", Locale.US);

            try {
                Date date = dateTimeFormatter.parse(input);
                if (date != null) {
                    input = dateTimeFormat.format(date);
                }
            } catch (ParseException e) {
            }
        }

        return input;
    }

    public static LatLngBounds toLatLngBounds(LatLonBounds bounds) {
        return new LatLngBounds(toLatLng(bounds.southwest), toLatLng(bounds.northeast));
    }

    /**
     * Opens the file for reading through NIO on API 26+ and FileInputStream before; the caller
     * must close the stream.
     */
    public static InputStream openInputStream(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            return Files.newInputStream(file.toPath());
        }
        return new FileInputStream(file);
    }

    /**
     * Converts each LatLon into a LatLng in the same order; an element of any other type fails
     * with ClassCastException.
     */
    public static ArrayList toLatLngList(List array) {
        ArrayList list = new ArrayList<>(array.size());

        for (LatLon item : (List<LatLon>) array) {
            list.add(toLatLng(item));
        }

        return list;
    }
}
