/*
 * Turns taps on infocard text spans into actions on the place the card shows, chosen by the
 * actionId fixed at construction. Each case reads the fragment's geoPlace, placemark or
 * reportLatLon. It then opens a web page or system app, queues a geocoder lookup, moves the
 * MainActivity camera, shows a confirmation or report dialog, or launches reviews. Several
 * branches cast activityListener to MainActivity, so the fragment must be attached to that
 * activity. When no app handles the share, link or dial intent, a failed toast is shown.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.ReviewsActivity;
import com.albetia.smarttruckroute4.WebActivity;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.MapUtils;
import androidx.core.app.JobIntentService;
import app.route.RouteManager;
import app.intents.IntentFactory;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class InfocardLinkSpan extends ClickableSpan {

    /**
     * Any value without its own case, such as 15, reaches the dial branch in default.
     */
    public final int actionId;

    public final InfocardFragment fragment;

    public InfocardLinkSpan(InfocardFragment infocard, int actionId) {
        super();

        this.actionId = actionId;
        this.fragment = infocard;
    }

    @Override
    public void onClick(View v) {
        InfocardFragment infocard = this.fragment;
        switch (this.actionId) {
            case 2:
                GeoPlace geoPlace = infocard.geoPlace;
                if (geoPlace != null) {
                    // A non-empty sourceId opens the camera page in WebActivity with JavaScript
                    // on; without one, the place's postal code is requested from the geocoder
                    // instead.
                    if (!TextUtils.isEmpty(geoPlace.sourceId)) {
                        Uri streetViewAssistantUri = new Uri.Builder()
                                .scheme("https")
                                .authority("www.weatherbug.com")
                                .path("traffic-cam/" + infocard.geoPlace.sourceId)
                                .build();
                        Intent intent = new Intent(v.getContext(), WebActivity.class)
                                .putExtra("PARAMS_TITLE", "Traffic Cams by WeatherBug")
                                .putExtra("PARAMS_URL", streetViewAssistantUri.toString())
                                .putExtra("PARAMS_ENABLE_JAVASCRIPT", true);
                        infocard.startActivity(intent);
                    } else {
                        Context context = v.getContext();
                        LatLon geoPoint = infocard.geoPlace.latLon;
                        Context applicationContext = context.getApplicationContext();
                        // The work goes to GeocoderJobIntentService through JobIntentService with
                        // a fixed job id. Request code 260 tags the reply so the receiver can tell
                        // this lookup apart from others.
                        Intent geocoderIntent = IntentFactory.create(applicationContext, GeocoderJobIntentService.class,
                                "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.action.get_postalcode_from_position");
                        geocoderIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_latitude",
                                geoPoint.lat);
                        geocoderIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_longitude",
                                geoPoint.lon);
                        geocoderIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service.extra.param_request_code",
                                260L);
                        // enqueueWork hands geocoderIntent to GeocoderJobIntentService under the
                        // given job id; any reply arrives later, not from this call.
                        JobIntentService.enqueueWork(applicationContext, GeocoderJobIntentService.class, 2147474647, geocoderIntent);
                    }
                }
                break;

            case 3:
                // Share the position as plain text.
                LatLon thePosition = null;
                // The placemark's position wins over the geoPlace's; with neither, the case breaks
                // out before building any text.
                if (infocard.placemark != null) {
                    thePosition = infocard.placemark.position;
                } else if (infocard.geoPlace != null) {
                    thePosition = infocard.geoPlace.latLon;
                } else {
                    break;
                }

                Date date = new Date();
                date.setTime(System.currentTimeMillis());
                // The timestamp uses the device's default date-time format and locale.
                String dateStr = DateFormat.getDateTimeInstance().format(date);
                String subject = infocard.getString(R.string.share_body, dateStr);
                // Both the URL line and the when line are filled with the position's toString; the
                // shared text is subject, a blank line, then this body.
                String body = infocard.getString(R.string.share_url, thePosition.toString()) + "\n\n" + infocard.getString(R.string.share_when, thePosition.toString());
                try {
                    // The chooser lets the user pick a sharing app; ActivityNotFoundException is
                    // turned into a failed toast.
                    infocard.startActivity(
                            Intent.createChooser(new Intent()
                                    .setAction(Intent.ACTION_SEND)
                                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                                    .putExtra(Intent.EXTRA_TEXT, subject + "\n\n" + body)
                                    .setType("text/plain"), infocard.getString(R.string.share_title))
                    );
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(v.getContext(), R.string.failed, Toast.LENGTH_LONG).show();
                }
                break;

            case 0:
                try {
                    // geoPlace is read without a null check, so this action needs a card that has
                    // a geoPlace.
                    Uri uri = infocard.geoPlace.url;
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(v.getContext(), R.string.failed, Toast.LENGTH_LONG).show();
                }
                break;

            case 7:
                GeoPlace geoPlace2;
                // When a placemark exists, its own geoPlace is used even if null, and then no
                // dialog opens.
                if (infocard.placemark != null) {
                    geoPlace2 = infocard.placemark.geoPlace;
                } else {
                    geoPlace2 = infocard.geoPlace;
                }
                if (geoPlace2 != null) {
                    FragmentActivity context = infocard.getActivity();
                    // A live MainActivity is required because DialogClickHandler2 with id 3
                    // receives it together with the place.
                    if (!MapUtils.isActivityGone(context) && context instanceof MainActivity) {
                        MaterialAlertDialogBuilder reportBuilder = new MaterialAlertDialogBuilder(context);
                        reportBuilder.setTitle("Select type of map feature to submit as feedback");
                        reportBuilder.setItems(R.array.report_options, new DialogClickHandler2(3, (MainActivity) context, geoPlace2));
                        reportBuilder.setNegativeButton(android.R.string.cancel, null);
                        MapUtils.showDialog(reportBuilder.create());
                    }
                }
                break;

            case 11:
                // Reviews need a poiId; the intent goes through itinerariesLauncher, so its
                // registered callback gets the result.
                if (infocard.geoPlace != null && !TextUtils.isEmpty(infocard.geoPlace.poiId)) {
                    Intent intent = new Intent(v.getContext(), ReviewsActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.ReviewsActivity.extra.geoplace", infocard.geoPlace);
                    infocard.itinerariesLauncher.launch(intent);
                }
                break;

            case 6:
                LatLon position = null;
                if (infocard.placemark != null) {
                    position = infocard.placemark.position;
                } else if (infocard.geoPlace != null) {
                    position = infocard.geoPlace.latLon;
                }
                if (position != null) {
                    // Uses the same placemark-first choice of position as the share case.
                    infocard.showComposeLocation(position);
                }
                break;

            case 9:
                // Behaves the same as action 14: the camera moves to reportLatLon only when it is
                // set.
                if (infocard.reportLatLon != null) {
                    ((MainActivity) infocard.activityListener).moveCameraTo(infocard.reportLatLon);
                }
                break;

            case 4:
                // Delegates to the favorite button, so that button's own click listener does the
                // work.
                infocard.favoriteButton.performClick();
                break;

            case 10:
                if (infocard.geoPlace != null) {
                    // Starts a location lookup for the place's coordinates, tagged with request
                    // code 247 rather than the 260 used for postal codes.
                    GeocoderJobIntentService.startGetFromLocation(
                            v.getContext(),
                            infocard.geoPlace.latLon.lat,
                            infocard.geoPlace.latLon.lon, 247L
                    );
                }
                break;

            case 12:
                if (infocard.placemark != null) {
                    ((MainActivity) infocard.activityListener).moveCameraTo(infocard.placemark.position);
                }
                break;

            case 5:
                if (infocard.geoPlace != null && !TextUtils.isEmpty(infocard.geoPlace.poiId)) {
                    // The survey URL carries the device hash from RouteManager and the place's
                    // poiId as query parameters; a place without a poiId does nothing.
                    Uri streetViewAssistantUri = new Uri.Builder()
                            .scheme("https")
                            .authority("surveys.example")
                            .path("surveys/index.php")
                            .appendQueryParameter("page", "ParkingSpaceSurvey")
                            .appendQueryParameter("serial", RouteManager.getInstance2().getDeviceHash("ttt"))
                            .appendQueryParameter("poi_id", infocard.geoPlace.poiId)
                            .build();
                    Intent intent = new Intent(v.getContext(), WebActivity.class)
                            .putExtra("PARAMS_TITLE", "Help other drivers by answering the survey")
                            .putExtra("PARAMS_URL", streetViewAssistantUri.toString())
                            .putExtra("PARAMS_ENABLE_JAVASCRIPT", true);
                    infocard.startActivity(intent);
                }
                break;

            case 13:
                // MainActivity asks for this place's open-or-closed status 100 ms later.
                if (infocard.geoPlace != null && !TextUtils.isEmpty(infocard.geoPlace.poiId)) {
                    ((MainActivity) infocard.activityListener).weighStationPrompt.schedule(infocard.geoPlace, 100L);
                }
                break;

            case 14:
                if (infocard.reportLatLon != null) {
                    ((MainActivity) infocard.activityListener).moveCameraTo(infocard.reportLatLon);
                }
                break;

            case 8:
                if (infocard.placemark != null) {
                    MaterialAlertDialogBuilder alertBuilderPOI = new MaterialAlertDialogBuilder(v.getContext());

                    GeoPlace geoPlace3 = infocard.placemark.geoPlace;
                    String alertTitle = null;
                    // The title is the place name when the placemark has a geoPlace; otherwise it
                    // is the placemark's coordinates formatted in the default locale.
                    if (geoPlace3 == null) {
                        alertTitle = infocard.placemark.position.toFormattedString(Locale.getDefault());
                    } else {
                        alertTitle = geoPlace3.getName(true);
                    }

                    String messagePOI = infocard.getString(R.string.ttt_add_to_favorites_dialog_message, alertTitle);
                    CharSequence messagePOIWithStyle = MapUtils.applyStyleToText(messagePOI, alertTitle, infocard.boldSpan);

                    alertBuilderPOI.setMessage(messagePOIWithStyle);
                    // OK goes to ClickDispatcher with code 5 and this span, and cancel only closes
                    // the dialog.
                    alertBuilderPOI.setPositiveButton(android.R.string.ok, new ClickDispatcher(this, 5));
                    alertBuilderPOI.setNegativeButton(android.R.string.cancel, null);

                    MapUtils.showDialog(alertBuilderPOI.create());
                }
                break;

            case 1:
                // The camera is centred on the geoPlace only when one is present.
                if (infocard.geoPlace != null) {
                    ((MainActivity) infocard.activityListener).moveCameraTo(infocard.geoPlace.latLon);
                }
                break;

            default:
                try {
                    if (infocard.geoPlace != null) {
                        // Opens the dialer prefilled with the place's phone number; if no dialer
                        // exists, the failed toast is shown.
                        Uri uri = Uri.parse("tel:" + infocard.geoPlace.phone);
                        Intent intent = new Intent(Intent.ACTION_DIAL).setData(uri);
                        infocard.startActivity(intent);
                    }
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(v.getContext(), R.string.failed, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
