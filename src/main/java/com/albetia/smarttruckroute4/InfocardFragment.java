/*
 * Shows a bottom info card for one subject at a time: a route placemark, a searched or favorite
 * place, a road restriction, a place inside an avoid area, or a report being written. It switches
 * between them by hiding and showing layout sections. The fields composeMode, restriction,
 * avoidMode, placemark and geoPlace are read in that priority order by getLatLon,
 * onViewStateRestored and finishCompose to decide what is on screen. Background work goes to
 * JobIntentServices, whose answers return through a local broadcast receiver that lives from
 * onViewCreated to onDestroyView. The host is cast to MainActivity throughout, and view fields
 * exist only after onViewCreated.
 */
package com.albetia.smarttruckroute4;

import app.intents.IntentFactory;

import androidx.core.app.JobIntentService;

import androidx.core.content.ContextCompat;

import app.layout.LayoutListener;

import app.validation.ResponseValidator;

import app.billing.CrashHandler;
import app.billing.IconSpan;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.route.Placemark;
import app.route.RouteManager;

import app.storage.GeoMath;

import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import androidx.core.os.BundleCompat;

import app.ui.ActivityHost;
import app.ui.ClickSpan;
import app.ui.DayHoursAdapter;
import app.ui.DialogClickListener;
import app.ui.EditPhoneSpan;
import app.ui.FavoriteToggleSpan;
import app.ui.GeoPlacesClickListener;
import app.ui.InfoDialogSpan;
import app.ui.InfocardClickListener;
import app.ui.InfocardClickListener2;
import app.ui.InfocardDialogListener;
import app.ui.InfocardLinkSpan;
import app.ui.InfocardResultListener;
import app.ui.InfocardResultReceiver;
import app.ui.InfocardScrollRunnable;
import app.ui.InfocardSpan;
import app.ui.PoiSearchSpan;
import app.ui.SpinnerAdapter;
import app.ui.StreetViewSpan;

import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;

import app.location.NamedLatLng;

import app.chatbot.MapMarker;
import app.chatbot.MapUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.result.ActivityResultLauncher;

import androidx.appcompat.app.AlertDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.preferences.widget.FeetInchesDoubleEditPreference;
import com.albetia.smarttruckroute4.preferences.widget.MetersCentimetersDoubleEditPreference;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import java.util.Objects;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and long-click listener: onViewCreated attaches this instance to the
 * buttons. onClick and onLongClick then branch on the clicked view's id, and those ids match the
 * findViewById lookups that bind the fields below, so the same numbers appear in both places.
 */
public class InfocardFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    public ProgressBar progressBar;
    public ImageView favoriteButton;
    public ImageView markerIcon;
    public ImageView infoIcon;
    public TextView titleText;
    public View contentLayout;
    public View detailLayout;
    public TextView detailText;
    public View detailSeparator;
    public View addressSection;
    public ImageView addressIcon;
    public TextView addressText;
    public View latLonSection;
    public TextView latLonText;
    public View notesSection;
    public TextView notesText;
    public View phoneSection;
    public TextView phoneText;
    public View favoriteTagSection;
    public View websiteSection;
    public ImageView websiteIcon;
    public View statusSection;
    public TextView statusText;
    public View hoursSection;
    public TextView hoursText;
    public View amenitiesLayout;
    public View amenitiesRow;
    public TextView wifiText;
    public TextView tseText;
    public TextView showersText;
    public TextView truckScalesText;
    public TextView truckRepairsText;
    public TextView truckWashText;
    public TextView parkingText;
    public View parkingRow;
    public TextView restaurantsText;
    public View fuelRow;
    public TextView fuelPricesText;
    public View parkingAvailabilitySection;
    public ImageView previousDayButton;
    public TextView parkingDateText;
    public ImageView nextDayButton;
    public RecyclerView hoursList;
    public View ratingSection;
    public RatingBar ratingBar;
    public TextView ratingText;
    public View viewWebSection;
    public TextView viewWebText;
    public View viaSection;
    public TextView viaText;
    public View reportSection;
    public TextView weatherText;
    public View parkingInfoSection;
    public View favoriteSection;
    public View editSection;
    public TextView locationText;
    public View externalAppSection;
    public View setMarkerSection;
    public View avoidPlaceSection;
    public View navButtonBar;
    public Button previousButton;
    public Button nextButton;
    public View unavoidSection;
    public View actionsSection;
    public Button directionsButton;
    public Button routeButton;
    public View stopsSection;
    public Button clearStopsButton;
    public Button addStopButton;
    public TextView routeStartText;
    public View composeSection;
    public ScrollView reportScrollView;
    public Spinner subjectSpinner;
    public TextView dateText;
    public EditText reportBodyEdit;
    public TextView coordinatesText;
    public TextView useCoordinatesText;
    public Button submitReportButton;
    /**
     * Set to the current time when a report form opens and reset to 0 when an empty form is left.
     * It is sent with the report as the created extra and carried across recreation under the
     * mCreationTime key.
     */
    public long creationTimeMillis;
    /**
     * Date and time the reported event happened. It starts equal to creationTimeMillis, is shown
     * in dateText and is sent in milliseconds with the report, with 0 sent when it is null.
     */
    public Calendar occurrenceDate;
    /**
     * True while a place inside an avoid area is shown. showAvoidPlace sets it, and the other show
     * methods and clearState clear it.
     */
    public boolean avoidMode;
    /**
     * True while the report form is visible. It takes precedence over every other mode in
     * getLatLon and when state is restored.
     */
    public boolean composeMode;
    /**
     * Chooses what routeButton does. When true, the route is recomputed starting from the shown
     * place. When false, a route from the current location to it starts. showGeoPlace picks the
     * button label from it.
     */
    public boolean searchFrom;
    /**
     * Place currently shown. showGeoPlace treats a null value here as a first display and then
     * starts weather and street view requests, so code that re-renders an existing card sets it to
     * null first.
     */
    public GeoPlace geoPlace;
    /**
     * Database id of the favorite that matches geoPlace. It stays null until a favorite marker is
     * supplied or the favorite lookup answers, and it is cleared whenever a card is rendered
     * again.
     */
    public Long geoPlaceId;
    public MapMarker favorite;
    public Placemark placemark;
    public PoiAmenities poiAmenities;
    public Restriction restriction;
    public List photoMetadatas;
    /**
     * Icon resource code of the shown place. Several branches compare it with fixed values, and
     * showGeoPlace resets it to 0, so callers assign it after calling showGeoPlace.
     */
    public int resId;
    public LatLon reportLatLon;
    /**
     * Besides being saved and restored, this field is only ever set to null, and always right
     * before closeInfoCard is called on the main activity.
     */
    public Long requestCode;
    /**
     * Street view panorama picked for a report. Its bearing and name are sent with the report only
     * when it is present.
     */
    public NamedLatLng streetViewPanoramaInfo;
    public ActivityHost activityListener;
    /**
     * One bold span shared by several text builders for titles, instructions and distance values.
     */
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public boolean isParking = false;
    /**
     * Id of a report still waiting for completion, with -1 meaning none. finishCompose restores
     * the previous card only when it is -1, and otherwise shows a dialog about the pending report.
     */
    public long pendingReportId = -1L;
    /**
     * The four launchers are registered in field initializers, so registration happens while the
     * fragment is constructed, before it reaches the started state, as the Activity Result API
     * requires. Each passes its own index, 0 to 3, to InfocardResultListener, which is how the
     * results are told apart.
     */
    public final ActivityResultLauncher editFavoriteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new InfocardResultListener(this, 0));
    public final ActivityResultLauncher speechLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new InfocardResultListener(this, 1));
    public final ActivityResultLauncher viaLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new InfocardResultListener(this, 2));
    public final ActivityResultLauncher itinerariesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new InfocardResultListener(this, 3));
    /**
     * Receives the local broadcasts of the background services. It is registered in onViewCreated
     * for six actions and unregistered in onDestroyView, so it only lives as long as the view
     * does.
     */
    public final InfocardResultReceiver broadcastReceiver = new InfocardResultReceiver(this);

    // Formats the weather broadcast result into the weather text view.
    public static void showWeather(InfocardFragment fragment, Context context, Bundle bundle) {
        // Results that arrive while neither a place nor a placemark is shown are dropped without
        // reading the bundle.
        if (fragment.geoPlace != null || fragment.placemark != null) {
            // The bundle values are taken as imperial units. When the metric setting is on, each
            // value is converted below and the metric variant of each format string is chosen, so
            // both the number and its unit text change together.
            boolean useMetric = SettingsPrefs.isUseMetric(context);
            String temperature;
            if (bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_temp")) {
                int format = useMetric ? 2131952203 : 2131952204;
                double d = bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_temp");
                // (d − 32) / 1.8 turns Fahrenheit into Celsius, so 68.0 becomes 20.0. Without the
                // metric setting the stored value is shown unchanged.
                temperature = fragment.getString(format, Double.valueOf(useMetric ? (d - 32.0) / 1.8 : d));
            } else {
                temperature = fragment.getString(2131952205);
            }
            // Wind text has four cases: direction and speed together, direction alone, speed
            // alone, and neither. Each has its own format, except that speed alone reuses the
            // combined format with an empty direction string.
            boolean hasWindDir = bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir");
            int windFormat = 2131952213;
            String wind;
            if (hasWindDir
                    && bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd")) {
                int format = useMetric ? 2131952210 : windFormat;
                String direction = MapUtils.getWindDirection(context,
                        bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir"));
                double d = bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd");
                // Multiplying by 1.60934 converts miles per hour to kilometers per hour, so 10.0
                // becomes 16.0934.
                wind = fragment.getString(format, direction, Double.valueOf(useMetric ? d * 1.60934 : d));
            } else if (bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir")) {
                wind = fragment.getString(2131952212,
                        MapUtils.getWindDirection(context,
                        bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir")));
            } else if (bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd")) {
                int format = useMetric ? 2131952210 : windFormat;
                double d = bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd");
                wind = fragment.getString(format, "", Double.valueOf(useMetric ? d * 1.60934 : d));
            } else {
                wind = fragment.getString(2131952211);
            }
            String gust;
            if (bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_gust")) {
                // Gust speed uses the same mph to km/h factor as the wind speed when metric is on,
                // with its own missing-value text.
                int format = useMetric ? 2131952192 : 2131952194;
                double d = bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_wind_gust");
                gust = fragment.getString(format, Double.valueOf(useMetric ? d * 1.60934 : d));
            } else {
                gust = fragment.getString(2131952193);
            }
            // Humidity is shown as stored in both unit systems, and a separate text is used when
            // the key is missing.
            String humidity = bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_humidity")
                    ? fragment.getString(2131952196,
                    Double.valueOf(bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_humidity")))
                    : fragment.getString(2131952197);
            String pressure;
            if (bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_pressure_sea")) {
                int format = useMetric ? 2131952200 : 2131952202;
                double d = bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_pressure_sea");
                // Multiplying by 33.8637526 converts inches of mercury to hectopascals, so 30.00
                // becomes about 1015.9.
                pressure = fragment.getString(format, Double.valueOf(useMetric ? d * 33.8637526 : d));
            } else {
                pressure = fragment.getString(2131952201);
            }
            // Observation time is shown only when both the timestamp and the zone text are
            // present. The timestamp is read as epoch milliseconds and formatted as a short time
            // in the device's default zone, and the zone text is appended after a space exactly as
            // given.
            String observed = bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_dt")
                    && bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_tz")
                    ? fragment.getString(2131952189,
                    DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                    .format(new Date(bundle.getLong("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_dt")))
                    + " "
                    + bundle.getString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_tz"))
                    : fragment.getString(2131952190);
            String visibility;
            if (bundle.containsKey("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_visibility")) {
                int format = useMetric ? 2131952207 : 2131952209;
                double d = bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_visibility");
                // Visibility in miles becomes kilometers through 1609.34 meters per mile divided
                // by 1000, so 5.0 becomes about 8.05.
                visibility = fragment.getString(format, Double.valueOf(useMetric ? d * 1609.34 / 1000.0 : d));
            } else {
                visibility = fragment.getString(2131952208);
            }
            String linkText = fragment.getString(2131952199);
            // All parts go into one format string. The main condition falls back to the
            // unknown-weather text when missing, and linkText goes in last so it can be located
            // again below.
            String weather = fragment.getString(2131952206,
                    bundle.getString("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_weather_main", fragment.getString(R.string.weather_main_unknown)),
                    temperature, wind, gust, humidity, pressure, visibility, observed, linkText);
            // The link uses the latitude and longitude echoed back in the bundle, not the shown
            // place. A missing key reads as 0.0, which is the Bundle default for getDouble.
            String link = fragment.getString(2131952198,
                    Double.valueOf(bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_latitude")),
                    Double.valueOf(bundle.getDouble("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.extra.result_longitude")));
            // The clickable span covers the first occurrence of linkText in the composed text. The
            // format must contain linkText for indexOf to give a valid start; for example, with
            // linkText at position 120 and length 10, the span covers 120 to 130.
            int indexOf = weather.indexOf(linkText);
            SpannableString spannable = new SpannableString(weather);
            spannable.setSpan(new ClickSpan(link, 3), indexOf, linkText.length() + indexOf, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            fragment.weatherText.setText(spannable);
            // LinkMovementMethod is what routes taps on the text to the clickable span.
            fragment.weatherText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The date part uses the default date style and the time part the short style. Both use the
     * default locale and are joined by one space through IntentFactory.concat.
     */
    public static String formatDateTime(Date date) {
        return IntentFactory.concat(DateFormat.getDateInstance().format(date), " ", DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
    }

    /**
     * Renders a route placemark. The switch on its type picks one of three layouts, then shared
     * code fills the distance lines, ratings, amenities and background queries. The placemark
     * passed in is stored only after the switch, because the branches that call showGeoPlace clear
     * the placemark field.
     */
    public final void showPlacemark(Placemark placemark2, PoiAmenities amenities) {
        FragmentActivity activity = getActivity();
        // When MapUtils reports the activity gone, nothing is rendered and no field changes.
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        avoidMode = false;
        composeMode = false;
        composeSection.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
        // Captured before the field is overwritten below. Only a placemark shown when none was
        // shown before starts the weather, street view and amenity requests, so re-rendering an
        // already shown placemark does not repeat them.
        boolean isNewPlacemark = placemark == null;
        int type = placemark2.type;
        StyleSpan styleSpan = boldSpan;
        LatLon latLon = placemark2.position;
        GeoPlace placemarkPlace = placemark2.geoPlace;
        boolean hideAvoid = false;
        // Type 12 is drawn as a place card with a set-marker section. Type 9 and the 90000 to
        // 90010 range are drawn as a place card with street view and no next button. Type 8 and
        // the 130000 and 140000 ranges continue into the default instruction layout with previous
        // disabled and no avoid option.
        switch (type) {
            case 12:
                if (placemarkPlace == null) {
                    // When the stop carries no place, one is built whose name is the formatted
                    // coordinates. showGeoPlace then always has a name and a position to show.
                    GeoPlace.Builder builder = new GeoPlace.Builder(0);
                    builder.name = latLon.toFormattedString(Locale.getDefault());
                    builder.latLon = latLon;
                    showGeoPlace(builder.build());
                } else {
                    showGeoPlace(placemarkPlace);
                }
                markerIcon.setImageDrawable(MapUtils.getInstructionIcon(activity, placemark2, ContextCompat.getColor(activity, 2131099791)));
                externalAppSection.setVisibility(View.GONE);
                setMarkerSection.setVisibility(View.VISIBLE);
                break;
            case 9:
            case 90000:
            case 90001:
            case 90002:
            case 90003:
            case 90004:
            case 90005:
            case 90006:
            case 90007:
            case 90008:
            case 90009:
            case 90010:
                // Street view is requested for these types every time, while the default branch
                // asks only for a placemark shown when none was shown before.
                showGeoPlace(placemarkPlace);
                ((MainActivity) activityListener).showStreetView(placemark2);
                markerIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, 2131231502, null, PorterDuff.Mode.SRC_IN));
                externalAppSection.setVisibility(View.GONE);
                // Next is disabled for these types, and the avoid option is hidden, so only
                // previous navigation remains in the bar.
                nextButton.setEnabled(false);
                avoidPlaceSection.setVisibility(View.GONE);
                break;
            case 8:
            case 130000:
            case 130001:
            case 130002:
            case 130003:
            case 130004:
            case 130005:
            case 130006:
            case 130007:
            case 140000:
            case 140001:
            case 140002:
            case 140003:
            case 140004:
            case 140005:
            case 140006:
            case 140007:
                // Previous is disabled and the avoid option is marked hidden. Execution then
                // continues into the default layout, which does the rest of the rendering.
                previousButton.setEnabled(false);
                hideAvoid = true;
                // fall through
            default:
                // The instruction layout is not tied to a place: geoPlace, resId, the report
                // position and the panorama are cleared. Because geoPlace becomes null, the
                // favorite lookup at the end of this method does not run for these types.
                geoPlace = null;
                resId = 0;
                reportLatLon = null;
                streetViewPanoramaInfo = null;
                markerIcon.setImageDrawable(MapUtils.getInstructionIcon(activity, placemark2, ContextCompat.getColor(activity, 2131099791)));
                infoIcon.setVisibility(View.GONE);
                // The title comes from MapUtils.buildInstructionText. It is given the alternate
                // road name and big highway shield settings and the shared bold span, and the text
                // view keeps it spannable.
                titleText.setText(MapUtils.buildInstructionText(activity, placemark2, SettingsPrefs.isAlternateRoadNames(activity),
                        SettingsPrefs.isShowBigHighwayShields(activity), styleSpan), TextView.BufferType.SPANNABLE);
                addressSection.setVisibility(View.GONE);
                addressText.setText(null);
                // The text is cleared but a hint is set, so the field shows the hint until via
                // notes are appended below. The address section itself stays hidden in this
                // layout.
                addressText.setHint(2131952143);
                latLonSection.setVisibility(View.GONE);
                latLonText.setText(null);
                notesSection.setVisibility(View.GONE);
                notesText.setText(null);
                phoneSection.setVisibility(View.GONE);
                phoneText.setText(null);
                phoneText.setMovementMethod(null);
                ratingSection.setVisibility(View.GONE);
                viewWebSection.setVisibility(View.GONE);
                viewWebText.setMovementMethod(null);
                viaSection.setVisibility(View.GONE);
                viaText.setText(null);
                reportSection.setVisibility(View.GONE);
                parkingInfoSection.setVisibility(View.GONE);
                favoriteSection.setVisibility(View.VISIBLE);
                // Edit is offered only when the placemark carries a place. Favorite and website
                // sections are always shown here.
                editSection.setVisibility(placemarkPlace == null ? View.GONE : View.VISIBLE);
                websiteSection.setVisibility(View.VISIBLE);
                websiteIcon.setVisibility(View.VISIBLE);
                SpannableString spannableString = new SpannableString(latLon.toFormattedString(Locale.getDefault()));
                // The coordinates become one clickable InfocardLinkSpan with code 12 that covers
                // the whole line.
                spannableString.setSpan(new InfocardLinkSpan(this, 12), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                locationText.setText(spannableString);
                locationText.setMovementMethod(LinkMovementMethod.getInstance());
                externalAppSection.setVisibility(View.VISIBLE);
                setMarkerSection.setVisibility(View.GONE);
                avoidPlaceSection.setVisibility(hideAvoid ? View.GONE : View.VISIBLE);
                // Street view is requested here only for a placemark shown when none was shown
                // before.
                if (isNewPlacemark) {
                    ((MainActivity) activityListener).showStreetView(placemark2);
                }
                break;
        }
        // Stored only now because showGeoPlace, called by the first two branches, sets placemark
        // to null.
        placemark = placemark2;
        // Placemarks are shown without a favorite marker, so the favorite button, the tag, the id
        // and the marker are cleared. A favorite lookup may still follow at the end of the method.
        progressBar.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        favoriteTagSection.setVisibility(View.GONE);
        geoPlaceId = null;
        favorite = null;
        markerIcon.setVisibility(View.VISIBLE);
        GeoPlace currentPlace = placemark.geoPlace;
        // The place's extras are a JSON object from which viaNotes, totalReviews and avgRating are
        // read. Malformed JSON or an unparsable rating skips the rest of this block, and the
        // caught exception is not reported.
        if (currentPlace != null && !TextUtils.isEmpty(currentPlace.extras)) {
            try {
                JSONObject obj = new JSONObject(placemark.geoPlace.extras);
                String viaNotes = obj.optString("viaNotes", "");
                if (!TextUtils.isEmpty(viaNotes)) {
                    // The notes are laid out as a newline, a 15-character placeholder, a space and
                    // the text. For notes "gate 3", offset is 1 and textStart is 16. The icon span
                    // covers characters 1 to 16, while the smaller italic spans cover the space
                    // and the notes.
                    String str = "\n!@PLACEHOLDER@! " + viaNotes;
                    int offset = TextUtils.indexOf(str, "!@PLACEHOLDER@!");
                    SpannableString viaNotesSpannable = new SpannableString(str);
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8F);
                    // the placeholder is 15 characters long
                    int textStart = offset + 15;
                    viaNotesSpannable.setSpan(sizeSpan, textStart, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viaNotesSpannable.setSpan(new StyleSpan(Typeface.ITALIC), textStart, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viaNotesSpannable.setSpan(new IconSpan(activity, ContextCompat.getColor(activity, 2131099759)), offset, textStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Appended, not set, so the notes follow the address that showGeoPlace wrote
                    // for types 12 and 9. In the default branch the text was cleared first, so
                    // only the notes remain.
                    addressText.append(viaNotesSpannable);
                }
                int numReviews = obj.optInt("totalReviews", -1);
                // avgRating is stored as a string and parsed here. A rating row appears only when
                // both values differ from -1; for example, 42 reviews at 4.5 shows the row, while
                // a missing totalReviews hides it.
                double reviewRating = Double.parseDouble(obj.optString("avgRating", "-1.0"));
                if (numReviews != -1 && reviewRating != -1.0) {
                    showRating(numReviews, reviewRating);
                } else {
                    ratingSection.setVisibility(View.GONE);
                }
            } catch (JSONException | NumberFormatException ignored) {
            }
        } else {
            ratingSection.setVisibility(View.GONE);
        }
        // A distance to the next placemark of exactly 0.0 hides the whole distance block and its
        // separator.
        if (placemark.distToNext == 0.0) {
            detailLayout.setVisibility(View.GONE);
            detailText.setText(null);
            detailSeparator.setVisibility(View.GONE);
        } else {
            boolean useMetric = SettingsPrefs.isUseMetric(activity);
            // Each format is first filled with a placeholder marker. TextUtils.replace then swaps
            // the marker for the styled distance, which keeps the bold span that a plain format
            // argument would turn into a string.
            String distanceFormat = getString(2131952168, "!@PLACEHOLDER@!");
            String optionalFormat = getString(2131952167, "!@PLACEHOLDER@!");
            String routeFormat = getString(2131952166, "!@PLACEHOLDER@!");
            String[] placeholders = {"!@PLACEHOLDER@!"};
            CharSequence[] values = new CharSequence[1];
            values[0] = MapUtils.formatDistance(activity, placemark.distToNext, useMetric, true, false, styleSpan);
            CharSequence text = TextUtils.replace(distanceFormat, placeholders, values);
            double optionalDistance = placemark.distToNextVia;
            // The via distance line appears only when that distance is positive. Zero or a
            // negative value leaves only the next and destination lines.
            if (optionalDistance > 0.0) {
                values[0] = MapUtils.formatDistance(activity, optionalDistance, useMetric, true, false, styleSpan);
                text = TextUtils.concat(TextUtils.concat(text, "\n"), TextUtils.replace(optionalFormat, placeholders, values));
            }
            // The last line is the distance to the destination. It is always present when this
            // block runs.
            values[0] = MapUtils.formatDistance(activity, placemark.distToDest, useMetric, true, false, styleSpan);
            CharSequence details = TextUtils.concat(TextUtils.concat(text, "\n"),
                    TextUtils.replace(routeFormat, placeholders, values));
            Placemark current = placemark;
            // Type 12 placemarks may carry layoverMins in their place extras. A positive value
            // adds a colored line with the layover duration, and malformed JSON just leaves that
            // line out.
            if (current.type == 12) {
                GeoPlace stopPlace = current.geoPlace;
                if (stopPlace != null && !TextUtils.isEmpty(stopPlace.extras)) {
                    try {
                        int layoverMins = new JSONObject(placemark.geoPlace.extras).optInt("layoverMins", 0);
                        if (layoverMins > 0) {
                            values[0] = MapUtils.formatDurationMinutes(activity, layoverMins, true, styleSpan);
                            CharSequence layoverText = TextUtils.replace(getString(2131953052, "!@PLACEHOLDER@!"), placeholders,
                                    values);
                            ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(activity, 2131099746));
                            details = TextUtils.concat(details, "\n");
                            details = TextUtils.concat(details, MapUtils.applyStyleToText(layoverText, layoverText, span));
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
            Placemark waiting = placemark;
            // A positive layoverTime adds a colored line whose duration is timeToDest plus the
            // wait. For example, 90 minutes to go with a 30 minute wait shows 120 minutes.
            int waitMinutes = waiting.layoverTime;
            if (waitMinutes > 0) {
                values[0] = MapUtils.formatDurationMinutes(activity, waiting.timeToDest + waitMinutes, false, styleSpan);
                CharSequence waitText = TextUtils.replace(getString(2131953076, "!@PLACEHOLDER@!"), placeholders, values);
                ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(activity, 2131099746));
                details = TextUtils.concat(TextUtils.concat(details, "\n"), MapUtils.applyStyleToText(waitText, waitText, span));
            }
            detailText.setText(details);
            detailLayout.setVisibility(View.VISIBLE);
            detailSeparator.setVisibility(View.VISIBLE);
        }
        // Place-only action sections stay hidden for placemarks, while the previous/next bar is
        // shown.
        unavoidSection.setVisibility(View.GONE);
        actionsSection.setVisibility(View.GONE);
        stopsSection.setVisibility(View.GONE);
        navButtonBar.setVisibility(View.VISIBLE);
        // Called even with null, which hides the amenity sections and clears any text from an
        // earlier card.
        showAmenities(amenities);
        // Requests that depend only on the placemark run once, for a placemark shown when none was
        // shown before. Weather is queried along the route. Amenities are queried when none were
        // passed in or restored and the place has a poi id.
        if (isNewPlacemark) {
            weatherText.setText(null);
            WeatherGovJobIntentService.queryWeatherForRoute(activity, placemark);
            if (poiAmenities == null && placemarkPlace != null) {
                String poiId = placemarkPlace.poiId;
                if (poiId != null) {
                    try {
                        // A poi id that does not parse as a long skips the amenity request without
                        // any message.
                        long parsedPoiId = Long.parseLong(poiId);
                        Context applicationContext = activity.getApplicationContext();
                        Intent intent = new Intent(applicationContext, PoiJobIntentService.class);
                        intent.setAction("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.query_poi_AMENITIES");
                        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.bundle",
                                MapUtils.singleValueBundle(Long.valueOf(parsedPoiId),
                                "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_poiid"));
                        // JobIntentService expects the same job id for all work enqueued to one
                        // service class. This is the id used here for PoiJobIntentService.
                        JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // geoPlace is non-null here only after the first two branches. When its extras hold a
        // favoriteId other than -1, the favorite record is queried and the ids stay cleared until
        // the answer arrives.
        GeoPlace place = geoPlace;
        if (place != null && !TextUtils.isEmpty(place.extras)) {
            try {
                if (Long.parseLong(new JSONObject(geoPlace.extras).optString("favoriteId", "-1")) != -1L) {
                    geoPlaceId = null;
                    favorite = null;
                    GeoPlacesJobIntentService.enqueueQueryFavorite(activity, geoPlace);
                }
            } catch (JSONException | NumberFormatException ignored) {
            }
        }
    }

    /**
     * Renders a place that may be a saved favorite or a point of interest. It stores the icon
     * code, shows amenities, and starts a favorite lookup, with the progress bar showing until the
     * answer arrives through the broadcast receiver.
     */
    public final void showFavoriteGeoPlace(GeoPlace place, PoiAmenities amenities, int placemarkCode) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        avoidMode = false;
        composeMode = false;
        composeSection.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        // showGeoPlace resets resId, so the icon code is stored after it.
        showGeoPlace(place);
        resId = placemarkCode;
        showAmenities(amenities);
        progressBar.setVisibility(View.VISIBLE);
        favoriteButton.setVisibility(View.GONE);
        favoriteTagSection.setVisibility(View.GONE);
        geoPlaceId = null;
        favorite = null;
        // The favorite button stays hidden and the ids stay null until this query answers.
        GeoPlacesJobIntentService.enqueueQueryFavorite(activity, place);
        String favoriteName = place.name;
        String extras = place.extras;
        // A place with exactly this name also gets a short toast and a spoken message, both with
        // the same text.
        if ("Walmart w/ Truck Parking".equals(favoriteName)) {
            String blurb = getString(2131953346);
            Toast.makeText(activity, blurb, Toast.LENGTH_SHORT).show();
            TextToSpeechService.speak(activity, blurb, 0);
        }
        // showGeoPlace hid the parking info section, so isParking decides whether it comes back.
        parkingInfoSection.setVisibility(!isParking ? View.GONE : View.VISIBLE);
        try {
            // Ratings are skipped when resId holds the same value that also makes the favorite
            // button do nothing in onClick. Otherwise the totalReviews and avgRating rule from
            // showPlacemark applies, and parse errors hide the rating row.
            if (!TextUtils.isEmpty(extras) && resId != 2131231096) {
                JSONObject obj = new JSONObject(extras);
                int numReviews = obj.optInt("totalReviews", -1);
                double reviewRating = Double.parseDouble(obj.optString("avgRating", "-1.0"));
                if (numReviews != -1 && reviewRating != -1.0) {
                    showRating(numReviews, reviewRating);
                } else {
                    ratingSection.setVisibility(View.GONE);
                }
            } else {
                ratingSection.setVisibility(View.GONE);
            }
        } catch (JSONException | NumberFormatException ignored) {
            ratingSection.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the star bar and a clickable review count, then shows the rating section.
     */
    public final void showRating(int numReviews, double rating) {
        ratingBar.setRating(Double.valueOf(rating).floatValue());
        // The count goes through a plural resource, so the quantity picks the word form, and the
        // result is wrapped in parentheses. The whole text becomes one InfocardLinkSpan with code
        // 11.
        String reviews = "(" + getResources().getQuantityString(2131820550, numReviews, Integer.valueOf(numReviews))
                + ")";
        SpannableString spannable = new SpannableString(reviews);
        spannable.setSpan(new InfocardLinkSpan(this, 11), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ratingText.setText(spannable);
        ratingText.setMovementMethod(LinkMovementMethod.getInstance());
        ratingSection.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a multi-line text that lists every limit set on a restriction and shows it in the
     * address line. Each rule is appended only when its field is set. The card then drops
     * navigation and route actions.
     */
    public final void showRestriction(GeoPlace place, Restriction restriction2) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        // showGeoPlace comes first because it resets shared fields. restriction is assigned after
        // it, so getLatLon and state restore see restriction mode.
        showGeoPlace(place);
        avoidMode = false;
        composeMode = false;
        restriction = restriction2;
        StringBuilder sb = new StringBuilder();
        Integer vehicleTypes = restriction2.priority;
        // priority is a bit set where 8 means trucks, 4 buses, 2 RVs and 1 cars. A value of 12
        // lists trucks and then buses on two lines, while 0 or null lists nothing.
        if (vehicleTypes != null && vehicleTypes.intValue() != 0) {
            if ((vehicleTypes.intValue() & 8) != 0) {
                sb.append("No Trucks Allowed");
            }
            if ((vehicleTypes.intValue() & 4) != 0) {
                // A newline is added only when the builder already holds text, so the first line
                // never starts with one. Every rule below follows the same pattern.
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("No Buses Allowed");
            }
            if ((vehicleTypes.intValue() & 2) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("No RVs Allowed");
            }
            if ((vehicleTypes.intValue() & 1) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("No Cars Allowed");
            }
        }
        // Direction rule: category 1 means both directions. Categories 2 and 3 read the first
        // entry of distances as an angle and name its 8-point compass direction. Any other
        // category, or a null angle, gives no direction line.
        List bearings = Collections.unmodifiableList(restriction2.distances);
        Integer bearingType = restriction2.category;
        String bearingString;
        if (bearingType != null) {
            int intValue = bearingType;
            if (intValue == 1) {
                bearingString = "Direction: Both";
            } else if (intValue == 2 || intValue == 3) {
                Double angle = (Double) bearings.get(0);
                if (angle != null) {
                    bearingString = "Direction: " + MapUtils.getCompassPoint8(activity, angle);
                } else {
                    bearingString = null;
                }
            } else {
                bearingString = null;
            }
        } else {
            bearingString = null;
        }
        // vehicleClass is a bit set. Bits 0x1 to 0x100 each add a line built from two string
        // resources, bits 0x10000 to 0x80000 add hazardous material classes, and bits 0x100000 to
        // 0x800000 add tunnel categories B to E. For 0x10003 the text lists the first two resource
        // pairs, then Any Hazardous Material.
        Integer flags = restriction2.vehicleClass;
        if (flags != null) {
            if ((flags.intValue() & 1) != 0) {
                String separator;
                if (sb.length() > 0) {
                    separator = "\n";
                } else {
                    separator = "";
                }
                sb.append(separator);
                sb.append("Not allowed: ");
                sb.append(getString(2131952643));
                sb.append(" - ");
                sb.append(getString(2131952642));
            }
            if ((flags.intValue() & 2) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ");
                sb.append(getString(2131952645));
                sb.append(" - ");
                sb.append(getString(2131952644));
            }
            if ((flags.intValue() & 4) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ");
                sb.append(getString(2131952647));
                sb.append(" - ");
                sb.append(getString(2131952646));
            }
            if ((flags.intValue() & 8) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ");
                sb.append(getString(2131952649));
                sb.append(" - ");
                sb.append(getString(2131952648));
            }
            if ((flags.intValue() & 0x10) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ");
                sb.append(getString(2131952651));
                sb.append(" - ");
                sb.append(getString(2131952650));
            }
            if ((flags.intValue() & 0x20) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ");
                sb.append(getString(2131952653));
                sb.append(" - ");
                sb.append(getString(2131952652));
            }
            if ((flags.intValue() & 0x40) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ");
                sb.append(getString(2131952655));
                sb.append(" - ");
                sb.append(getString(2131952654));
            }
            if ((flags.intValue() & 0x80) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ");
                sb.append(getString(2131952657));
                sb.append(" - ");
                sb.append(getString(2131952656));
            }
            if ((flags.intValue() & 0x100) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ");
                sb.append(getString(2131952659));
                sb.append(" - ");
                sb.append(getString(2131952658));
            }
            if ((flags.intValue() & 0x10000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: Any Hazardous Material");
            }
            if ((flags.intValue() & 0x20000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: Poisonous Inhalation Hazard (PIH)");
            }
            if ((flags.intValue() & 0x40000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: Goods Harmful for Water");
            }
            if ((flags.intValue() & 0x80000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: Explosive and Flammable");
            }
            if ((flags.intValue() & 0x100000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Tunnel Category B");
            }
            if ((flags.intValue() & 0x200000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Tunnel Category C");
            }
            if ((flags.intValue() & 0x400000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Tunnel Category D");
            }
            if ((flags.intValue() & 0x800000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Tunnel Category E");
            }
        }
        // Hazmat classes with weight limit.
        List hazmatWeightLimits = Collections.unmodifiableList(restriction2.classPairList);
        // Each pair holds a class code and a weight. Codes 1 to 9 reuse the resource pairs of the
        // vehicleClass bits, 20 to 23 the hazardous texts, and 24, 28, 32 and 34 tunnel categories
        // B to E. Any other code is skipped by continue before the limit suffix is written.
        if (!hazmatWeightLimits.isEmpty()) {
            for (Pair pair : (List<Pair>) hazmatWeightLimits) {
                int intValue = (Integer) pair.first;
                switch (intValue) {
                    case 1:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2131952643));
                        sb.append(" - ");
                        sb.append(getString(2131952642));
                        break;
                    case 2:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2131952645));
                        sb.append(" - ");
                        sb.append(getString(2131952644));
                        break;
                    case 3:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2131952647));
                        sb.append(" - ");
                        sb.append(getString(2131952646));
                        break;
                    case 4:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2131952649));
                        sb.append(" - ");
                        sb.append(getString(2131952648));
                        break;
                    case 5:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2131952651));
                        sb.append(" - ");
                        sb.append(getString(2131952650));
                        break;
                    case 6:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2131952653));
                        sb.append(" - ");
                        sb.append(getString(2131952652));
                        break;
                    case 7:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2131952655));
                        sb.append(" - ");
                        sb.append(getString(2131952654));
                        break;
                    case 8:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2131952657));
                        sb.append(" - ");
                        sb.append(getString(2131952656));
                        break;
                    case 9:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2131952659));
                        sb.append(" - ");
                        sb.append(getString(2131952658));
                        break;
                    case 20:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Any Hazardous Material");
                        break;
                    case 21:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Poisonous Inhalation Hazard (PIH)");
                        break;
                    case 22:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Goods Harmful for Water");
                        break;
                    case 23:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Explosive and Flammable");
                        break;
                    case 24:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tunnel Category B");
                        break;
                    case 28:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tunnel Category C");
                        break;
                    case 32:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tunnel Category D");
                        break;
                    case 34:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tunnel Category E");
                        break;
                    default:
                        continue;
                }
                sb.append(" (Weight Limit ");
                // The sign of the weight picks one of two formats, and the absolute value is
                // grouped by locale. For the pair (20, -5000), the line reads Any Hazardous
                // Material, then the negative-value format holding 5,000, in parentheses.
                sb.append(String.format(getString(((Integer) pair.second).intValue() < 0 ? 2131952300 : 2131952306),
                        String.format(Locale.getDefault(), "%,d",
                        Integer.valueOf(Math.abs(((Integer) pair.second).intValue())))));
                sb.append(")");
            }
        }
        // Height uses the sign as a unit flag, as do length, width and KPRA below. Negative values
        // go, made positive, to the meters-centimeters formatter; others go to the feet-inches
        // formatter. Both take the number as text, so -410 calls formatMetersCentimeters with
        // "410".
        Integer hLimit = restriction2.minValue;
        if (hLimit != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            if (hLimit.intValue() < 0) {
                sb.append("No Height > ");
                sb.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity,
                        Integer.toString(Math.abs(hLimit.intValue()))));
            } else {
                sb.append("No Height > ");
                sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity, Integer.toString(hLimit.intValue())));
            }
        }
        // The weight is first formatted with one resource, then wrapped in the negative or
        // non-negative weight format by its sign, as in the pair limits above.
        Integer wLimit = restriction2.maxValue;
        if (wLimit != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            if (wLimit.intValue() < 0) {
                String weight = getString(2131952114, Integer.valueOf(Math.abs(wLimit.intValue())));
                sb.append("No Weight > ");
                sb.append(getString(2131952300, weight));
            } else {
                String weight = getString(2131952114, wLimit);
                sb.append("No Weight > ");
                sb.append(getString(2131952306, weight));
            }
        }
        // Weight per axle follows the same rule. The absolute value is taken before the sign
        // check, so -20000 and 20000 show the same number in different formats.
        Integer wpaLimit = restriction2.timeRule;
        if (wpaLimit != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            String weight = getString(2131952114, Integer.valueOf(Math.abs(wpaLimit.intValue())));
            if (wpaLimit.intValue() < 0) {
                sb.append("No Weight Per Axle > ");
                sb.append(getString(2131952300, weight));
            } else {
                sb.append("No Weight Per Axle > ");
                sb.append(getString(2131952306, weight));
            }
        }
        // Length limit, with the same sign rule as height.
        Integer lLimit = restriction2.dayRule;
        if (lLimit != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            if (lLimit.intValue() < 0) {
                sb.append("No Length > ");
                sb.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity,
                        Integer.toString(Math.abs(lLimit.intValue()))));
            } else {
                sb.append("No Length > ");
                sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity, Integer.toString(lLimit.intValue())));
            }
        }
        // Width limit, with the same sign rule as height.
        Integer widthLimit = restriction2.rangeStart;
        if (widthLimit != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            if (widthLimit.intValue() < 0) {
                sb.append("No Width > ");
                sb.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity,
                        Integer.toString(Math.abs(widthLimit.intValue()))));
            } else {
                sb.append("No Width > ");
                sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity, Integer.toString(widthLimit.intValue())));
            }
        }
        // Trailer rule codes 1 to 4 each map to one sentence. Any other code adds nothing, not
        // even a newline.
        Integer trailerType = restriction2.rangeEnd;
        if (trailerType != null) {
            int intValue = trailerType;
            String str;
            switch (intValue) {
                case 1:
                    str = "No Trailers allowed";
                    break;
                case 2:
                    str = "Two or more trailers not allowed";
                    break;
                case 3:
                    str = "Three or more trailers not allowed";
                    break;
                case 4:
                    str = "Semi-trailers not allowed";
                    break;
                default:
                    str = null;
                    break;
            }
            if (str != null) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(str);
            }
        }
        // Trailers with weight limit.
        List trailerWeightLimits = Collections.unmodifiableList(restriction2.seasonPairs);
        // Trailer weight pairs: codes 1 to 4 name the trailer count or semi-trailers. The weight
        // suffix follows the sign rule of the hazardous pairs, and unknown codes are skipped.
        if (!trailerWeightLimits.isEmpty()) {
            for (Pair pair : (List<Pair>) trailerWeightLimits) {
                int intValue = (Integer) pair.first;
                switch (intValue) {
                    case 1:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("1 Trailer");
                        break;
                    case 2:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("2 Trailers");
                        break;
                    case 3:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("3 Trailers");
                        break;
                    case 4:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Semi-Trailers");
                        break;
                    default:
                        continue;
                }
                sb.append(" (Weight Limit ");
                sb.append(String.format(getString(((Integer) pair.second).intValue() < 0 ? 2131952300 : 2131952306),
                        String.format(Locale.getDefault(), "%,d",
                        Integer.valueOf(Math.abs(((Integer) pair.second).intValue())))));
                sb.append(")");
            }
        }
        // Trailers with length limit.
        List trailerLengthLimits = Collections.unmodifiableList(restriction2.routeSegments);
        // Trailer length pairs: a negative length uses one format with the grouped absolute value,
        // and a non-negative one uses the feet-inches formatter. For example, (2, 636) gives 2
        // Trailers with formatFeetInches of "636".
        if (!trailerLengthLimits.isEmpty()) {
            for (Pair pair : (List<Pair>) trailerLengthLimits) {
                int intValue = (Integer) pair.first;
                switch (intValue) {
                    case 1:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("1 Trailer");
                        break;
                    case 2:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("2 Trailers");
                        break;
                    case 3:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("3 Trailers");
                        break;
                    case 4:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Semi-Trailers");
                        break;
                    default:
                        continue;
                }
                sb.append(" (Length Limit ");
                if (((Integer) pair.second).intValue() < 0) {
                    sb.append(String.format(getString(2131952302),
                            String.format(Locale.getDefault(), "%,d",
                            Integer.valueOf(Math.abs(((Integer) pair.second).intValue())))));
                    sb.append(")");
                } else {
                    sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity,
                            Integer.toString(((Integer) pair.second).intValue())));
                    sb.append(")");
                }
            }
        }
        // Axles with weight limit.
        List axleWeightLimits = Collections.unmodifiableList(restriction2.altPairs);
        // Axle weight pairs: codes 1 to 7 name an axle count or a trailer axle type. The weight
        // suffix follows the same sign rule, and unknown codes are skipped.
        if (!axleWeightLimits.isEmpty()) {
            for (Pair pair : (List<Pair>) axleWeightLimits) {
                switch ((Integer) pair.first) {
                    case 1:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Two Axles");
                        break;
                    case 2:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Three Axles");
                        break;
                    case 3:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Four Axles");
                        break;
                    case 4:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Five Axles");
                        break;
                    case 5:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Six Axles");
                        break;
                    case 6:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Single Axle Trailer");
                        break;
                    case 7:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tandem Axle Trailer");
                        break;
                    default:
                        continue;
                }
                sb.append(" (Weight Limit ");
                sb.append(String.format(getString(((Integer) pair.second).intValue() < 0 ? 2131952300 : 2131952306),
                        String.format(Locale.getDefault(), "%,d",
                        Integer.valueOf(Math.abs(((Integer) pair.second).intValue())))));
                sb.append(")");
            }
        }
        // Axles with length limit.
        List axleLengthLimits = Collections.unmodifiableList(restriction2.notePairs);
        // Axle length pairs use the same length rule as the trailer length pairs.
        if (!axleLengthLimits.isEmpty()) {
            for (Pair pair : (List<Pair>) axleLengthLimits) {
                switch ((Integer) pair.first) {
                    case 1:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Two Axles");
                        break;
                    case 2:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Three Axles");
                        break;
                    case 3:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Four Axles");
                        break;
                    case 4:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Five Axles");
                        break;
                    case 5:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Six Axles");
                        break;
                    case 6:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Single Axle Trailer");
                        break;
                    case 7:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tandem Axle Trailer");
                        break;
                    default:
                        continue;
                }
                sb.append(" (Length Limit ");
                if (((Integer) pair.second).intValue() < 0) {
                    sb.append(String.format(getString(2131952302),
                            String.format(Locale.getDefault(), "%,d",
                            Integer.valueOf(Math.abs(((Integer) pair.second).intValue())))));
                    sb.append(")");
                    // continue skips the feet-inches branch once a negative length has been
                    // written.
                    continue;
                }
                sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity,
                        Integer.toString(((Integer) pair.second).intValue())));
                sb.append(")");
            }
        }
        // KPRA length limit, with the same sign rule as height.
        Integer kLimit = restriction2.speedA;
        if (kLimit != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            if (kLimit.intValue() < 0) {
                sb.append("No KPRA (kingpin-to-rearmost-axle) Length > ");
                sb.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity,
                        Integer.toString(Math.abs(kLimit.intValue()))));
            } else {
                sb.append("No KPRA (kingpin-to-rearmost-axle) Length > ");
                sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity, Integer.toString(kLimit.intValue())));
            }
        }
        // Cargo classes that require a permit.
        Integer permitType = restriction2.speedB;
        // Codes 1 to 10 each add one sentence, and the newline is added only for those codes. An
        // unknown code therefore leaves the text unchanged.
        if (permitType != null) {
            if (sb.length() > 0 && permitType >= 1 && permitType <= 10) {
                sb.append("\n");
            }
            switch (permitType) {
                case 1:
                    sb.append(getString(2131952643));
                    sb.append(" - ");
                    sb.append(getString(2131952642));
                    sb.append(" permit required");
                    break;
                case 2:
                    sb.append(getString(2131952645));
                    sb.append(" - ");
                    sb.append(getString(2131952644));
                    sb.append(" permit required");
                    break;
                case 3:
                    sb.append(getString(2131952647));
                    sb.append(" - ");
                    sb.append(getString(2131952646));
                    sb.append(" permit required");
                    break;
                case 4:
                    sb.append(getString(2131952649));
                    sb.append(" - ");
                    sb.append(getString(2131952648));
                    sb.append(" permit required");
                    break;
                case 5:
                    sb.append(getString(2131952651));
                    sb.append(" - ");
                    sb.append(getString(2131952650));
                    sb.append(" permit required");
                    break;
                case 6:
                    sb.append(getString(2131952653));
                    sb.append(" - ");
                    sb.append(getString(2131952652));
                    sb.append(" permit required");
                    break;
                case 7:
                    sb.append(getString(2131952655));
                    sb.append(" - ");
                    sb.append(getString(2131952654));
                    sb.append(" permit required");
                    break;
                case 8:
                    sb.append(getString(2131952657));
                    sb.append(" - ");
                    sb.append(getString(2131952656));
                    sb.append(" permit required");
                    break;
                case 9:
                    sb.append(getString(2131952659));
                    sb.append(" - ");
                    sb.append(getString(2131952658));
                    sb.append(" permit required");
                    break;
                case 10:
                    sb.append("Poisonous Inhalation Hazard (PIH) permit required");
                    break;
                default:
                    break;
            }
        }
        // An empty builder means no limit field matched, and then the whole card shows this one
        // fixed text.
        if (sb.length() == 0) {
            sb.append("No Commercial Vehicles");
        }
        // The direction always goes last after a newline. The builder is never empty by this
        // point.
        if (bearingString != null) {
            sb.append("\n");
            sb.append(bearingString);
        }
        // The address icon and text, which showGeoPlace set for the place, are replaced with the
        // restriction icon and list.
        addressIcon.setImageResource(2131231426);
        addressText.setText(sb.toString());
        composeSection.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        markerIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, 2131231426, null, PorterDuff.Mode.SRC_IN));
        progressBar.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        favoriteTagSection.setVisibility(View.GONE);
        geoPlaceId = null;
        favorite = null;
        markerIcon.setVisibility(View.VISIBLE);
        // A restriction card offers no navigation bar, route actions, stops, directions, avoid
        // option or website link.
        navButtonBar.setVisibility(View.GONE);
        actionsSection.setVisibility(View.GONE);
        stopsSection.setVisibility(View.GONE);
        directionsButton.setVisibility(View.GONE);
        avoidPlaceSection.setVisibility(View.GONE);
        websiteSection.setVisibility(View.GONE);
    }

    /**
     * Dispatches activity results by request code. Codes 240 and 259 are handled in any mode,
     * while 257 and 258 are handled only while the report form is open; other codes are ignored.
     */
    public final void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 240) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // Code 240 brings back an edited place, its favorite marker and its favorite id.
                // All three replace the current ones, and the map camera moves to the place.
                GeoPlace place = (GeoPlace) MapUtils.getParcelableExtraCompat(intent,
                        "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace",
                        GeoPlace.class);
                if (place != null) {
                    // geoPlace is assigned first, so showGeoPlace, called inside
                    // showPlaceWithFavorite, sees a non-null place. It then does not repeat the
                    // first-display weather and street view requests.
                    geoPlace = place;
                    showPlaceWithFavorite(place, favorite = (MapMarker) MapUtils.getParcelableExtraCompat(intent,
                            "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite",
                            MapMarker.class));
                    // Read after showPlaceWithFavorite, so this id replaces the marker id stored
                    // there. A missing extra yields -1.
                    geoPlaceId = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id",
                            -1L);
                    ((MainActivity) activityListener).moveCameraTo(place.latLon);
                }
            }
        } else if (requestCode == 259) {
            // Code 259: on success, the poi record of the shown place is queried from the server
            // again, passing true as the third argument.
            if (resultCode == Activity.RESULT_OK) {
                GeoPlace place = geoPlace;
                if (place != null && !TextUtils.isEmpty(place.poiId)) {
                    FragmentActivity activity = getActivity();
                    if (!MapUtils.isActivityGone(activity)) {
                        // A poiId that is not a long is ignored without a request.
                        try {
                            PoiJobIntentService.startQueryPoiOnServer(activity, Long.parseLong(geoPlace.poiId), true);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        } else if (composeMode) {
            if (requestCode == 257) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // Code 257: the first recognized phrase is appended to the report body with a
                    // newline, so each dictation adds one line.
                    ArrayList<String> results = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                    if (results != null && !results.isEmpty()) {
                        String str = results.get(0);
                        if (!TextUtils.isEmpty(str)) {
                            reportBodyEdit.append(str);
                            reportBodyEdit.append("\n");
                        }
                    }
                }
            } else if (requestCode == 258 && resultCode == Activity.RESULT_OK && intent != null) {
                // Code 258: the picked street view panorama becomes the report position. The
                // coordinates line is rewritten with a clickable span with code 9.
                NamedLatLng panoramaInfo = (NamedLatLng) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.StreetViewActivity.extra.result.panoramainfo",
                        NamedLatLng.class);
                if (panoramaInfo != null) {
                    streetViewPanoramaInfo = panoramaInfo;
                    try {
                        LatLng latLng = panoramaInfo.location;
                        // A panorama without a location throws here and is caught. The panorama
                        // stays stored, but the report position and coordinates line are
                        // unchanged.
                        Objects.requireNonNull(latLng);
                        reportLatLon = new LatLon(latLng.latitude, latLng.longitude);
                        SpannableString spannableString = new SpannableString(reportLatLon.toFormattedString(Locale.getDefault()));
                        spannableString.setSpan(new InfocardLinkSpan(this, 9), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        coordinatesText.setText(spannableString);
                        coordinatesText.setMovementMethod(LinkMovementMethod.getInstance());
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Base renderer for any place. It resets per-card fields, fills the title, address, phone, web
     * and location lines, and picks the action sections that fit the current route, itinerary and
     * via state. Other show methods call it first and adjust afterwards.
     */
    public final void showGeoPlace(GeoPlace place) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        // Read before the assignment, this decides whether the first-display requests at the end
        // of the method run.
        boolean wasEmpty = geoPlace == null;
        geoPlace = place;
        // These fields describe other kinds of card and are cleared. Callers that need placemark
        // or resId set them after this call.
        placemark = null;
        poiAmenities = null;
        reportLatLon = null;
        streetViewPanoramaInfo = null;
        resId = 0;
        markerIcon.setVisibility(View.GONE);
        infoIcon.setVisibility(View.GONE);
        // getName(true) gives the title text, and the whole title is bolded with the shared span.
        String title = geoPlace.getName(true);
        titleText.setText(MapUtils.applyStyleToText(title, title, boldSpan), TextView.BufferType.SPANNABLE);
        detailLayout.setVisibility(View.GONE);
        detailText.setText(null);
        detailSeparator.setVisibility(View.GONE);
        addressIcon.setImageResource(2131231431);
        addressIcon.setColorFilter(ContextCompat.getColor(activity, 2131099759));
        addressText.setMovementMethod(null);
        // Without an address the coordinates are shown instead. The hint always holds the
        // coordinates.
        if (TextUtils.isEmpty(geoPlace.address)) {
            addressText.setText(geoPlace.latLon.toString());
        } else {
            addressText.setText(geoPlace.address);
        }
        addressText.setHint(geoPlace.latLon.toString());
        addressSection.setVisibility(View.VISIBLE);
        latLonSection.setVisibility(View.GONE);
        latLonText.setText(null);
        notesSection.setVisibility(View.GONE);
        notesText.setText(null);
        if (TextUtils.isEmpty(geoPlace.phone)) {
            phoneSection.setVisibility(View.GONE);
            phoneText.setText(null);
            phoneText.setMovementMethod(null);
        } else {
            String phone;
            // The number is formatted with US rules for display. The whole number becomes a
            // clickable span with code 15.
            SpannableString phoneSpannable = new SpannableString((phone = geoPlace.phone) != null && !phone.isEmpty()
                    ? PhoneNumberUtils.formatNumber(phone, "US") : phone);
            phoneSpannable.setSpan(new InfocardLinkSpan(this, 15), 0, phoneSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            phoneText.setText(phoneSpannable);
            phoneText.setMovementMethod(LinkMovementMethod.getInstance());
            phoneSection.setVisibility(View.VISIBLE);
        }
        statusSection.setVisibility(View.GONE);
        statusText.setText(null);
        hoursSection.setVisibility(View.GONE);
        hoursText.setText(null);
        amenitiesLayout.setVisibility(View.GONE);
        amenitiesRow.setVisibility(View.GONE);
        parkingRow.setVisibility(View.GONE);
        fuelRow.setVisibility(View.GONE);
        parkingAvailabilitySection.setVisibility(View.GONE);
        wifiText.setText(null);
        tseText.setText(null);
        showersText.setText(null);
        truckScalesText.setText(null);
        truckRepairsText.setText(null);
        truckWashText.setText(null);
        parkingText.setText(null);
        restaurantsText.setText(null);
        fuelPricesText.setText(null);
        // Only a null URL hides the web link; any non-null value, even an empty one, shows it.
        if (geoPlace.url == null) {
            viewWebSection.setVisibility(View.GONE);
            viewWebText.setMovementMethod(null);
        } else {
            SpannableString viewWebSpannable = new SpannableString(getString(2131952214));
            viewWebSpannable.setSpan(new InfocardLinkSpan(this, 0), 0, viewWebSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewWebText.setText(viewWebSpannable);
            viewWebText.setMovementMethod(LinkMovementMethod.getInstance());
            viewWebSection.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(geoPlace.attributions)) {
            viaSection.setVisibility(View.GONE);
            viaText.setText(null);
        } else {
            viaText.setText(geoPlace.attributions);
            viaSection.setVisibility(View.VISIBLE);
        }
        reportSection.setVisibility(View.VISIBLE);
        LatLon placeLatLon = geoPlace.latLon;
        // Coordinates are written with six decimals in the default locale. When a last known fix
        // exists, the location line also states the distance and direction from it.
        String latLonString = String.format(Locale.getDefault(), "%.6f,%.6f", Double.valueOf(placeLatLon.lat), Double.valueOf(placeLatLon.lon));
        Location currentLocation = Application.getLastLocation();
        CharSequence locationString;
        if (currentLocation != null) {
            boolean useMetric = SettingsPrefs.isUseMetric(activity);
            float[] results = new float[2];
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            LatLon target = geoPlace.latLon;
            // distanceBetween fills results[0] with the distance in meters and results[1] with the
            // initial bearing in degrees. The bearing is normalized before being named as an
            // 8-point compass direction.
            Location.distanceBetween(latitude, longitude, target.lat, target.lon, results);
            String formattedDistance = MapUtils.formatDistance(activity, results[0], useMetric, true, false).toString();
            // The formatted distance is passed as the part to bold, so only that part of the line
            // is bold.
            locationString = MapUtils.applyStyleToText(getString(2131952165, latLonString, formattedDistance,
                    MapUtils.getCompassPoint8(activity, GeoMath.normalizeBearing(results[1])).toLowerCase()), formattedDistance, boldSpan);
        } else {
            locationString = latLonString;
        }
        SpannableString spannableString = new SpannableString(locationString);
        // The clickable span covers the first latLonString.length() characters. It lines up with
        // the coordinates only when the format places them first.
        spannableString.setSpan(new InfocardLinkSpan(this, 1), 0, latLonString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        locationText.setText(spannableString);
        locationText.setMovementMethod(LinkMovementMethod.getInstance());
        navButtonBar.setVisibility(View.GONE);
        unavoidSection.setVisibility(View.GONE);
        parkingInfoSection.setVisibility(View.GONE);
        ratingSection.setVisibility(View.GONE);
        // With a route and an itinerary being edited, or with a route and a via list being edited,
        // only the stop buttons show, with labels for that list. With a route and neither, route
        // actions, external app, avoid, website, favorite and edit all show.
        if (RouteManager.getInstance2().hasRoute()) {
            if (((MainActivity) activityListener).itineraryBundle != null) {
                addStopButton.setText(2131952130);
                clearStopsButton.setText(2131952133);
                actionsSection.setVisibility(View.GONE);
                stopsSection.setVisibility(View.VISIBLE);
                externalAppSection.setVisibility(View.GONE);
                avoidPlaceSection.setVisibility(View.GONE);
                websiteSection.setVisibility(View.GONE);
                websiteIcon.setVisibility(View.GONE);
                favoriteSection.setVisibility(View.GONE);
                editSection.setVisibility(View.GONE);
            } else if (((MainActivity) activityListener).viaBundle != null) {
                addStopButton.setText(2131952131);
                clearStopsButton.setText(2131952134);
                actionsSection.setVisibility(View.GONE);
                stopsSection.setVisibility(View.VISIBLE);
                externalAppSection.setVisibility(View.GONE);
                avoidPlaceSection.setVisibility(View.GONE);
                websiteSection.setVisibility(View.GONE);
                websiteIcon.setVisibility(View.GONE);
                favoriteSection.setVisibility(View.GONE);
                editSection.setVisibility(View.GONE);
            } else {
                stopsSection.setVisibility(View.GONE);
                actionsSection.setVisibility(View.VISIBLE);
                externalAppSection.setVisibility(View.VISIBLE);
                avoidPlaceSection.setVisibility(View.VISIBLE);
                directionsButton.setVisibility(View.VISIBLE);
                websiteSection.setVisibility(View.VISIBLE);
                websiteIcon.setVisibility(View.VISIBLE);
                favoriteSection.setVisibility(View.VISIBLE);
                editSection.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a route, the external app and avoid sections are hidden. Directions is made
            // invisible rather than gone, so it still takes its place in the layout.
            externalAppSection.setVisibility(View.GONE);
            avoidPlaceSection.setVisibility(View.GONE);
            directionsButton.setVisibility(View.INVISIBLE);
            // Without a route, only an itinerary being edited switches to the stop buttons; a via
            // list alone does not.
            if (((MainActivity) activityListener).itineraryBundle != null) {
                addStopButton.setText(2131952130);
                clearStopsButton.setText(2131952133);
                actionsSection.setVisibility(View.GONE);
                stopsSection.setVisibility(View.VISIBLE);
                websiteSection.setVisibility(View.GONE);
                websiteIcon.setVisibility(View.GONE);
                favoriteSection.setVisibility(View.GONE);
                editSection.setVisibility(View.GONE);
            } else {
                stopsSection.setVisibility(View.GONE);
                actionsSection.setVisibility(View.VISIBLE);
                websiteSection.setVisibility(View.VISIBLE);
                websiteIcon.setVisibility(View.VISIBLE);
                favoriteSection.setVisibility(View.VISIBLE);
                editSection.setVisibility(View.VISIBLE);
            }
        }
        setMarkerSection.setVisibility(View.GONE);
        int iconColor = ContextCompat.getColor(activity, 2131099759);
        int routeType = RoutePreferencesFragment.getRouteType(activity);
        int searchFromText = 2131952136;
        int searchToText = 2131952183;
        Drawable drawable;
        // Route type picks the route button icon, label and color. When searchFrom is true every
        // group uses the same label. When it is false, types 1, 2 and 21 use a label of their own
        // and the rest share another. An unknown type gets no icon.
        switch (routeType) {
            case 1:
            case 2:
            case 21:
                drawable = MapUtils.getTintedDrawable(activity, 2131231388, iconColor, PorterDuff.Mode.SRC_IN);
                routeButton.setText(!searchFrom ? 2131952135 : searchToText);
                routeButton.setTextColor(ContextCompat.getColor(activity, 2131099773));
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 24:
                drawable = MapUtils.getTintedDrawable(activity, 2131231418, iconColor, PorterDuff.Mode.SRC_IN);
                routeButton.setText(searchFrom ? 2131952183 : searchFromText);
                routeButton.setTextColor(ContextCompat.getColor(activity, 2131099695));
                break;
            case 13:
            case 14:
            case 22:
                drawable = MapUtils.getTintedDrawable(activity, 2131231389, iconColor, PorterDuff.Mode.SRC_IN);
                routeButton.setText(searchFrom ? 2131952183 : searchFromText);
                routeButton.setTextColor(ContextCompat.getColor(activity, 2131099695));
                break;
            case 16:
            case 17:
            case 18:
            case 23:
                drawable = MapUtils.getTintedDrawable(activity, 2131231387, iconColor, PorterDuff.Mode.SRC_IN);
                routeButton.setText(searchFrom ? 2131952183 : searchFromText);
                routeButton.setTextColor(ContextCompat.getColor(activity, 2131099695));
                break;
            default:
                routeButton.setText(searchFrom ? 2131952183 : searchFromText);
                routeButton.setTextColor(ContextCompat.getColor(activity, 2131099695));
                drawable = null;
                break;
        }
        // Icons are set only when a type matched; otherwise both buttons keep the drawables they
        // already had.
        if (drawable != null) {
            routeButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            directionsButton.setCompoundDrawablesWithIntrinsicBounds(MapUtils.getTintedDrawable(activity, 2131231463, Integer.valueOf(iconColor),
                    PorterDuff.Mode.SRC_IN), null, null, null);
        }
        // First display only: weather for the place is requested, and the main activity's pending
        // next place and route info are cleared. A 160 by 90 street view image is requested when
        // street view is enabled.
        if (wasEmpty) {
            weatherText.setText(null);
            LatLon latLon = geoPlace.latLon;
            WeatherGovJobIntentService.queryWeather(activity, latLon.lat, latLon.lon);
            GeoPlace streetViewPlace = geoPlace;
            MainActivity mainActivity = (MainActivity) activityListener;
            mainActivity.nextPlace = null;
            mainActivity.pendingRouteInfo = null;
            if (!MapUtils.isActivityGone(mainActivity) && SettingsPrefs.isStreetViewEnabled(mainActivity)) {
                // The old image is cleared and hidden, while the bottom bar is shown, until the
                // new image arrives.
                mainActivity.streetViewImage.setVisibility(View.INVISIBLE);
                mainActivity.bottomBarView.setVisibility(View.VISIBLE);
                mainActivity.streetViewImage.setImageDrawable(null);
                StreetViewJobIntentService.enqueueImage(mainActivity, streetViewPlace, 160, 90, false, GeoMath.getImageQuality(mainActivity));
            }
            if (geoPlace == null) {
                routeStartText.setVisibility(View.GONE);
            } else {
                // The route start text keeps its current text but is rewrapped in a clickable span
                // with code 2.
                SpannableString routeStartSpannable = new SpannableString(routeStartText.getText().toString());
                routeStartSpannable.setSpan(new InfocardLinkSpan(this, 2), 0, routeStartSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                routeStartText.setText(routeStartSpannable);
                routeStartText.setMovementMethod(LinkMovementMethod.getInstance());
                routeStartText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only for a plain place card: no favorite, avoid mode, placemark or restriction, and a
     * shown place with no poi id, no source id and a database id of -1. It is false when nothing
     * is shown.
     */
    public final boolean isBlankState() {
        if (favorite == null && !avoidMode && placemark == null && restriction == null) {
            GeoPlace place = geoPlace;
            if (place != null && TextUtils.isEmpty(place.poiId) && TextUtils.isEmpty(geoPlace.sourceId) && geoPlace.getDatabaseId() == -1L) {
                return true;
            }
        }
        return false;
    }

    /**
     * The host must implement ActivityHost; otherwise the ClassCastException is rethrown with a
     * message naming the context.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            activityListener = (ActivityHost) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement InfocardFragment.InfocardFragmentListener");
        }
    }

    /**
     * Handles every plain click wired in onViewCreated, telling the views apart by id.
     */
    @Override
    public final void onClick(View view) {
        Context context = view.getContext();
        int viewId = view.getId();
        // Favorite button: it does nothing when resId holds the value that also hides ratings.
        // Without a favorite but with a known id, a confirmation dialog hands that id to
        // GeoPlacesClickListener. With a favorite, the edit screen opens with id, place and
        // marker, and its result returns through editFavoriteLauncher.
        if (viewId == 2131362378) {
            if (resId != 2131231096) {
                if (favorite == null) {
                    Long placeId = geoPlaceId;
                    if (placeId != null) {
                        long longValue = placeId;
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                        builder.setMessage(2131953244);
                        builder.setPositiveButton(android.R.string.ok, new GeoPlacesClickListener(this, longValue, 0));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        MapUtils.showDialog(builder.create());
                    }
                } else {
                    Intent intent = new Intent(context, EditFavoriteActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id",
                            geoPlaceId)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace",
                            geoPlace)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite",
                            favorite);
                    editFavoriteLauncher.launch(intent);
                }
            }
        } else if (viewId == 2131362364 || viewId == 2131362337) {
            // The view bound without a field and clearStopsButton share this branch. In the report
            // form they leave it without restoring the previous card; otherwise the card closes.
            if (composeMode) {
                finishCompose(false);
            } else {
                requestCode = null;
                ((MainActivity) activityListener).closeInfoCard();
            }
        } else if (viewId == 2131362334) {
            // Previous button: asks RouteManager for the placemark before the shown one. The card
            // closes only when the main activity accepts that placemark in showPlaceInfo.
            if (placemark != null) {
                Placemark previous = RouteManager.getInstance2().getPlace(placemark.index - 1, false);
                if (previous != null && ((MainActivity) activityListener).showPlaceInfo(previous)) {
                    requestCode = null;
                    ((MainActivity) activityListener).closeInfoCard();
                }
            }
        } else if (viewId == 2131362333) {
            // Next button: same as previous, using index + 1.
            if (placemark != null) {
                Placemark next = RouteManager.getInstance2().getPlace(placemark.index + 1, false);
                if (next != null && ((MainActivity) activityListener).showPlaceInfo(next)) {
                    requestCode = null;
                    ((MainActivity) activityListener).closeInfoCard();
                }
            }
        } else if (viewId == 2131362325) {
            // This view is looked up next to unavoidSection. OK in its confirmation dialog runs
            // InfocardDialogListener with code 2, and cancel does nothing.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setMessage(2131953316);
            builder.setPositiveButton(android.R.string.ok, new InfocardDialogListener(this, 2));
            builder.setNegativeButton(android.R.string.cancel, null);
            MapUtils.showDialog(builder.create());
        } else if (viewId == 2131362328) {
            try {
                // Starts free-form speech recognition with a prompt, and the result comes back
                // through speechLauncher. On a device without a recognizer, the exception message
                // is shown as a toast.
                speechLauncher.launch(new Intent("android.speech.action.RECOGNIZE_SPEECH")
                        .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                        .putExtra("android.speech.extra.PROMPT", getString(2131953321)));
            } catch (ActivityNotFoundException e) {
                FragmentActivity activity = getActivity();
                if (!MapUtils.isActivityGone(activity)) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (viewId == 2131362327) {
            MapUtils.hideKeyboard(context, reportBodyEdit);
            // Submit: subject position 0 counts as no subject, and a blank body also stops the
            // submit. Each case shows its own toast and posts a scroll runnable with its own code.
            if (subjectSpinner.getSelectedItemPosition() == 0) {
                Toast.makeText(context, 2131953323, Toast.LENGTH_SHORT).show();
                reportScrollView.post(new InfocardScrollRunnable(this, 4));
            } else if (reportBodyEdit.getText().toString().trim().isEmpty()) {
                Toast.makeText(context, 2131953322, Toast.LENGTH_SHORT).show();
                reportScrollView.post(new InfocardScrollRunnable(this, 5));
            } else {
                int subjectPosition = subjectSpinner.getSelectedItemPosition();
                String subject = (String) subjectSpinner.getSelectedItem();
                String body = reportBodyEdit.getText().toString().trim();
                // The marker and info icons give way to the progress bar, and submit is disabled
                // while the report is queued. showComposeLocation enables submit again for the
                // next form.
                markerIcon.setVisibility(View.GONE);
                infoIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                submitReportButton.setEnabled(false);
                NamedLatLng panoramaInfo = streetViewPanoramaInfo;
                Float svBearing;
                String svId = null;
                if (panoramaInfo != null) {
                    svBearing = panoramaInfo.bearing;
                    svId = panoramaInfo.name;
                } else {
                    svBearing = null;
                }
                Calendar calendar = occurrenceDate;
                // Without an occurrence date, 0 is sent as the timestamp.
                long timestamp = calendar != null ? calendar.getTimeInMillis() : 0L;
                LatLon position = reportLatLon;
                long reportId = pendingReportId;
                long created = creationTimeMillis;
                Location location = Application.getLastLocation();
                Context applicationContext = context.getApplicationContext();
                Intent intent = new Intent(applicationContext, ReportJobIntentService.class);
                intent.setAction("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action.report");
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_position",
                        position);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_pending_report_id",
                        reportId);
                // Panorama id and bearing are added only when a panorama was picked. The other
                // extras are always added, even when their values are null.
                if (svId != null) {
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_sv_id",
                            svId);
                }
                if (svBearing != null) {
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_sv_bearing",
                            svBearing.floatValue());
                }
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_subject_pos",
                        subjectPosition);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_subject",
                        subject);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_body",
                        body);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_timestamp",
                        timestamp);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_created",
                        created);
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_location",
                        location);
                // Report work goes to ReportJobIntentService under its own job id, and its answer
                // arrives through the broadcast receiver.
                JobIntentService.enqueueWork(applicationContext, ReportJobIntentService.class, 2147471647, intent);
            }
        } else if (viewId == 2131362326) {
            finishCompose(true);
        } else if (viewId == 2131362330) {
            // Route button: with searchFrom set, the route is recomputed from this place, and the
            // card closes only if rerouteFrom accepts. Otherwise a route from the current location
            // to the place starts, and the card always closes.
            if (searchFrom) {
                GeoPlace place = geoPlace;
                if (place != null && ((MainActivity) activityListener).rerouteFrom(place)) {
                    requestCode = null;
                    ((MainActivity) activityListener).closeInfoCard();
                }
            } else {
                GeoPlace place = geoPlace;
                if (place != null) {
                    ((MainActivity) activityListener).startRouteFromCurrentLocation(place, null, null);
                    requestCode = null;
                    ((MainActivity) activityListener).closeInfoCard();
                }
            }
        } else if (viewId == 2131362331 || viewId == 2131362336) {
            // Directions and add-stop both add the shown place to a via list or an itinerary, then
            // open that list's editor.
            GeoPlace place = geoPlace;
            if (place != null) {
                // When the place is a known favorite, a copy carrying its favoriteId in the extras
                // is added instead; that is the key showPlacemark reads to look the favorite up
                // again. Unreadable extras are replaced by a fresh JSON object.
                if (favorite != null && geoPlaceId != null) {
                    String extras = place.extras;
                    JSONObject jsonObject;
                    if (!TextUtils.isEmpty(extras)) {
                        try {
                            jsonObject = new JSONObject(extras);
                        } catch (JSONException ignored) {
                            jsonObject = new JSONObject();
                        }
                    } else {
                        jsonObject = new JSONObject();
                    }
                    try {
                        jsonObject.put("favoriteId", geoPlaceId.toString());
                        GeoPlace.Builder builder = new GeoPlace.Builder(place);
                        builder.extras = jsonObject.toString();
                        place = builder.build();
                    } catch (JSONException ignored) {
                    }
                }
                GeoPlace[] places = {place};
                MainActivity mainActivity = (MainActivity) activityListener;
                Bundle itineraryBundle = mainActivity.itineraryBundle;
                ArrayList<GeoPlace> list;
                boolean createdViaBundle;
                // The list comes from the itinerary being edited, or else the via list being
                // edited. When there is neither, a new via bundle is made from the active route's
                // via places, start and destination.
                if (itineraryBundle != null) {
                    list = MapUtils.getParcelableListFromBundle(itineraryBundle, "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list",
                            GeoPlace.class);
                    if (list == null) {
                        list = new ArrayList<>(1);
                    }
                    createdViaBundle = false;
                } else {
                    Bundle viaBundle = mainActivity.viaBundle;
                    if (viaBundle == null) {
                        mainActivity.viaBundle = new Bundle();
                        list = new ArrayList<>();
                        Route route = RouteManager.getInstance2().getRoute();
                        if (route != null) {
                            if (route.hasVia()) {
                                list.addAll(Collections.unmodifiableList(route.viaPlaces));
                            }
                            mainActivity.viaBundle.putParcelable("com.albetia.smarttruckroute4.viaactivity.extra_via_start",
                                    route.startPosition);
                            mainActivity.viaBundle.putParcelable("com.albetia.smarttruckroute4.viaactivity.extra_via_destination",
                                    route.endPosition);
                        }
                        createdViaBundle = true;
                    } else {
                        list = MapUtils.getParcelableListFromBundle(viaBundle, "com.albetia.smarttruckroute4.viaactivity.extra_via_list",
                                GeoPlace.class);
                        if (list == null) {
                            list = new ArrayList<>(1);
                        }
                        createdViaBundle = false;
                    }
                }
                // Via list: it must hold 20 entries or fewer after adding, so 19 existing entries
                // is the most that accepts another. On overflow, a bundle made just now is
                // dropped, leaving the main activity as before, and a dialog explains.
                if (mainActivity.viaBundle != null) {
                    if (list.size() + 1 > 20) {
                        if (createdViaBundle) {
                            mainActivity.viaBundle = null;
                        }
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
                        builder.setMessage("The maximum number of Via points has been reached.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        MapUtils.showDialog(builder.create());
                        return;
                    }
                    // The place is appended, and ViaActivity opens with the bundle. The bundle
                    // field is cleared either way, so the next click builds a fresh one from the
                    // route.
                    if (mainActivity.viaLauncher != null) {
                        Collections.addAll(list, places);
                        mainActivity.viaBundle.putParcelableArrayList("com.albetia.smarttruckroute4.viaactivity.extra_via_list",
                                list);
                        mainActivity.viaLauncher.launch(new Intent(mainActivity, ViaActivity.class)
                                .putExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_bundle", mainActivity.viaBundle));
                    }
                    mainActivity.viaBundle = null;
                } else {
                    if (mainActivity.itineraryBundle == null) {
                        return;
                    }
                    // Itinerary: up to 22 entries are allowed after adding; otherwise the same
                    // dialog is shown and nothing changes.
                    if (list.size() + 1 > 22) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
                        builder.setMessage("The maximum number of Via points has been reached.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        MapUtils.showDialog(builder.create());
                        return;
                    }
                    // An empty itinerary gets the place and then a Your location entry at index 0,
                    // giving [Your location, place]; with no fix that entry has default
                    // coordinates. A non-empty list keeps its last entry last, so [A, B, C]
                    // becomes [A, B, place, C].
                    if (list.isEmpty()) {
                        Collections.addAll(list, places);
                        Location location = Application.getLastLocation();
                        if (location == null) {
                            GeoPlace.Builder builder = new GeoPlace.Builder(0);
                            builder.latLon = new LatLon();
                            builder.keyword = "!@YOUR_LOCATION@!";
                            builder.name = "Your location";
                            list.add(0, builder.build());
                        } else {
                            GeoPlace.Builder builder = new GeoPlace.Builder(location);
                            builder.keyword = "!@YOUR_LOCATION@!";
                            builder.name = "Your location";
                            list.add(0, builder.build());
                        }
                    } else {
                        GeoPlace last = list.remove(list.size() - 1);
                        Collections.addAll(list, places);
                        list.add(last);
                    }
                    // The itinerary editor opens with the updated list, and the bundle field is
                    // cleared afterwards.
                    if (mainActivity.itineraryLauncher != null) {
                        mainActivity.itineraryBundle.putParcelableArrayList("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list",
                                list);
                        mainActivity.itineraryLauncher.launch(new Intent(mainActivity, ItinerariesActivity.class)
                                .putExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle",
                                mainActivity.itineraryBundle));
                    }
                    mainActivity.itineraryBundle = null;
                }
                requestCode = null;
                ((MainActivity) activityListener).closeInfoCard();
            }
        } else if (viewId == 2131362345 || viewId == 2131362346 || viewId == 2131362347) {
            // The amenity, parking and fuel rows all open the same information dialog, built from
            // a layout resource with only an OK button.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle(2131951838);
            builder.setView(2131558464);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Restores the model fields saved by onSaveInstanceState. Saving is conditional, so keys can
     * be missing: each key is read only when present, and otherwise the field keeps its default.
     * Views do not exist yet and are filled in onViewStateRestored.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            photoMetadatas = MapUtils.getParcelableListFromBundle(bundle, "mPhotoMetadatas", PhotoMetadata.class);
            geoPlace = (GeoPlace) MapUtils.getParcelableFromBundle(bundle, "mGeoPlace", GeoPlace.class);
            favorite = (MapMarker) MapUtils.getParcelableFromBundle(bundle, "mFavorite", MapMarker.class);
            placemark = (Placemark) MapUtils.getParcelableFromBundle(bundle, "mPlacemark", Placemark.class);
            poiAmenities = (PoiAmenities) MapUtils.getParcelableFromBundle(bundle, "mPoiAmenities", PoiAmenities.class);
            restriction = (Restriction) MapUtils.getParcelableFromBundle(bundle, "mRestriction", Restriction.class);
            streetViewPanoramaInfo = (NamedLatLng) MapUtils.getParcelableFromBundle(bundle, "mStreetViewPanoramaInfo", NamedLatLng.class);
            reportLatLon = (LatLon) MapUtils.getParcelableFromBundle(bundle, "mReportLatLon", LatLon.class);
            if (bundle.containsKey("mCreationTime")) {
                creationTimeMillis = bundle.getLong("mCreationTime");
            }
            // On API 34 and later, BundleCompat reads the Calendar with a type check. On earlier
            // versions, the value is fetched untyped and kept only if it is a Calendar, so any
            // other type becomes null.
            bundle.setClassLoader(Calendar.class.getClassLoader());
            Serializable serializable;
            if (Build.VERSION.SDK_INT >= 34) {
                serializable = BundleCompat.getSerializable(bundle, "mOccurenceDate", Calendar.class);
            } else {
                Class<Calendar> calendarClass = Calendar.class;
                Serializable stored = bundle.getSerializable("mOccurenceDate");
                serializable = calendarClass.isInstance(stored) ? stored : null;
            }
            occurrenceDate = (Calendar) serializable;
            if (bundle.containsKey("isInAvoidMode")) {
                avoidMode = bundle.getBoolean("isInAvoidMode");
            }
            if (bundle.containsKey("isInComposeMode")) {
                composeMode = bundle.getBoolean("isInComposeMode");
            }
            if (bundle.containsKey("isSearchFrom")) {
                searchFrom = bundle.getBoolean("isSearchFrom");
            }
            if (bundle.containsKey("mGeoPlaceId")) {
                geoPlaceId = bundle.getLong("mGeoPlaceId");
            }
            if (bundle.containsKey("mResId")) {
                resId = bundle.getInt("mResId");
            }
            if (bundle.containsKey("mRequestCode")) {
                requestCode = bundle.getLong("mRequestCode");
            }
            if (bundle.containsKey("isParking")) {
                isParking = bundle.getBoolean("isParking", false);
            }
            if (bundle.containsKey("pendingReportId")) {
                pendingReportId = bundle.getLong("pendingReportId", -1L);
            }
        }
    }

    /**
     * Inflation failures are passed to CrashHandler with device info and then rethrown, so the
     * fragment still fails as it otherwise would.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        try {
            return layoutInflater.inflate(2131558510, viewGroup, false);
        } catch (Exception e) {
            CrashHandler crashHandler = new CrashHandler(layoutInflater.getContext());
            crashHandler.collectDeviceInfo();
            crashHandler.uncaughtException(Thread.currentThread(), e);
            throw e;
        }
    }

    /**
     * Unregisters the receiver that onViewCreated registered, so broadcasts stop reaching views
     * that no longer exist.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Long press on previous jumps to the previous via point, or to placemark 0 when prevVia is
     * -1. Long press on next jumps to the next via point, or to the last placemark when nextVia is
     * -1. Both return true, consuming the press even when nothing changes.
     */
    @Override
    public final boolean onLongClick(View view) {
        int viewId = view.getId();
        if (viewId == 2131362334) {
            Placemark current = placemark;
            if (current != null) {
                Placemark target;
                if (current.prevVia == -1) {
                    target = RouteManager.getInstance2().getPlace(0, false);
                } else {
                    target = RouteManager.getInstance2().getPlace(placemark.prevVia, false);
                }
                if (target != null && ((MainActivity) activityListener).showPlaceInfo(target)) {
                    requestCode = null;
                    ((MainActivity) activityListener).closeInfoCard();
                }
            }
            return true;
        }
        if (viewId == 2131362333) {
            Placemark current = placemark;
            if (current != null) {
                Placemark target;
                if (current.nextVia == -1) {
                    target = RouteManager.getInstance2().getLastPlace();
                } else {
                    target = RouteManager.getInstance2().getPlace(placemark.nextVia, false);
                }
                if (target != null && ((MainActivity) activityListener).showPlaceInfo(target)) {
                    requestCode = null;
                    ((MainActivity) activityListener).closeInfoCard();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each resume applies this window soft input mode again, so the keyboard setting holds while
     * the card is shown.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // SOFT_INPUT_STATE_ALWAYS_HIDDEN | SOFT_INPUT_ADJUST_PAN
            activity.getWindow().setSoftInputMode(35);
        }
    }

    /**
     * Writes model fields only when MapUtils reports the activity gone or it is changing
     * configuration. In every other case only the superclass state is saved, and onCreate then
     * finds none of these keys.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Activity activity = getActivity();
        if (MapUtils.isActivityGone(activity) || activity.isChangingConfigurations()) {
            bundle.putLong("mCreationTime", creationTimeMillis);
            Calendar calendar = occurrenceDate;
            if (calendar != null) {
                bundle.putSerializable("mOccurenceDate", calendar);
            }
            bundle.putBoolean("isInAvoidMode", avoidMode);
            bundle.putBoolean("isInComposeMode", composeMode);
            bundle.putBoolean("isSearchFrom", searchFrom);
            GeoPlace place = geoPlace;
            if (place != null) {
                bundle.putParcelable("mGeoPlace", place);
            }
            Long placeId = geoPlaceId;
            if (placeId != null) {
                bundle.putLong("mGeoPlaceId", placeId);
            }
            MapMarker marker = favorite;
            if (marker != null) {
                bundle.putParcelable("mFavorite", marker);
            }
            Placemark current = placemark;
            if (current != null) {
                bundle.putParcelable("mPlacemark", current);
            }
            PoiAmenities amenities = poiAmenities;
            if (amenities != null) {
                bundle.putParcelable("mPoiAmenities", amenities);
            }
            Restriction currentRestriction = restriction;
            if (currentRestriction != null) {
                bundle.putParcelable("mRestriction", currentRestriction);
            }
            if (photoMetadatas != null) {
                // Copied into an ArrayList because putParcelableArrayList takes that type.
                bundle.putParcelableArrayList("mPhotoMetadatas", new ArrayList<>(photoMetadatas));
            }
            bundle.putInt("mResId", resId);
            LatLon latLon = reportLatLon;
            if (latLon != null) {
                bundle.putParcelable("mReportLatLon", latLon);
            }
            Long code = requestCode;
            if (code != null) {
                bundle.putLong("mRequestCode", code);
            }
            bundle.putBoolean("isParking", isParking);
            bundle.putLong("pendingReportId", pendingReportId);
            NamedLatLng panoramaInfo = streetViewPanoramaInfo;
            if (panoramaInfo != null) {
                bundle.putParcelable("mStreetViewPanoramaInfo", panoramaInfo);
            }
            // After saving, MapUtils clears the clickable spans in the view, using a
            // ResponseValidator built with 7.
            MapUtils.clearClickableSpans(getView(), new ResponseValidator(7));
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Binds every view, wires click listeners, tints the amenity icons, turns static texts into
     * clickable spans, sets up the report form and registers the broadcast receiver. The card
     * starts with its content and form hidden until a show method runs.
     */
    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Context context = view.getContext();
        progressBar = (ProgressBar) view.findViewById(2131362394);
        (favoriteButton = (ImageView) view.findViewById(2131362378)).setOnClickListener(this);
        markerIcon = (ImageView) view.findViewById(2131362391);
        infoIcon = (ImageView) view.findViewById(2131362384);
        titleText = (TextView) view.findViewById(2131362383);
        view.findViewById(2131362364).setOnClickListener(this);
        Context iconContext = view.getContext();
        contentLayout = view.findViewById(2131362385);
        detailLayout = view.findViewById(2131362372);
        detailText = (TextView) view.findViewById(2131362373);
        detailSeparator = view.findViewById(2131362374);
        addressSection = view.findViewById(2131362338);
        addressIcon = (ImageView) view.findViewById(2131362341);
        addressText = (TextView) view.findViewById(2131362342);
        latLonSection = view.findViewById(2131362339);
        latLonText = (TextView) view.findViewById(2131362340);
        notesSection = view.findViewById(2131362386);
        notesText = (TextView) view.findViewById(2131362387);
        websiteSection = view.findViewById(2131362403);
        websiteIcon = (ImageView) view.findViewById(2131362404);
        phoneSection = view.findViewById(2131362389);
        phoneText = (TextView) view.findViewById(2131362390);
        statusSection = view.findViewById(2131362379);
        statusText = (TextView) view.findViewById(2131362381);
        hoursSection = view.findViewById(2131362380);
        hoursText = (TextView) view.findViewById(2131362382);
        amenitiesLayout = view.findViewById(2131362344);
        (amenitiesRow = view.findViewById(2131362345)).setOnClickListener(this);
        wifiText = (TextView) view.findViewById(2131362359);
        tseText = (TextView) view.findViewById(2131362358);
        showersText = (TextView) view.findViewById(2131362354);
        truckScalesText = (TextView) view.findViewById(2131362356);
        truckRepairsText = (TextView) view.findViewById(2131362355);
        truckWashText = (TextView) view.findViewById(2131362357);
        parkingText = (TextView) view.findViewById(2131362351);
        (parkingRow = view.findViewById(2131362346)).setOnClickListener(this);
        restaurantsText = (TextView) view.findViewById(2131362353);
        (fuelRow = view.findViewById(2131362347)).setOnClickListener(this);
        parkingAvailabilitySection = view.findViewById(2131362348);
        // The parking availability controls and chart list are looked up inside their own
        // container view.
        View parkingContainer = view.findViewById(2131362388);
        previousDayButton = (ImageView) parkingContainer.findViewById(2131362208);
        parkingDateText = (TextView) parkingContainer.findViewById(2131362206);
        nextDayButton = (ImageView) parkingContainer.findViewById(2131362207);
        hoursList = (RecyclerView) parkingContainer.findViewById(2131362209);
        fuelPricesText = (TextView) view.findViewById(2131362349);
        ratingSection = view.findViewById(2131362411);
        ratingBar = (RatingBar) view.findViewById(2131362412);
        ratingText = (TextView) view.findViewById(2131362413);
        viewWebSection = view.findViewById(2131362415);
        viewWebText = (TextView) view.findViewById(2131362416);
        viaSection = view.findViewById(2131362360);
        viaText = (TextView) view.findViewById(2131362361);
        reportSection = view.findViewById(2131362375);
        weatherText = (TextView) view.findViewById(2131362414);
        parkingInfoSection = view.findViewById(2131362400);
        favoriteSection = view.findViewById(2131362397);
        editSection = view.findViewById(2131362398);
        locationText = (TextView) view.findViewById(2131362393);
        externalAppSection = view.findViewById(2131362362);
        setMarkerSection = view.findViewById(2131362395);
        avoidPlaceSection = view.findViewById(2131362407);
        navButtonBar = view.findViewById(2131362332);
        (previousButton = (Button) view.findViewById(2131362334)).setOnClickListener(this);
        previousButton.setOnLongClickListener(this);
        (nextButton = (Button) view.findViewById(2131362333)).setOnClickListener(this);
        nextButton.setOnLongClickListener(this);
        unavoidSection = view.findViewById(2131362324);
        view.findViewById(2131362325).setOnClickListener(this);
        actionsSection = view.findViewById(2131362329);
        (directionsButton = (Button) view.findViewById(2131362331)).setOnClickListener(this);
        (routeButton = (Button) view.findViewById(2131362330)).setOnClickListener(this);
        stopsSection = view.findViewById(2131362335);
        (clearStopsButton = (Button) view.findViewById(2131362337)).setOnClickListener(this);
        (addStopButton = (Button) view.findViewById(2131362336)).setOnClickListener(this);
        routeStartText = (TextView) view.findViewById(2131362410);
        int tintColor = ContextCompat.getColor(iconContext, 2131099695);
        Integer iconColor = tintColor;
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        // Each icon is tinted with the same color and mode; a null drawable leaves that text or
        // image without an icon.
        Drawable icon = MapUtils.getTintedDrawable(iconContext, 2131231360, iconColor, mode);
        if (icon != null) {
            wifiText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        Drawable icon1 = MapUtils.getTintedDrawable(iconContext, 2131231359, tintColor, mode);
        if (icon1 != null) {
            tseText.setCompoundDrawablesWithIntrinsicBounds(icon1, null, null, null);
        }
        Drawable icon2 = MapUtils.getTintedDrawable(iconContext, 2131231356, tintColor, mode);
        if (icon2 != null) {
            showersText.setCompoundDrawablesWithIntrinsicBounds(icon2, null, null, null);
        }
        Drawable icon3 = MapUtils.getTintedDrawable(iconContext, 2131231357, tintColor, mode);
        if (icon3 != null) {
            truckScalesText.setCompoundDrawablesWithIntrinsicBounds(icon3, null, null, null);
        }
        Drawable icon4 = MapUtils.getTintedDrawable(iconContext, 2131231354, tintColor, mode);
        if (icon4 != null) {
            truckRepairsText.setCompoundDrawablesWithIntrinsicBounds(icon4, null, null, null);
        }
        Drawable icon5 = MapUtils.getTintedDrawable(iconContext, 2131231358, tintColor, mode);
        if (icon5 != null) {
            truckWashText.setCompoundDrawablesWithIntrinsicBounds(icon5, null, null, null);
        }
        Drawable icon6 = MapUtils.getTintedDrawable(iconContext, 2131231353, tintColor, mode);
        if (icon6 != null) {
            ((ImageView) view.findViewById(2131362350)).setImageDrawable(icon6);
        }
        Drawable icon7 = MapUtils.getTintedDrawable(iconContext, 2131231355, tintColor, mode);
        if (icon7 != null) {
            ((ImageView) view.findViewById(2131362352)).setImageDrawable(icon7);
        }
        Drawable icon8 = MapUtils.getTintedDrawable(iconContext, 2131231352, tintColor, mode);
        if (icon8 != null) {
            fuelPricesText.setCompoundDrawablesWithIntrinsicBounds(icon8, null, null, null);
        }
        // Each static link text keeps its layout text and gets one clickable span over the whole
        // text. InfocardLinkSpan uses codes 3 to 8, and the other texts use their own span
        // classes.
        TextView textView = (TextView) view.findViewById(2131362409);
        SpannableString sp = new SpannableString(textView.getText().toString());
        sp.setSpan(new InfocardLinkSpan(this, 3), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(sp);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        favoriteTagSection = view.findViewById(2131362376);
        TextView textView1 = (TextView) view.findViewById(2131362377);
        SpannableString sp1 = new SpannableString(textView1.getText().toString());
        sp1.setSpan(new InfocardLinkSpan(this, 4), 0, sp1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView1.setText(sp1);
        textView1.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textView2 = (TextView) view.findViewById(2131362401);
        SpannableString sp2 = new SpannableString(textView2.getText().toString());
        sp2.setSpan(new InfocardLinkSpan(this, 5), 0, sp2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView2.setText(sp2);
        textView2.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textView3 = (TextView) view.findViewById(2131362402);
        SpannableString sp3 = new SpannableString(textView3.getText().toString());
        sp3.setSpan(new InfocardLinkSpan(this, 6), 0, sp3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView3.setText(sp3);
        textView3.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textView4 = (TextView) view.findViewById(2131362399);
        SpannableString sp4 = new SpannableString(textView4.getText().toString());
        sp4.setSpan(new InfocardLinkSpan(this, 7), 0, sp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView4.setText(sp4);
        textView4.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textView5 = (TextView) view.findViewById(2131362363);
        SpannableString sp5 = new SpannableString(textView5.getText().toString());
        sp5.setSpan(new InfoDialogSpan(this), 0, sp5.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView5.setText(sp5);
        textView5.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textView6 = (TextView) view.findViewById(2131362396);
        SpannableString sp6 = new SpannableString(textView6.getText().toString());
        sp6.setSpan(new InfocardLinkSpan(this, 8), 0, sp6.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView6.setText(sp6);
        textView6.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textView7 = (TextView) view.findViewById(2131362408);
        SpannableString sp7 = new SpannableString(textView7.getText().toString());
        sp7.setSpan(new FavoriteToggleSpan(this), 0, sp7.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView7.setText(sp7);
        textView7.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textView8 = (TextView) view.findViewById(2131362343);
        SpannableString sp8 = new SpannableString(textView8.getText().toString());
        sp8.setSpan(new EditPhoneSpan(this), 0, sp8.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView8.setText(sp8);
        textView8.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textView9 = (TextView) view.findViewById(2131362392);
        SpannableString sp9 = new SpannableString(textView9.getText().toString());
        sp9.setSpan(new PoiSearchSpan(this), 0, sp9.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView9.setText(sp9);
        textView9.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textView10 = (TextView) view.findViewById(2131362405);
        SpannableString sp10 = new SpannableString(textView10.getText().toString());
        sp10.setSpan(new InfocardSpan(this), 0, sp10.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView10.setText(sp10);
        textView10.setMovementMethod(LinkMovementMethod.getInstance());
        // Report compose views.
        Context composeContext = view.getContext();
        // Report subjects come from a string array resource, and submit treats position 0 as no
        // subject chosen.
        ArrayAdapter adapter = new SpinnerAdapter(composeContext, 2131558715, android.R.id.text1,
                getResources().getStringArray(2130903051), 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        composeSection = view.findViewById(2131362365);
        reportScrollView = (ScrollView) view.findViewById(2131362369);
        (subjectSpinner = (Spinner) view.findViewById(2131362371)).setAdapter(adapter);
        (dateText = (TextView) view.findViewById(2131362367))
                .setCompoundDrawablesWithIntrinsicBounds(null, null,
                MapUtils.getTintedDrawable(composeContext, 2131231371, Integer.valueOf(ContextCompat.getColor(composeContext, 2131099759)), mode), null);
        // Tapping the date uses InfocardClickListener with code 0; the parking chart's day arrows
        // use codes 1 and 2.
        dateText.setOnClickListener(new InfocardClickListener(this, 0));
        reportBodyEdit = (EditText) view.findViewById(2131362366);
        coordinatesText = (TextView) view.findViewById(2131362368);
        useCoordinatesText = (TextView) view.findViewById(2131362370);
        (submitReportButton = (Button) view.findViewById(2131362327)).setOnClickListener(this);
        view.findViewById(2131362326).setOnClickListener(this);
        // The dictation button shows only when speech recognition is available on the device;
        // otherwise it is removed from the layout.
        if (SpeechRecognizer.isRecognitionAvailable(composeContext)) {
            View speechButton = (ImageButton) view.findViewById(2131362328);
            speechButton.setVisibility(View.VISIBLE);
            speechButton.setOnClickListener(this);
        } else {
            view.findViewById(2131362328).setVisibility(View.GONE);
        }
        // The receiver listens for the six service actions. It is registered with the view's
        // context and removed in onDestroyView.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.report_intent_service");
        intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
        intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service");
        intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service");
        intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker");
        intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
        // Initial state: the icons, favorite button, content and form are hidden, while the
        // progress bar keeps its layout visibility.
        infoIcon.setVisibility(View.GONE);
        markerIcon.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        composeSection.setVisibility(View.GONE);
    }

    /**
     * Re-renders the card from restored fields in the priority order compose, restriction, avoid,
     * placemark, place, and moves the map camera to it. It then hands the saved photo metadata to
     * the main activity, or clears the photos.
     */
    @Override
    public final void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        if (bundle != null) {
            LatLon latLon;
            GeoPlace place;
            if (composeMode && (latLon = reportLatLon) != null) {
                // showComposeLocation resets the creation time and occurrence date to now, so the
                // saved values are kept aside and written back afterwards.
                Calendar calendar = occurrenceDate;
                long created = creationTimeMillis;
                showComposeLocation(latLon);
                creationTimeMillis = created;
                occurrenceDate = calendar;
                dateText.setText(formatDateTime(calendar.getTime()));
                ((MainActivity) activityListener).moveCameraTo(reportLatLon);
            } else if (restriction != null && (place = geoPlace) != null) {
                // geoPlace is set to null before each re-render, so showGeoPlace treats it as a
                // first display and asks again for weather and street view.
                geoPlace = null;
                showRestriction(place, restriction);
                ((MainActivity) activityListener).moveCameraTo(place.latLon);
            } else if (avoidMode && (place = geoPlace) != null) {
                geoPlace = null;
                showAvoidPlace(place);
                ((MainActivity) activityListener).moveCameraTo(place.latLon);
            } else if (placemark != null) {
                geoPlace = null;
                showPlacemark(placemark, poiAmenities);
                ((MainActivity) activityListener).moveCameraTo(placemark.position);
            } else if ((place = geoPlace) != null) {
                geoPlace = null;
                // A place without a poi id is routed by resId: one value goes to
                // showFavoriteGeoPlace, the value set by showCustomPlace goes to showCustomPlace,
                // and anything else goes to showPlaceWithFavorite. A place with a poi id always
                // goes to showFavoriteGeoPlace.
                if (TextUtils.isEmpty(place.poiId)) {
                    int savedResId = resId;
                    if (savedResId != 2131231176) {
                        if (savedResId == 2131231457) {
                            showCustomPlace(place);
                        } else {
                            showPlaceWithFavorite(place, favorite);
                        }
                    } else {
                        showFavoriteGeoPlace(place, poiAmenities, resId);
                    }
                } else {
                    showFavoriteGeoPlace(place, poiAmenities, resId);
                }
                ((MainActivity) activityListener).moveCameraTo(place.latLon);
            }
            // Photos are passed only when both metadata and a shown place exist; otherwise the
            // main activity is told to show none.
            List metadatas = photoMetadatas;
            if (metadatas != null) {
                GeoPlace currentPlace = geoPlace;
                if (currentPlace != null) {
                    ((MainActivity) activityListener).showPlacePhotos(currentPlace, metadatas);
                    return;
                }
            }
            ((MainActivity) activityListener).showPlacePhotos(null, null);
        }
    }

    /**
     * Leaves the report form. With text in the body, a dialog decides what happens. Otherwise the
     * form is reset, and then the previous card comes back, a pending-report dialog opens, or the
     * card closes.
     */
    public final void finishCompose(boolean restore) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        // The previous card returns only when restore is requested and no report is pending.
        boolean restorePrevious = pendingReportId == -1L && restore;
        // Outside the report form this method does nothing.
        if (composeMode) {
            MapUtils.hideKeyboard(activity, reportBodyEdit);
            if (!reportBodyEdit.getText().toString().trim().isEmpty()) {
                // A non-empty body asks for confirmation. OK and the neutral button both carry
                // restorePrevious to their listeners, and cancel keeps the form open.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(2131953320);
                builder.setPositiveButton(android.R.string.ok, new InfocardClickListener2(this, restorePrevious, 0));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setNeutralButton(2131951832, new DialogClickListener(this, activity, restorePrevious));
                MapUtils.showDialog(builder.create());
            } else {
                composeMode = false;
                subjectSpinner.setSelection(0);
                dateText.setText(null);
                creationTimeMillis = 0L;
                occurrenceDate = null;
                reportBodyEdit.setText(null);
                reportScrollView.post(new InfocardScrollRunnable(this, 1));
                if (restorePrevious) {
                    // The previous card is chosen in the same order as in onViewStateRestored.
                    // Clearing geoPlace first makes showGeoPlace treat it as a first display.
                    GeoPlace place = geoPlace;
                    geoPlace = null;
                    Restriction currentRestriction = restriction;
                    if (currentRestriction != null && place != null) {
                        showRestriction(place, currentRestriction);
                    } else if (avoidMode && place != null) {
                        showAvoidPlace(place);
                    } else {
                        Placemark current = placemark;
                        if (current != null) {
                            showPlacemark(current, poiAmenities);
                        } else if (place != null) {
                            if (resId == 2131231457) {
                                showCustomPlace(place);
                            } else if (TextUtils.isEmpty(place.poiId)) {
                                showPlaceWithFavorite(place, favorite);
                            } else {
                                showFavoriteGeoPlace(place, poiAmenities, resId);
                            }
                        }
                    }
                } else if (pendingReportId != -1L) {
                    // With a pending report, the dialog cannot be dismissed by back or by an
                    // outside tap, so one of its two buttons must be chosen.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setMessage(2131953253);
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new InfocardDialogListener(this, 0));
                    builder.setNegativeButton(2131951816, new InfocardDialogListener(this, 1));
                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    MapUtils.showDialog(alert);
                } else {
                    requestCode = null;
                    ((MainActivity) activityListener).closeInfoCard();
                }
            }
        }
    }

    /**
     * Resets the mode and content fields to their defaults. geoPlaceId, favorite, resId,
     * requestCode and the report dates are left unchanged.
     */
    public final void clearState() {
        pendingReportId = -1L;
        avoidMode = false;
        composeMode = false;
        placemark = null;
        geoPlace = null;
        poiAmenities = null;
        reportLatLon = null;
        restriction = null;
        streetViewPanoramaInfo = null;
        searchFrom = false;
        photoMetadatas = null;
        isParking = false;
    }

    /**
     * One resId value is returned as is, and the value showCustomPlace stores maps to a different
     * resource. Otherwise resId is returned only for a place with a poi id, and 0 in every other
     * case.
     */
    public final int getIconResId() {
        int savedResId = resId;
        if (savedResId == 2131231176) {
            return savedResId;
        }
        if (savedResId == 2131231457) {
            return 2131231180;
        }
        GeoPlace place = geoPlace;
        return place != null && !TextUtils.isEmpty(place.poiId) ? resId : 0;
    }

    /**
     * Position of what the card shows, checked in the same priority order as state restore: report
     * position, restriction place, avoid place, placemark, place. It returns null when nothing is
     * shown.
     */
    public final LatLon getLatLon() {
        if (composeMode) {
            LatLon latLon = reportLatLon;
            if (latLon != null) {
                return latLon;
            }
        }
        if (restriction != null) {
            GeoPlace place = geoPlace;
            if (place != null) {
                return place.latLon;
            }
        }
        if (avoidMode) {
            GeoPlace place = geoPlace;
            if (place != null) {
                return place.latLon;
            }
        }
        Placemark current = placemark;
        if (current != null) {
            return current.position;
        }
        GeoPlace place = geoPlace;
        if (place != null) {
            return place.latLon;
        }
        return null;
    }

    /**
     * Empties the card and shows the progress bar. Each view field is checked for null, so the
     * method also works before onViewCreated has bound them, and the model fields are cleared even
     * when the activity is gone.
     */
    public final void resetCard() {
        if (!MapUtils.isActivityGone(getActivity())) {
            ImageView info = infoIcon;
            if (info != null) {
                info.setVisibility(View.GONE);
            }
            ImageView marker = markerIcon;
            if (marker != null) {
                marker.setVisibility(View.GONE);
            }
            ImageView favoriteIcon = favoriteButton;
            if (favoriteIcon != null) {
                favoriteIcon.setVisibility(View.GONE);
            }
            View tagSection = favoriteTagSection;
            if (tagSection != null) {
                tagSection.setVisibility(View.GONE);
            }
            View content = contentLayout;
            if (content != null) {
                content.setVisibility(View.GONE);
            }
            View compose = composeSection;
            if (compose != null) {
                compose.setVisibility(View.GONE);
            }
            TextView title = titleText;
            if (title != null) {
                title.setText(null);
            }
            View progress = progressBar;
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
            ((MainActivity) activityListener).showPlacePhotos(null, null);
        }
        clearState();
    }

    /**
     * Fills the amenity, parking, fuel, open/closed status, open hours and parking chart sections
     * from a PoiAmenities object, storing it first. The amenity part runs when any amenity field
     * is set; the status and chart parts run whenever the object is non-null.
     */
    public final void showAmenities(PoiAmenities amenities) {
        poiAmenities = amenities;
        if (amenities != null && (amenities.hasWifi != null || amenities.hasTSE != null || amenities.hasTruckScales != null
                || amenities.hasTruckRepairs != null || amenities.hasTruckWash != null || amenities.showerStalls != null || amenities.parkingSpaces != null
                || amenities.parkingSpacesAvailable != null || amenities.parkingSpacesTimestamp != null || amenities.restaurants != null
                || amenities.gasPriceUnleaded != null || amenities.gasPriceMidgrade != null || amenities.gasPricePremium != null
                || amenities.gasPriceDiesel != null)) {
            // Three shared texts are used: one for an unknown value, one for available and one for
            // not available. Zero counts, zero prices and empty restaurant lists also use the
            // not-available text.
            String unknownFiller = getString(2131952282);
            String availText = getString(2131952265);
            String closedText = getString(2131952290);
            Boolean hasWifi = poiAmenities.hasWifi;
            if (hasWifi == null) {
                wifiText.setText(unknownFiller);
            } else {
                wifiText.setText(hasWifi.booleanValue() ? availText : closedText);
            }
            Boolean hasTSE = poiAmenities.hasTSE;
            if (hasTSE == null) {
                tseText.setText(unknownFiller);
            } else {
                tseText.setText(hasTSE.booleanValue() ? availText : closedText);
            }
            Integer showerStalls = poiAmenities.showerStalls;
            if (showerStalls == null) {
                showersText.setText(unknownFiller);
            } else {
                // Showers: 0 stalls reads as not available, and any other count is formatted with
                // the count format in the default locale.
                showersText.setText(showerStalls.intValue() == 0 ? closedText : String.format(Locale.getDefault(), getString(2131952113), poiAmenities.showerStalls));
            }
            Boolean hasTruckScales = poiAmenities.hasTruckScales;
            if (hasTruckScales == null) {
                truckScalesText.setText(unknownFiller);
            } else {
                truckScalesText.setText(hasTruckScales.booleanValue() ? availText : closedText);
            }
            Boolean hasTruckRepairs = poiAmenities.hasTruckRepairs;
            if (hasTruckRepairs == null) {
                truckRepairsText.setText(unknownFiller);
            } else {
                truckRepairsText.setText(hasTruckRepairs.booleanValue() ? availText : closedText);
            }
            Boolean hasTruckWash = poiAmenities.hasTruckWash;
            if (hasTruckWash == null) {
                truckWashText.setText(unknownFiller);
            } else {
                truckWashText.setText(!hasTruckWash.booleanValue() ? closedText : availText);
            }
            PoiAmenities current = poiAmenities;
            Integer parkingSpaces = current.parkingSpaces;
            boolean parkingInfo;
            boolean availOwn;
            // Parking has three cases. With no totals and no availability, it shows the unknown
            // text and skips the availability block. With only availability, the text is empty and
            // gets no leading newline. With totals, a positive count is formatted and 0 shows not
            // available, and a newline precedes any availability.
            if (parkingSpaces == null) {
                if (current.parkingSpacesAvailable == null) {
                    parkingText.setText(unknownFiller);
                    parkingInfo = true;
                    availOwn = false;
                } else {
                    parkingText.setText("");
                    availOwn = false;
                    parkingInfo = false;
                }
            } else {
                availOwn = parkingSpaces.intValue() > 0;
                if (availOwn) {
                    String spaces = getString(2131952151,
                            String.format(Locale.getDefault(), getString(2131952113), poiAmenities.parkingSpaces));
                    parkingText.setText(spaces);
                } else {
                    parkingText.setText(closedText);
                }
                parkingInfo = true;
            }
            // Availability is shown when there are spaces or an availability value. With spaces
            // but no value, the unknown-availability text is added on its own line.
            if (availOwn || poiAmenities.parkingSpacesAvailable != null) {
                Integer spacesAvailable = poiAmenities.parkingSpacesAvailable;
                if (spacesAvailable == null) {
                    parkingText.append("\n" + getString(2131952155));
                } else {
                    int intValue = spacesAvailable;
                    String result;
                    boolean present;
                    // Availability codes 0, 1 and 2 each have a text and may show their report
                    // age; any other code uses the unknown text without an age.
                    switch (intValue) {
                        case 0:
                            result = getString(2131952153);
                            present = true;
                            break;
                        case 1:
                            result = getString(2131952154);
                            present = true;
                            break;
                        case 2:
                            result = getString(2131952152);
                            present = true;
                            break;
                        default:
                            result = getString(2131952155);
                            present = false;
                            break;
                    }
                    if (parkingInfo) {
                        parkingText.append("\n");
                    }
                    // Example: 50 spaces, code 1 and a timestamp five minutes old give the spaces
                    // line, the code 1 text, and Last reported: 5 minutes ago. The relative time
                    // has one-minute resolution.
                    if (present && poiAmenities.parkingSpacesTimestamp != null) {
                        parkingText.append(result);
                        parkingText.append("\n");
                        parkingText.append("Last reported: " + DateUtils.getRelativeTimeSpanString(poiAmenities.parkingSpacesTimestamp.longValue(),
                                System.currentTimeMillis(), 60000L));
                    } else {
                        parkingText.append(result);
                    }
                }
            }
            String restaurants = poiAmenities.restaurants;
            if (restaurants == null) {
                restaurantsText.setText(unknownFiller);
            } else {
                // An empty restaurant list reads as not available, and a null one as unknown.
                restaurantsText.setText(restaurants.isEmpty() ? closedText : poiAmenities.restaurants);
            }
            String[] prices = new String[4];
            Double unleaded = poiAmenities.gasPriceUnleaded;
            if (unleaded == null) {
                prices[0] = unknownFiller;
            } else {
                // Prices print with three decimals in the default locale, so 3.4599 becomes 3.460,
                // while 0.0 reads as not available.
                prices[0] = unleaded.doubleValue() == 0.0 ? closedText : String.format(Locale.getDefault(), "%.3f", poiAmenities.gasPriceUnleaded);
            }
            Double midgrade = poiAmenities.gasPriceMidgrade;
            if (midgrade == null) {
                prices[1] = unknownFiller;
            } else {
                prices[1] = midgrade.doubleValue() == 0.0 ? closedText : String.format(Locale.getDefault(), "%.3f", poiAmenities.gasPriceMidgrade);
            }
            Double premium = poiAmenities.gasPricePremium;
            if (premium == null) {
                prices[2] = unknownFiller;
            } else {
                prices[2] = premium.doubleValue() == 0.0 ? closedText : String.format(Locale.getDefault(), "%.3f", poiAmenities.gasPricePremium);
            }
            Double diesel = poiAmenities.gasPriceDiesel;
            if (diesel == null) {
                prices[3] = unknownFiller;
            } else {
                prices[3] = diesel.doubleValue() != 0.0 ? String.format(Locale.getDefault(), "%.3f", poiAmenities.gasPriceDiesel) : closedText;
            }
            String priceText = getString(2131952148, prices[0], prices[1], prices[2], prices[3]);
            // All four prices go into one format, and each printed price is enlarged by 10 percent
            // through one shared relative size span.
            fuelPricesText.setText(MapUtils.applySpansToAll(priceText, prices, new RelativeSizeSpan(1.1F)));
            amenitiesLayout.setVisibility(View.VISIBLE);
            amenitiesRow.setVisibility(View.VISIBLE);
            parkingRow.setVisibility(View.VISIBLE);
            fuelRow.setVisibility(View.VISIBLE);
        } else {
            amenitiesLayout.setVisibility(View.GONE);
            amenitiesRow.setVisibility(View.GONE);
            parkingRow.setVisibility(View.GONE);
            fuelRow.setVisibility(View.GONE);
            wifiText.setText(null);
            tseText.setText(null);
            showersText.setText(null);
            truckScalesText.setText(null);
            truckRepairsText.setText(null);
            truckWashText.setText(null);
            parkingText.setText(null);
            restaurantsText.setText(null);
            fuelPricesText.setText(null);
        }
        // Open/closed reports, open hours and parking availability.
        PoiAmenities current = poiAmenities;
        // Without amenities, the status, hours and parking chart sections are hidden and their
        // texts and link handling removed.
        if (current == null) {
            statusSection.setVisibility(View.GONE);
            statusText.setText(null);
            statusText.setMovementMethod(null);
            hoursSection.setVisibility(View.GONE);
            hoursText.setText(null);
            hoursText.setMovementMethod(null);
            parkingAvailabilitySection.setVisibility(View.GONE);
            parkingDateText.setText(null);
        } else {
            // The status section shows when there is an open/closed flag or a survey timestamp.
            if (current.surveyIsOpen != null || current.surveyTimestamp != null) {
                long currentTimeMillis = System.currentTimeMillis();
                SpannableStringBuilder surveySpannable = new SpannableStringBuilder();
                // A missing flag counts as -1. Flag 0 with a timestamp reads Reported Closed, and
                // flag 1 with a timestamp reads Reported Open, each followed by the relative time.
                // Anything else reads as unknown.
                int surveyStatus = poiAmenities.surveyIsOpen != null ? poiAmenities.surveyIsOpen : -1;
                String status;
                if (surveyStatus == 0 && poiAmenities.surveyTimestamp != null) {
                    status = new StringBuilder("Reported Closed (")
                            .append((Object) DateUtils.getRelativeTimeSpanString(poiAmenities.surveyTimestamp.longValue(),
                            currentTimeMillis, 60000L)).append(")").toString();
                } else if ((surveyStatus == 0 || surveyStatus == 1) && poiAmenities.surveyTimestamp != null) {
                    status = "Reported Open ("
                            + DateUtils.getRelativeTimeSpanString(poiAmenities.surveyTimestamp.longValue(), currentTimeMillis, 60000L) + ")";
                } else {
                    status = "Open/Closed Status: Unknown";
                }
                if (!TextUtils.isEmpty(poiAmenities.jsonPreviousReports)) {
                    try {
                        // A previous report counts only if it is younger than 24 hours and exactly
                        // one of its open and close values equals 1. Report timestamps are in
                        // seconds and are multiplied by 1000 before comparison.
                        long minTime = currentTimeMillis - TimeUnit.HOURS.toMillis(24L);
                        JSONArray array = new JSONArray(poiAmenities.jsonPreviousReports);
                        // At most five lines are written; each written line lowers maxReports, and
                        // the loop stops when it reaches zero.
                        int maxReports = 5;
                        int commonReports = 1;
                        for (int index = 0; index < array.length() && maxReports > 0; index++) {
                            try {
                                JSONObject jsonObject = array.getJSONObject(index);
                                long reportTime = jsonObject.getLong("timestamp") * 1000L;
                                boolean open = jsonObject.getInt("open") == 1;
                                if (open != (jsonObject.getInt("close") == 1) && reportTime >= minTime) {
                                    String reportStatus;
                                    if (open) {
                                        reportStatus = "Reported Open (" + DateUtils.getRelativeTimeSpanString(reportTime,
                                                System.currentTimeMillis(), 60000L) + ")";
                                    } else {
                                        reportStatus = new StringBuilder().append("Reported Closed (")
                                                .append((Object) DateUtils.getRelativeTimeSpanString(reportTime,
                                                System.currentTimeMillis(), 60000L)).append(")").toString();
                                    }
                                    // Runs of equal status texts collapse into one line. The texts
                                    // include the relative age, so two reports match only when
                                    // that age reads the same. Example: with current status S, a
                                    // report equal to S, then a different R, S is written as S by
                                    // 2 others, R becomes current, and after the loop R is written
                                    // alone.
                                    if (status.equals(reportStatus)) {
                                        commonReports++;
                                    } else {
                                        if (surveySpannable.length() > 0) {
                                            surveySpannable.append("\n");
                                        }
                                        if (commonReports > 1) {
                                            surveySpannable.append(" ").append(status).append(" by ").append(Integer.toString(commonReports))
                                                    .append(" others");
                                            commonReports = 1;
                                        } else {
                                            surveySpannable.append(" ").append(status);
                                        }
                                        maxReports--;
                                        status = reportStatus;
                                    }
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                        // The last held status is written only while the five-line limit still has
                        // room.
                        if (maxReports > 0) {
                            if (surveySpannable.length() > 0) {
                                surveySpannable.append("\n");
                            }
                            if (commonReports > 1) {
                                surveySpannable.append(" ").append(status).append(" by ").append(Integer.toString(commonReports))
                                        .append(" others");
                            } else {
                                surveySpannable.append(" ").append(status);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
                // A heading is put in front. applyStyleToText gets the full text and the copy
                // taken before the heading, as the part to make italic.
                if (surveySpannable.length() > 0) {
                    SpannableStringBuilder reports = new SpannableStringBuilder(surveySpannable);
                    surveySpannable.insert(0, "Latest Reports\n");
                    CharSequence styled = MapUtils.applyStyleToText(surveySpannable, reports, new StyleSpan(Typeface.ITALIC));
                    surveySpannable = new SpannableStringBuilder(styled);
                }
                FragmentActivity activity = getActivity();
                GeoPlace place;
                // For a place with a poi id, a tappable request to report the open/closed status,
                // with code 13, follows the list.
                if (!MapUtils.isActivityGone(activity) && (place = geoPlace) != null && !TextUtils.isEmpty(place.poiId)) {
                    SpannableString link = new SpannableString("Tap here to help other drivers by submitting\nthe latest Open or Closed status.");
                    link.setSpan(new InfocardLinkSpan(this, 13), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    statusText.setText(surveySpannable.append("\n").append(link));
                    statusText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    statusText.setText(surveySpannable);
                    statusText.setMovementMethod(null);
                }
                statusSection.setVisibility(View.VISIBLE);
                SpannableStringBuilder hours = new SpannableStringBuilder();
                try {
                    // Open hours come from jsonPeriods, where each entry has optional open and
                    // close objects holding day and time.
                    if (!MapUtils.isActivityGone(activity) && !TextUtils.isEmpty(poiAmenities.jsonPeriods)) {
                        String today = MapUtils.getDayOfWeekName(currentTimeMillis);
                        JSONArray array = new JSONArray(poiAmenities.jsonPeriods);
                        int length = array.length();
                        int dayOffset = 0;
                        for (int index = 0; index < length; index++) {
                            JSONObject openObject;
                            JSONObject closeObject;
                            try {
                                JSONObject jsonObject = array.getJSONObject(index);
                                openObject = jsonObject.optJSONObject("open");
                                closeObject = jsonObject.optJSONObject("close");
                            } catch (JSONException ignored) {
                                continue;
                            }
                            if (openObject == null && closeObject != null) {
                                try {
                                    int day = closeObject.getInt("day");
                                    // If the first entry's day is 1, every later day number is
                                    // lowered by one before getDayName. Day 1 is then looked up as
                                    // 0, and day 7 as 6.
                                    if (index == 0 && day == 1) {
                                        dayOffset = 1;
                                    }
                                    String dayName = MapUtils.getDayName(day - dayOffset);
                                    if (hours.length() > 0) {
                                        hours.append("\n");
                                    }
                                    // Today's row is bolded; other rows are appended plainly.
                                    if (today.equals(dayName)) {
                                        SpannableStringBuilder row = new SpannableStringBuilder();
                                        row.append(" ").append(dayName).append(": Closed");
                                        hours.append(MapUtils.applyStyleToText(row, row, new StyleSpan(Typeface.BOLD)));
                                    } else {
                                        hours.append(" ").append(dayName).append(": Closed");
                                    }
                                } catch (JSONException ignored) {
                                }
                            } else if (openObject != null && closeObject == null) {
                                try {
                                    int day = openObject.getInt("day");
                                    if (index == 0 && day == 1) {
                                        dayOffset = 1;
                                    }
                                    String dayName = MapUtils.getDayName(day - dayOffset);
                                    if (hours.length() > 0) {
                                        hours.append("\n");
                                    }
                                    if (today.equals(dayName)) {
                                        SpannableStringBuilder row = new SpannableStringBuilder();
                                        row.append(" ").append(dayName).append(": Open");
                                        hours.append(MapUtils.applyStyleToText(row, row, new StyleSpan(Typeface.BOLD)));
                                    } else {
                                        hours.append(" ").append(dayName).append(": Open");
                                    }
                                } catch (JSONException ignored) {
                                }
                            } else if (openObject != null) {
                                try {
                                    int day = openObject.getInt("day");
                                    if (index == 0 && day == 1) {
                                        dayOffset = 1;
                                    }
                                    String dayName = MapUtils.getDayName(day - dayOffset);
                                    String openTime = openObject.getString("time");
                                    String closeTime;
                                    // The close time is read from the times key when present, and
                                    // otherwise from time.
                                    if (closeObject.has("times")) {
                                        closeTime = closeObject.getString("times");
                                    } else {
                                        closeTime = closeObject.getString("time");
                                    }
                                    if (hours.length() > 0) {
                                        hours.append("\n");
                                    }
                                    SpannableStringBuilder row = new SpannableStringBuilder();
                                    // When both objects are present: an empty open time with close
                                    // 0000 reads Closed, open 0000 with an empty close reads Open,
                                    // two non-empty times become a range formatted by
                                    // MapUtils.formatTime24, and both empty reads Unknown. Any
                                    // other mix adds no row.
                                    if (TextUtils.isEmpty(openTime) && "0000".equals(closeTime)) {
                                        row.append(" ").append(dayName).append(": Closed");
                                    } else if ("0000".equals(openTime) && TextUtils.isEmpty(closeTime)) {
                                        row.append(" ").append(dayName).append(": Open");
                                    } else if (!TextUtils.isEmpty(openTime) && !TextUtils.isEmpty(closeTime)) {
                                        row.append(" ").append(dayName).append(": ").append(MapUtils.formatTime24(activity, openTime))
                                                .append(" - ").append(MapUtils.formatTime24(activity, closeTime));
                                    } else if (TextUtils.isEmpty(openTime) && TextUtils.isEmpty(closeTime)) {
                                        row.append(" ").append(dayName).append(": Unknown");
                                    }
                                    if (row.length() > 0) {
                                        if (today.equals(dayName)) {
                                            hours.append(MapUtils.applyStyleToText(row, row, new StyleSpan(Typeface.BOLD)));
                                        } else {
                                            hours.append(row);
                                        }
                                    }
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                    }
                    // A heading goes in front, and italic is applied to the rows part of the text.
                    // Without rows, the hours section is hidden.
                    if (hours.length() > 0) {
                        SpannableStringBuilder hoursCopy = new SpannableStringBuilder(hours);
                        hours.insert(0, "Open Hours based on Historical Data\n");
                        hoursText.setText(MapUtils.applyStyleToText(hours, hoursCopy, new StyleSpan(Typeface.ITALIC)));
                        hoursSection.setVisibility(View.VISIBLE);
                    } else {
                        hoursSection.setVisibility(View.GONE);
                        hoursText.setText(null);
                    }
                    hoursText.setMovementMethod(null);
                } catch (JSONException ignored) {
                }
            } else {
                statusSection.setVisibility(View.GONE);
                statusText.setText(null);
                statusText.setMovementMethod(null);
                hoursSection.setVisibility(View.GONE);
                hoursText.setText(null);
                hoursText.setMovementMethod(null);
            }
            // The parking chart uses the same jsonPeriods text, read as flat entries with day,
            // type and time, and only when lacksParkingInfo is false.
            if (!poiAmenities.lacksParkingInfo() && !TextUtils.isEmpty(poiAmenities.jsonPeriods)) {
                // One 24-hour vector per day of the week.
                ArrayList list = new ArrayList<>(7);
                for (int day = 0; day < 7; day++) {
                    list.add(new int[24]);
                }
                try {
                    JSONArray array = new JSONArray(poiAmenities.jsonPeriods);
                    if (array.length() != 0) {
                        for (int index = 0; index < array.length(); index++) {
                            JSONObject object = array.optJSONObject(index);
                            if (object != null) {
                                // Entries missing any of the three keys are skipped. time / 100
                                // selects the hour slot, so day 2 with time 1430 and type 3 sets
                                // slot 14 of day 2 to 3.
                                int day = object.optInt("day", -1);
                                int type = object.optInt("type", -1);
                                int time = object.optInt("time", -1);
                                if (day != -1 && type != -1 && time != -1) {
                                    ((int[]) list.get(day))[time / 100] = type;
                                }
                            }
                        }
                        // The adapter gets the 7 by 24 grid, and the day label text comes from it.
                        // The arrows step through days, and a global layout listener with code 4
                        // is added once the section is visible.
                        DayHoursAdapter adapter = new DayHoursAdapter(list);
                        hoursList.setAdapter(adapter);
                        adapter.refreshDay();
                        parkingDateText.setText("Available Parking Spaces\n-- " + adapter.dayLabel() + " --");
                        nextDayButton.setOnClickListener(new InfocardClickListener(this, 1));
                        previousDayButton.setOnClickListener(new InfocardClickListener(this, 2));
                        parkingAvailabilitySection.setVisibility(View.VISIBLE);
                        parkingAvailabilitySection.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, 4));
                        // Returns here because the chart is now shown. The code below covers an
                        // empty array or malformed JSON, and both hide the chart.
                        return;
                    }
                    parkingAvailabilitySection.setVisibility(View.GONE);
                    parkingDateText.setText(null);
                } catch (JSONException ignored) {
                    parkingAvailabilitySection.setVisibility(View.GONE);
                    parkingDateText.setText(null);
                }
            } else {
                parkingAvailabilitySection.setVisibility(View.GONE);
                parkingDateText.setText(null);
            }
        }
    }

    /**
     * Renders a place inside an avoid area: the base place card with an avoid marker icon, and
     * only the unavoid section for actions.
     */
    public final void showAvoidPlace(GeoPlace place) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        showGeoPlace(place);
        avoidMode = true;
        composeMode = false;
        composeSection.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        markerIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, 2131231501, null, PorterDuff.Mode.SRC_IN));
        progressBar.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        favoriteTagSection.setVisibility(View.GONE);
        geoPlaceId = null;
        favorite = null;
        markerIcon.setVisibility(View.VISIBLE);
        externalAppSection.setVisibility(View.GONE);
        navButtonBar.setVisibility(View.GONE);
        actionsSection.setVisibility(View.GONE);
        stopsSection.setVisibility(View.GONE);
        unavoidSection.setVisibility(View.VISIBLE);
        avoidPlaceSection.setVisibility(View.GONE);
    }

    /**
     * Opens the report form for a position. The fields for the shown place, placemark or
     * restriction are kept, which lets finishCompose bring the previous card back.
     */
    public final void showComposeLocation(LatLon latLon) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        reportLatLon = latLon;
        composeMode = true;
        contentLayout.setVisibility(View.GONE);
        composeSection.setVisibility(View.VISIBLE);
        reportBodyEdit.requestFocus();
        submitReportButton.setEnabled(true);
        // The header marker icon changes and the favorite controls hide while the form is open.
        markerIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, 2131231442, ContextCompat.getColor(activity, 2131099759), PorterDuff.Mode.SRC_IN));
        markerIcon.setVisibility(View.VISIBLE);
        infoIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        favoriteTagSection.setVisibility(View.GONE);
        geoPlaceId = null;
        favorite = null;
        titleText.setText(2131952172, TextView.BufferType.SPANNABLE);
        // The position becomes a clickable coordinates line with code 14, and a street view link
        // carries the same position to StreetViewSpan.
        SpannableString spannableString = new SpannableString(reportLatLon.toFormattedString(Locale.getDefault()));
        spannableString.setSpan(new InfocardLinkSpan(this, 14), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        coordinatesText.setText(spannableString);
        coordinatesText.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString streetViewLink = new SpannableString(getString(2131952178));
        streetViewLink.setSpan(new StreetViewSpan(this, latLon), 0, streetViewLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        useCoordinatesText.setText(streetViewLink);
        useCoordinatesText.setMovementMethod(LinkMovementMethod.getInstance());
        // Creation time and occurrence date both start at the same instant, now, and the date
        // field shows the occurrence date.
        creationTimeMillis = System.currentTimeMillis();
        (occurrenceDate = Calendar.getInstance()).setTime(new Date(creationTimeMillis));
        dateText.setText(formatDateTime(occurrenceDate.getTime()));
        // A scroll runnable with code 0 runs 800 ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new InfocardScrollRunnable(this, 0), 800L);
    }

    /**
     * Shows a place with its favorite marker, or starts a lookup when none is given. Returns false
     * when the place is a stop of the active route and was shown as that placemark instead, and
     * true otherwise.
     */
    public final boolean showPlaceWithFavorite(GeoPlace place, MapMarker marker) {
        avoidMode = false;
        composeMode = false;
        composeSection.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        MainActivity mainActivity = (MainActivity) activityListener;
        // A place that is a stop of the active route is shown as that route placemark.
        if (mainActivity.itineraryBundle == null && mainActivity.viaBundle == null && RouteManager.getInstance2().hasRoute()) {
            // Stops are matched with GeoPlace.equals against each placemark's place. The check is
            // skipped while an itinerary or via list is being edited.
            for (Placemark routePlacemark : (List<Placemark>) RouteManager.getInstance2().getPlaces()) {
                if (place.equals(routePlacemark.geoPlace)) {
                    showPlacemark(routePlacemark, poiAmenities);
                    return false;
                }
            }
        }
        showGeoPlace(place);
        Context context = getContext();
        LatLon titleLatLon = null;
        // Without a marker, the card waits with the progress bar while the favorite query runs.
        // getContext can return null, and then no query is sent.
        if (marker == null) {
            progressBar.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.GONE);
            favoriteTagSection.setVisibility(View.GONE);
            geoPlaceId = null;
            favorite = null;
            if (context != null) {
                GeoPlacesJobIntentService.enqueueQueryFavorite(context, place);
            }
        } else {
            // With a marker, the favorite button and tag show at once and the id comes from the
            // marker. The address icon takes the marker's drawable, found by name, and its color.
            favorite = marker;
            geoPlaceId = marker.id;
            favoriteButton.setImageResource(2131231396);
            progressBar.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteTagSection.setVisibility(View.VISIBLE);
            int color = marker.color;
            int iconResId;
            if (context == null) {
                iconResId = 0;
            } else {
                iconResId = context.getResources().getIdentifier(marker.drawableName, null, null);
            }
            // A drawable name that resolves to no resource, id 0, falls back to a fixed icon.
            int icon = iconResId == 0 ? 2131230929 : iconResId;
            addressIcon.setImageResource(icon);
            addressIcon.setColorFilter(color);
            String notes = marker.notes;
            if (TextUtils.isEmpty(notes)) {
                notesSection.setVisibility(View.GONE);
                notesText.setText(null);
            } else {
                notesSection.setVisibility(View.VISIBLE);
                // Mask 15 is Linkify.ALL, so web addresses, emails, phone numbers and map
                // addresses in the notes become links.
                notesText.setAutoLinkMask(15);
                notesText.setText(notes);
            }
        }
        if (!TextUtils.isEmpty(place.name)) {
            // The name is checked against the geocoder's coordinate pattern, and groups 1 and 2
            // are parsed as latitude and longitude.
            Matcher matcher = GeocoderJobIntentService.LAT_LON_PATTERN.matcher(place.name);
            if (matcher.matches() && matcher.groupCount() >= 2) {
                String latitude = matcher.group(1);
                String longitude = matcher.group(2);
                if (latitude != null && longitude != null) {
                    try {
                        titleLatLon = new LatLon(Double.parseDouble(latitude), Double.parseDouble(longitude));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // A place named by its own coordinates and with no address gets a clickable address line,
        // code 10, in place of the coordinates.
        if (TextUtils.isEmpty(place.address) && place.latLon.equals(titleLatLon)) {
            addressSection.setVisibility(View.VISIBLE);
            SpannableString spannableString = new SpannableString(getString(2131952142));
            spannableString.setSpan(new InfocardLinkSpan(this, 10), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            addressText.setText(spannableString);
            addressText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return true;
    }

    /**
     * Renders a user-placed point with the custom icon code. Weather is requested in every case:
     * showGeoPlace does it when nothing was shown before, and this method does it otherwise.
     */
    public final void showCustomPlace(GeoPlace place) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        avoidMode = false;
        composeMode = false;
        composeSection.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        boolean wasEmpty = geoPlace == null;
        showGeoPlace(place);
        // Assigned after showGeoPlace, which resets resId to 0.
        resId = 2131231457;
        markerIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, 2131231457, null, PorterDuff.Mode.SRC_IN));
        progressBar.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        favoriteTagSection.setVisibility(View.GONE);
        geoPlaceId = null;
        favorite = null;
        markerIcon.setVisibility(View.VISIBLE);
        if (!wasEmpty) {
            weatherText.setText(null);
            LatLon latLon = geoPlace.latLon;
            WeatherGovJobIntentService.queryWeather(activity, latLon.lat, latLon.lon);
        }
    }
}
