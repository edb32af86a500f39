/*
 * Receives local broadcasts for one owner and, through the kind given at construction, routes each
 * intent to one handler that casts the stored owner to the screen, map layer or service it serves.
 * Services answer by broadcasting an action whose extras are keyed by that action plus a suffix,
 * so most handlers test which result extra is present and act on the first match only. Bulky
 * results such as map items in view or reviews are read from static fields of the sending service,
 * most of them under that service's lock. Most handlers return early when their activity is gone
 * or their map is not ready, so a reply arriving after the screen closed is dropped.
 */
package app.receivers;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.billing.PoiMarker;
import app.chatbot.MapUtils;
import app.chatbot.MapOverlayItem;
import app.dialogs.DoubleInputDialog;
import app.location.NamedLatLng;
import app.location.PlaceRoute;
import app.location.Review;
import app.maplayers.FcmLayerMapFragment;
import app.maplayers.GeoPlacesLayerMapFragment;
import app.maplayers.MapShapesLayerMapFragment;
import app.maplayers.PoisLayerMapFragment;
import app.maplayers.TrafficLayerFragment;
import app.maplayers.WeatherLayerFragment;
import app.settings.AboutFragment;
import app.settings.ConfirmDialogListener;
import app.settings.SettingsFragment;
import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;
import app.route.AccountInfo;
import app.route.Placemark;
import app.route.ProductSkusResult;
import app.ui.AccountFragment;
import app.ui.DialogCancelListener2;
import app.ui.DialogClickListener;
import app.ui.DialogConfirmClick;
import app.ui.DialogShowListener2;
import app.ui.TripStatsFragment;
import app.ui.FavoritesFragment;
import app.ui.ItinerariesFragment;
import app.ui.ItineraryFragment;
import app.ui.OdometerSyncClickListener;
import app.ui.ReviewsFragment;
import app.ui.RouteDetailsAdapter;
import app.ui.ViaDialogShowListener;
import app.ui.DismissClickListener;

import com.albetia.route_lib.model.EldStatusInfo;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.RouteDetailsFragment;
import com.albetia.smarttruckroute4.StreetViewActivity;
import com.albetia.smarttruckroute4.ViaActivity;
import com.albetia.smarttruckroute4.ViaFragment;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;
import com.albetia.smarttruckroute4.workers.MapShapesWorker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The local broadcast receiver of one screen or service, chosen by kind. Each kind reads the
 * results its owner asked a service for and hands them on to the owner (kept in fragment, whatever
 * its type).
 */
public final class DelegatingReceiver extends BroadcastReceiver {
    /**
     * Each constant is a service's broadcast action and also the prefix of its extra keys:
     * handlers append a suffix, so the account request code is read under ACCOUNT followed by
     * ".extra_request_code". The separator differs by service and key (".extra_" or ".extra."), so
     * a suffix must match exactly what the service writes.
     */
    private static final String GEOPLACES = "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service";
    private static final String TRIPSTATS = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service";
    private static final String ACCOUNT = "com.albetia.smarttruckroute4.services.broadcast.account_intent_service";
    private static final String POIS = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service";
    private static final String GEOCODER = "com.albetia.smarttruckroute4.services.broadcast.geocoder_intent_service";
    private static final String STREETVIEW = "com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service";
    private static final String WEATHER = "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service";
    private static final String FIREBASE = "com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service";
    private static final String TRAFFIC = "com.albetia.smarttruckroute4.services.broadcast.trafficpoints_intent_service";
    private static final String MAPSHAPES = "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker";
    private static final String VEHICLES = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker";
    /**
     * The speech service's prefix, under which onSpeechEvent reads its event, text, silence and
     * queue-mode extras.
     */
    private static final String TTS = "com.albetia.smarttruckroute4.services.tts";

    /**
     * Holds the owner as Object; each handler casts it to the class its kind serves, so a receiver
     * built with a kind that does not match its owner fails with ClassCastException on its first
     * broadcast.
     */
    public final Object fragment;
    public final int kind;

    /**
     * The kind is fixed for the receiver's life; the same class serves many owners, each
     * registered with its own kind.
     */
    public DelegatingReceiver(Object owner, int kind) {
        this.fragment = owner;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 1:
                onAccountScreenResult((AccountFragment) fragment, intent);
                return;
            case 2:
                onEldResult((EldActivity) fragment, intent);
                return;
            case 3:
                onFavoritesActivityResult((FavoritesActivity) fragment, intent);
                return;
            case 4: {
                // Any change to the favorites reloads the list with the current search.
                FavoritesFragment favorites = (FavoritesFragment) fragment;
                // The list reloads only for the six favorite-changing extras, searching with the
                // first entry of searchPhrase; other replies on the same action leave it alone.
                if (!MapUtils.isActivityGone(favorites.getActivity()) && changesFavorites(intent)) {
                    favorites.loadFavorites(favorites.searchPhrase[0]);
                }
                return;
            }
            case 5:
                onItinerariesResult((ItinerariesFragment) fragment, intent);
                return;
            case 6:
                onItineraryResult((ItineraryFragment) fragment, intent);
                return;
            case 7:
                onNearbyGeocoderResult((NearbyPoisActivity) fragment, intent);
                return;
            case 8:
                onExportResult((TripStatsFragment) fragment, intent);
                return;
            case 9:
                onReviewsResult((ReviewsFragment) fragment, intent);
                return;
            case 10: {
                // A row's Street View image (request 256) or weather is kept on its row, which then
                // asks for it no more; when favorites or the account changed, the rows shown are
                // bound again.
                RouteDetailsFragment details = (RouteDetailsFragment) fragment;
                if (MapUtils.isActivityGone(details.getActivity())) {
                    return;
                }
                // Only the list currently shown receives the result, and nothing happens before
                // its adapter exists.
                RouteDetailsAdapter adapter = details.showingAlternate ? details.alternateAdapter : details.adapter;
                if (adapter == null) {
                    return;
                }
                // The request code defaults to 0, so a reply without one falls through to the
                // weather test or the full rebind.
                if (intent.getLongExtra(STREETVIEW + ".extra.result_request_code", 0L) == 256L) {
                    adapter.setItemImage(details.getActivity(), MapUtils.getParcelableExtraCompat(intent, STREETVIEW + ".extra.result_orig_placemark", Placemark.class),
                            MapUtils.getParcelableExtraCompat(intent, STREETVIEW + ".extra.result_orig_geoplace", GeoPlace.class), StreetViewJobIntentService.readPanorama(intent),
                            StreetViewJobIntentService.loadCachedBitmap(context, intent.getStringExtra(STREETVIEW + ".extra.result_file_id")));
                } else if (intent.hasExtra(WEATHER + ".extra.result_weather_for_placemark")) {
                    adapter.setWeatherResult(details.getActivity(), MapUtils.getParcelableExtraCompat(intent, WEATHER + ".extra.result_orig_placemark", Placemark.class),
                            intent.getBundleExtra(WEATHER + ".extra.result_weather_for_placemark"));
                } else {
                    // Any other broadcast reaching this receiver rebinds every row shown.
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            case 11:
                onStreetViewResult((StreetViewActivity) fragment, intent);
                return;
            case 12:
                onViaResult((ViaFragment) fragment, intent);
                return;
            case 13:
                onFcmResult((FcmLayerMapFragment) fragment, intent);
                return;
            case 14:
                onFavoritesInBounds((GeoPlacesLayerMapFragment) fragment, intent);
                return;
            case 15:
                onMapShapesResult((MapShapesLayerMapFragment) fragment, intent);
                return;
            case 16:
                onPoisInBounds((PoisLayerMapFragment) fragment, intent);
                return;
            case 17:
                onTrafficPoints((TrafficLayerFragment) fragment, intent);
                return;
            case 18:
                onWeatherResult((WeatherLayerFragment) fragment, intent);
                return;
            case 19:
                onAccountResult((AboutFragment) fragment, intent);
                return;
            case 20:
                onSettingsResult((SettingsFragment) fragment, intent);
                return;
            case 21:
                onVehicleSaved((VehicleSettingsFragment) fragment, intent);
                return;
            case 23:
                // The route update service analyses each fix along the route in navigation (event
                // 18), and stops when the app leaves the screen with no network (event 33; 34 says
                // the network is up and route updates go on).
                int locationEvent = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", -1);
                if (locationEvent == 18) {
                    // The owner here is the route update service itself, which enqueues the
                    // analysis of the fix carried in the intent.
                    AnalyzeJobIntentService.enqueueAnalyze((Service) fragment, (Location) MapUtils.getParcelableExtraCompat(intent,
                            "com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_location", Location.class));
                } else if (locationEvent == 33) {
                    ((Service) fragment).stopSelf();
                }
                return;
            default:
                // Every kind not listed above reaches the speech handler, which casts the owner to
                // TextToSpeechService.
                onSpeechEvent((TextToSpeechService) fragment, intent);
        }
    }

    // kind 1: the account screen's answers: its account, the products to offer, and the results of
    // activation, restore and subscription.
    private static void onAccountScreenResult(AccountFragment account, Intent intent) {
        // Every reply needs a living activity, since each branch below shows a toast or dialog or
        // changes its orientation lock.
        FragmentActivity activity = account.getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        // The extras are tested in a fixed order and only the first one present is handled:
        // account, product list, activation, restore, then subscription.
        if (intent.hasExtra(ACCOUNT + ".extra_account_result")) {
            // Only the screen's own request, which carries no request code.
            if (intent.getIntExtra(ACCOUNT + ".extra_request_code", -1) != -1) {
                return;
            }
            AccountInfo info = (AccountInfo) MapUtils.getParcelableExtraCompat(intent, ACCOUNT + ".extra_account_result", AccountInfo.class);
            // The request was sent with the orientation locked.
            MapUtils.setOrientationLock(activity, false);
            // A missing AccountInfo leaves the views as they were, but a waiting dialog may still
            // open below.
            if (info != null) {
                showAccount(account, info);
            }
            // A link's activation or a restore that had to wait is taken up now.
            if (account.activeDialog == null && account.progressDialog == null) {
                // Precedence when several are pending: an activation with both e-mail and order
                // id, then a restore by phone, then a restore by e-mail or order id; at most one
                // dialog opens per reply.
                if (account.activateEmail != null && account.activateOrderId != null) {
                    account.showActivationDialog(account.activateEmail, account.activateOrderId);
                } else if (account.restorePhone != null) {
                    account.showRestoreByPhoneDialog();
                } else if (account.restoreEmail != null || account.restoreOrderId != null) {
                    account.showRestoreDialog();
                }
            }
        } else if (intent.hasExtra(ACCOUNT + ".extra_product_skus_result")) {
            ProductSkusResult skus = (ProductSkusResult) MapUtils.getParcelableExtraCompat(intent,
                    ACCOUNT + ".extra_product_skus_result", ProductSkusResult.class);
            if (skus != null) {
                account.showProductSkus(skus);
            }
        } else if (intent.hasExtra(ACCOUNT + ".extra_activate_result")) {
            MapUtils.setOrientationLock(activity, false);
            // A missing result counts as 1, an ordinary failure shown with its code.
            int result = intent.getIntExtra(ACCOUNT + ".extra_activate_result", 1);
            if (result == 0) {
                Toast.makeText(activity, "Subscription activated.", Toast.LENGTH_LONG).show();
                // On success the account is fetched again, which locks the orientation until the
                // account reply arrives.
                refreshAccount(activity);
                return;
            }
            // Code 4 is reported as an unreachable server; any other non-zero code appears in the
            // message, so 7 gives "(7)".
            showAccountMessage(account, result == 4 ? "The server could not be reached. Try again later."
                    : "The subscription could not be activated (" + result + ").", new DismissClickListener(2), new DialogCancelListener2(account, 1));
        } else if (intent.hasExtra(ACCOUNT + ".extra_restore_result")) {
            MapUtils.setOrientationLock(activity, false);
            int result = intent.getIntExtra(ACCOUNT + ".extra_restore_result", 1);
            if (result == 0) {
                Toast.makeText(activity, "Subscription restored.", Toast.LENGTH_LONG).show();
                refreshAccount(activity);
                return;
            }
            String message;
            // -3 reads as no matching subscription and 4 as an unreachable server; any other code
            // appears in the text.
            switch (result) {
                case -3:
                    message = "No subscription was found for these details.";
                    break;
                case 4:
                    message = "The server could not be reached. Try again later.";
                    break;
                default:
                    message = "The subscription could not be restored (" + result + ").";
            }
            // Try again opens the restore dialog that was used, with what was entered.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.retry, new DialogClickListener(account,
                    intent.getBooleanExtra(ACCOUNT + ".extra_was_from_phone", false), intent));
            builder.setNegativeButton(android.R.string.cancel, new DismissClickListener(3));
            builder.setOnCancelListener(new DialogCancelListener2(account, 2));
            AlertDialog dialog = builder.create();
            MapUtils.showDialog(dialog);
            // Storing the dialog as activeDialog makes the next account reply skip any pending
            // activation or restore while this one is open.
            account.activeDialog = dialog;
        } else if (intent.hasExtra(ACCOUNT + ".extra_subscribe_result")) {
            // The purchase has been checked with the server: the subscribing progress ends.
            if (account.progressDialog != null) {
                // progressDialog is cleared so the pending-work check in the account branch can
                // pass again.
                account.progressDialog.dismiss();
                account.progressDialog = null;
            }
            MapUtils.setOrientationLock(activity, false);
            // A missing result counts as 1 and shows the verification failure.
            int result = intent.getIntExtra(ACCOUNT + ".extra_subscribe_result", 1);
            if (result == 0) {
                Toast.makeText(activity, "Subscription confirmed.", Toast.LENGTH_LONG).show();
                refreshAccount(activity);
                return;
            }
            showAccountMessage(account, "The purchase could not be verified (" + result + ").",
                    new DismissClickListener(4), new DialogCancelListener2(account, 3));
        }
    }

    /**
     * Locks the orientation before asking for the account; the account branch unlocks it when the
     * reply comes, so the two steps stay paired.
     */
    private static void refreshAccount(FragmentActivity activity) {
        MapUtils.setOrientationLock(activity, true);
        AccountJobIntentService.enqueueGetAccountFromFragment(activity);
    }

    /**
     * requireActivity is reached only after the caller has checked the activity is alive; the
     * dialog is stored as activeDialog so pending dialogs wait behind it.
     */
    private static void showAccountMessage(AccountFragment account, String message, DismissClickListener ok,
            DialogCancelListener2 cancel) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(account.requireActivity());
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, ok);
        builder.setOnCancelListener(cancel);
        AlertDialog dialog = builder.create();
        MapUtils.showDialog(dialog);
        account.activeDialog = dialog;
    }

    // The account as the server holds it: its status, e-mail, order and device code.
    private static void showAccount(AccountFragment account, AccountInfo info) {
        String status;
        // Status 1 is subscribed, 0 not subscribed, anything else an error with the server's
        // message; status 1 with expiration E reads "Subscribed until E", and a cached result adds
        // " (saved earlier)".
        if (info.status == 1) {
            status = TextUtils.isEmpty(info.expiration) ? "Subscribed" : "Subscribed until " + info.expiration;
        } else if (info.status == 0) {
            status = "Not subscribed";
        } else {
            status = "The account could not be read: " + info.errorMsg;
        }
        if (info.isCached) {
            status += " (saved earlier)";
        }
        account.statusView.setText(status);
        // The product and plan views are reused as label and value pairs, e-mail then order, with
        // "None" for an empty value.
        account.productNameView.setText("E-mail");
        account.planNameView.setText(TextUtils.isEmpty(info.email) ? "None" : info.email);
        account.productPriceView.setText("Order");
        account.planPriceView.setText(TextUtils.isEmpty(info.orderId) ? "None" : info.orderId);
        // The phone is appended only when the account has one.
        account.planDetailView.setText("Device code " + account.deviceId
                + (TextUtils.isEmpty(info.phone) ? "" : ", phone " + info.phone));
    }

    // kind 2: the ELD records of the queried range are drawn; after a delete the range is empty.
    private static void onEldResult(EldActivity activity, Intent intent) {
        // The count extra marks an ELD query reply; other trip statistics broadcasts on the same
        // action are ignored.
        String countKey = TRIPSTATS + ".extra_result_eld_count";
        if (MapUtils.isActivityGone(activity) || !intent.hasExtra(countKey)) {
            return;
        }
        int count = intent.getIntExtra(countKey, 0);
        ArrayList<EldStatusInfo> list = null;
        // With a count of 0, or a list that cannot be read, an empty list is drawn, which clears
        // the timeline after a delete.
        if (count > 0) {
            list = MapUtils.getParcelableArrayListExtraCompat(intent, TRIPSTATS + ".extra_result_eld_results", EldStatusInfo.class);
        }
        // The range drawn is the one the reply states, falling back to the activity's own
        // hourStart and hourEnd when it carries none.
        activity.writeTimelineHtml(list != null ? list : new ArrayList<>(),
                intent.getLongExtra(TRIPSTATS + ".extra_result_timestamp_from", activity.hourStart),
                intent.getLongExtra(TRIPSTATS + ".extra_result_timestamp_to", activity.hourEnd));
    }

    /**
     * True when the reply carries any of six favorite-related extras; kinds 4 and 14 use it to
     * decide whether their favorites must be loaded again.
     */
    private static boolean changesFavorites(Intent intent) {
        return intent.hasExtra(GEOPLACES + ".extra.result_favorite")
                || intent.hasExtra(GEOPLACES + ".extra.result_favorites_deleted")
                || intent.hasExtra(GEOPLACES + ".extra.result_favorites_folder")
                || intent.hasExtra(GEOPLACES + ".extra.result_geoplace_id")
                || intent.hasExtra(GEOPLACES + ".extra.result_import_csv")
                || intent.hasExtra(GEOPLACES + ".extra.result_from_google_api");
    }

    /**
     * A Drive sync reply: a pending consent is launched, otherwise the error message, if any, is
     * shown. Returns whether the reply was a sync reply.
     */
    private static boolean handleSyncReply(Context context, Intent intent, String service, androidx.activity.result.ActivityResultLauncher launcher) {
        // A reply without the sync flag is not a sync reply and is left to the caller's other
        // branches.
        if (!intent.getBooleanExtra(service + ".extra.result_from_google_api", false)) {
            return false;
        }
        PendingIntent pendingIntent = (PendingIntent) MapUtils.getParcelableExtraCompat(intent,
                service + ".extra.result_pending_intent", PendingIntent.class);
        // A consent request takes precedence: when a PendingIntent is present, the error extras
        // are not looked at.
        if (pendingIntent != null) {
            launcher.launch(new IntentSenderRequest.Builder(pendingIntent).build());
        } else if (intent.getIntExtra(service + ".extra.result_error_code", 0) > 0) {
            String message = intent.getStringExtra(service + ".extra.result_error_message");
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    // kind 3: CSV import and export, and favorites sync.
    private static void onFavoritesActivityResult(FavoritesActivity activity, Intent intent) {
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        // The outcomes are checked in order: import, export, and only then a sync reply.
        if (intent.hasExtra(GEOPLACES + ".extra.result_import_csv")) {
            String error = intent.getStringExtra(GEOPLACES + ".extra.result_import_csv_error_msg");
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            if (TextUtils.isEmpty(error)) {
                // For example 5 imported, 2 merged and 10 total rows gives "Imported 5 and merged
                // 2 of 10 rows."; an error text replaces the counts.
                builder.setMessage("Imported " + intent.getIntExtra(GEOPLACES + ".extra.result_import_csv", 0)
                        + " and merged " + intent.getIntExtra(GEOPLACES + ".extra.result_import_csv_merged", 0)
                        + " of " + intent.getIntExtra(GEOPLACES + ".extra.result_import_csv_total_rows", 0) + " rows.");
            } else {
                builder.setMessage(error);
            }
            // A null listener only dismisses the dialog.
            builder.setPositiveButton(android.R.string.ok, null);
            MapUtils.showDialog(builder.create());
        } else if (intent.hasExtra(GEOPLACES + ".extra.result_export_csv_filename")) {
            String filename = intent.getStringExtra(GEOPLACES + ".extra.result_export_csv_filename");
            // An empty or missing file name means the export failed.
            Toast.makeText(activity, TextUtils.isEmpty(filename) ? "The favorites could not be exported." : "Favorites exported to " + filename,
                    Toast.LENGTH_LONG).show();
        } else if (handleSyncReply(activity, intent, GEOPLACES, activity.permissionLauncher)) {
            // The progress item stops and reflects whether favorites sync is on.
            FavoritesActivity.updateProgressItem(false, SettingsPrefs.isUseSyncFavorites(activity), activity.progressItem);
        }
    }

    // kind 5: itineraries sync, and changes to the list.
    private static void onItinerariesResult(ItinerariesFragment itineraries, Intent intent) {
        FragmentActivity activity = itineraries.getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        // A sync reply ends the menu's loading state and, through the result_from_google_api test
        // below, also reloads the list, so one intent can take both steps.
        if (handleSyncReply(activity, intent, GEOPLACES, itineraries.resultLauncher)) {
            ItinerariesFragment.setMenuLoading(false, SettingsPrefs.isUseSyncItineraries(activity), itineraries.menuItem);
        }
        if (intent.hasExtra(GEOPLACES + ".extra.result_itinerary_code") || intent.hasExtra(GEOPLACES + ".extra.result_from_google_api")) {
            // The list is loaded again with the first entry of searchArgs as the search.
            itineraries.loadItineraries(activity, itineraries.searchArgs[0]);
        }
    }

    // kind 6: the saved itinerary and the optimized stop order.
    private static void onItineraryResult(ItineraryFragment itinerary, Intent intent) {
        FragmentActivity activity = itinerary.getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        if (intent.hasExtra(GEOPLACES + ".extra.result_itinerary_code")) {
            String label = intent.getStringExtra(GEOPLACES + ".extra.result_itinerary_label");
            // A missing code counts as 500 and ends in the failure toast.
            switch (intent.getIntExtra(GEOPLACES + ".extra.result_itinerary_code", 500)) {
                case 200: {
                    // The label is stored and shown as the reply carried it, null included.
                    itinerary.label = label;
                    itinerary.showTitle(label);
                    // The saved list is the original that hasChanges compares with from now on.
                    itinerary.requireArguments().putParcelableArrayList("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list_orig",
                            itinerary.buildItineraryIntent().getParcelableArrayListExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list"));
                    // nothing is left to save: the menu is prepared again
                    activity.invalidateOptionsMenu();
                    Toast.makeText(activity, "Itinerary saved.", Toast.LENGTH_SHORT).show();
                    break;
                }
                case 409: {
                    // The name is taken: the name dialog comes back, and saving from it
                    // overwrites.
                    if (itinerary.labelDialog != null) {
                        // An open name dialog is cancelled first, so only one is on screen once
                        // the new one takes its place in labelDialog.
                        itinerary.labelDialog.cancel();
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle(2131952335);
                    builder.setMessage("An itinerary named \"" + label + "\" already exists. Save to replace it.");
                    builder.setPositiveButton(2131951831, null);
                    builder.setNegativeButton(android.R.string.cancel, new DialogConfirmClick(itinerary, activity, 0));
                    itinerary.labelDialog = new DoubleInputDialog(builder.create());
                    itinerary.labelDialog.setOnShowListener(new DialogShowListener2(itinerary, activity, 0));
                    itinerary.labelDialog.firstInput.setHint(2131952337);
                    itinerary.labelDialog.firstInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Clearing and then appending leaves the cursor after the name, ready for
                    // editing.
                    itinerary.labelDialog.firstInput.setText(null);
                    if (label != null) {
                        itinerary.labelDialog.firstInput.append(label);
                    }
                    itinerary.labelDialog.secondInput.setVisibility(View.GONE);
                    // A touch outside does not close the dialog; only its buttons do.
                    itinerary.labelDialog.disableCancelOnTouchOutside();
                    itinerary.labelDialog.show();
                    break;
                }
                default:
                    Toast.makeText(activity, "The itinerary could not be saved.", Toast.LENGTH_LONG).show();
            }
        } else if (intent.hasExtra(GEOPLACES + ".extra.result_geoplaces") && itinerary.optimizing) {
            itinerary.optimizing = false;
            ArrayList<GeoPlace> places = MapUtils.getParcelableArrayListExtraCompat(intent,
                    GEOPLACES + ".extra.result_geoplaces", GeoPlace.class);
            if (places == null || places.isEmpty()) {
                Toast.makeText(activity, "The stops could not be optimized.", Toast.LENGTH_LONG).show();
            } else {
                // The adapter's own list is refilled in place rather than replaced, then redrawn
                // in full.
                itinerary.adapter.places.clear();
                itinerary.adapter.places.addAll(places);
                itinerary.adapter.notifyDataSetChanged();
            }
        }
    }

    // kind 7: the name of the place the nearby search runs around.
    private static void onNearbyGeocoderResult(NearbyPoisActivity activity, Intent intent) {
        // The request code must equal the current searchMode, so a reply for an earlier or
        // different search is dropped.
        if (MapUtils.isActivityGone(activity)
                || intent.getLongExtra(GEOCODER + ".extra_request_code", 0L) != activity.searchMode) {
            return;
        }
        // The progress bar stops and both buttons are enabled again before the result is looked
        // at, whatever it holds.
        activity.progressBar.setVisibility(View.GONE);
        activity.placeSearchButton.setEnabled(true);
        activity.distanceButton.setEnabled(true);
        GeoPlace[] places = (GeoPlace[]) MapUtils.getGeoPlacesExtra(intent, GEOCODER + ".extra_results");
        // A place-name search (211) lists around the place found.
        if (activity.searchMode == 211L && places != null && places.length > 0 && places[0] != null
                && places[0].latLon.valid) {
            // The first result's coordinates become the search center; a result with an invalid
            // position leads to the not-found toast instead.
            activity.searchLocation = MapUtils.toLatLng(places[0].latLon);
            if (activity.poiFragment != null) {
                activity.poiFragment.onPlaceSelected(activity.poiCategory, activity.chainId, activity.searchLocation,
                        NearbyPoisActivity.toMeters(activity.distance, activity.metric));
            }
        } else if (activity.searchMode == 211L) {
            Toast.makeText(activity, R.string.msg_place_not_found_try_again, Toast.LENGTH_SHORT).show();
        }
        // The button label is the first result's name, or else the search center's coordinates;
        // with neither, the label stays as it was.
        String name = places != null && places.length > 0 && places[0] != null ? places[0].getName(true) : null;
        if (TextUtils.isEmpty(name) && activity.searchLocation != null) {
            name = new LatLon(activity.searchLocation.latitude, activity.searchLocation.longitude).toString();
        }
        if (name != null) {
            activity.placeSearchButton.setText(MapUtils.applyStyleToText(name, name, activity.italicSpan, activity.sizeSpan));
        }
    }

    // kind 8: odometer sync and distance updates.
    private static void onExportResult(TripStatsFragment export, Intent intent) {
        FragmentActivity activity = export.getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        // The registration that the screen's odometer dialog sent (DialogClickListener2 kinds 2
        // and 3, request 101); a refused one is asked for again.
        if (intent.hasExtra(ACCOUNT + ".extra_set_registration_result") && intent.getIntExtra(ACCOUNT + ".extra_request_code", -1) == 101) {
            if (intent.getBooleanExtra(ACCOUNT + ".extra_set_registration_result", false)) {
                SettingsPrefs.setUserRegistered(activity, 1);
                Toast.makeText(activity, "Registration complete.", Toast.LENGTH_SHORT).show();
            } else {
                // Kind 11 of OdometerSyncClickListener is the retry; the dialog has no cancel
                // listener.
                showInvalidCode(activity, new OdometerSyncClickListener(export, 11), null);
            }
            return;
        }
        // A new distance sum redraws the odometer list; there is no return here, so the same reply
        // is still checked as a sync reply.
        if (intent.hasExtra(TRIPSTATS + ".extra_result_dist_sum") && export.recyclerView != null
                && export.recyclerView.getAdapter() != null) {
            export.recyclerView.getAdapter().notifyDataSetChanged();
        }
        // Replies that are not sync replies end here.
        if (!handleSyncReply(activity, intent, TRIPSTATS, export.resultLauncher)) {
            return;
        }
        if (intent.getBooleanExtra(TRIPSTATS + ".extra.result_existing_data", false)) {
            // A backup already exists: it is combined with, restores or is replaced by the data on
            // the device.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle("Odometer backup found");
            builder.setMessage("Combine the backup with the odometer data on this device, restore the backup, or upload the data on this device?");
            builder.setPositiveButton("COMBINE", new OdometerSyncClickListener(export, 8));
            builder.setNeutralButton("RESTORE", new OdometerSyncClickListener(export, 7));
            builder.setNegativeButton("UPLOAD", new OdometerSyncClickListener(export, 6));
            // The dialog cannot be cancelled, so one of the three choices must be made, and the
            // sync menu item stays in its loading state while it is open.
            MapUtils.showNonCancelableDialog(builder);
            return;
        }
        // The menu item leaves its loading state and shows whether odometer sync is on.
        TripStatsFragment.updateSyncMenuItem(false, SettingsPrefs.isUseSyncOdometer(activity), export.syncMenuItem);
    }

    // kind 9: the reviews of the place, and the outcome of posting one.
    private static void onReviewsResult(ReviewsFragment reviews, Intent intent) {
        FragmentActivity activity = reviews.getActivity();
        String statusKey = POIS + ".extra.result_review_status";
        // Only replies carrying a review status are for this screen.
        if (MapUtils.isActivityGone(activity) || !intent.hasExtra(statusKey)) {
            return;
        }
        int status = intent.getIntExtra(statusKey, 500);
        // A status without a place id answers an upload or delete; only 200 thanks the user.
        if (!intent.hasExtra(POIS + ".extra.result_review_poiid")) {
            // the reply to an upload or a delete
            Toast.makeText(activity, status == 200 ? "Thank you, your review was sent." : "Your review could not be sent.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A failed list reply keeps the reviews already shown.
        if (status != 200) {
            return;
        }
        String rating = intent.getStringExtra(POIS + ".extra.result_review_avg_rating");
        int count = intent.getIntExtra(POIS + ".extra.result_review_count", 0);
        // The average rating arrives as text; a missing or unparsable one shows 0 stars.
        try {
            reviews.summaryRating.setRating(rating != null ? Float.parseFloat(rating) : 0f);
        } catch (NumberFormatException e) {
            reviews.summaryRating.setRating(0f);
        }
        // Only a count of exactly 1 uses the singular: 0 gives "0 reviews", 3 gives "3 reviews".
        reviews.summaryLabel.setText(count == 1 ? "1 review" : count + " reviews");
        // The list and the owner index are reset before the new reviews are added, so a reply
        // without a cached list empties the screen.
        reviews.reviews.clear();
        reviews.editIndex = null;
        String hashKey = POIS + ".extra.result_review_hashkey";
        if (intent.hasExtra(hashKey)) {
            ArrayList list;
            // The reviews are not in the intent: they wait in the service's static cache under the
            // hash key and are removed under the service's lock, so each list is taken once.
            synchronized (PoiJobIntentService.listLock) {
                list = (ArrayList) PoiJobIntentService.reviewCache.remove(intent.getLongExtra(hashKey, 0L));
            }
            if (list != null) {
                reviews.reviews.addAll(list);
                // The first review the user owns sets editIndex, which turns the button into "Edit
                // your review".
                for (int i = 0; i < list.size(); i++) {
                    if (((Review) list.get(i)).isOwner) {
                        reviews.editIndex = i;
                        break;
                    }
                }
            }
        }
        reviews.reviewsAdapter.notifyDataSetChanged();
        reviews.writeReviewButton.setText(reviews.editIndex == null ? "Write a review" : "Edit your review");
    }

    // kind 11: the panorama found for the maneuver's view point.
    private static void onStreetViewResult(StreetViewActivity activity, Intent intent) {
        // Only request code 274 with a ready panorama is handled; the default 0 never matches.
        if (MapUtils.isActivityGone(activity) || activity.panorama == null
                || intent.getLongExtra(STREETVIEW + ".extra.result_request_code", 0L) != 274L) {
            return;
        }
        NamedLatLng found = StreetViewJobIntentService.readPanorama(intent);
        // With no panorama found, the current one stays and the user is told.
        if (found == null) {
            Toast.makeText(activity, "No street view imagery here.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The bearing is turned to on the first panorama change, as for a place passed in.
        activity.placeInfo = found;
        activity.applyBearing = true;
        if (found.location != null) {
            // A result with a position is opened there; otherwise the panorama is set from the
            // name string the result carries.
            activity.panorama.setPosition(found.location);
        } else {
            activity.panorama.setPosition(found.name);
        }
    }

    // kind 12: the saved itinerary of the via list, and the optimized stop order.
    private static void onViaResult(ViaFragment via, Intent intent) {
        FragmentActivity activity = via.getActivity();
        String codeKey = GEOPLACES + ".extra.result_itinerary_code";
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        // A reply without an itinerary code is taken as an optimized order, and only while dirty
        // is set.
        if (!intent.hasExtra(codeKey)) {
            if (via.dirty && intent.hasExtra(GEOPLACES + ".extra.result_geoplaces")) {
                // dirty is cleared before the list is read, so the order is applied once; a
                // successful save clears it too.
                via.dirty = false;
                ArrayList<GeoPlace> places = MapUtils.getParcelableArrayListExtraCompat(intent,
                        GEOPLACES + ".extra.result_geoplaces", GeoPlace.class);
                if (places == null || places.isEmpty()) {
                    Toast.makeText(activity, "The stops could not be optimized.", Toast.LENGTH_LONG).show();
                } else {
                    via.adapter.setItems(places);
                }
                ((ViaActivity) activity).optimizeButton.setEnabled(true);
                ((ViaActivity) activity).optimizeButton.setText(R.string.button_optimize_via);
            }
            return;
        }
        String label = intent.getStringExtra(GEOPLACES + ".extra.result_itinerary_label");
        switch (intent.getIntExtra(codeKey, 500)) {
            case 200:
                // A successful save records the name and clears dirty, since the stops shown now
                // match what was saved.
                via.itineraryLabel = label;
                via.dirty = false;
                via.setItineraryTitle(label);
                Toast.makeText(activity, "Itinerary saved.", Toast.LENGTH_SHORT).show();
                return;
            case 409: {
                // The name is taken: the name dialog comes back, and saving from it overwrites.
                if (via.pendingTask != null) {
                    // An open name dialog in pendingTask is cancelled before the new one is stored
                    // there.
                    via.pendingTask.cancel();
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle(2131952335);
                builder.setMessage("An itinerary named \"" + label + "\" already exists. Save to replace it.");
                builder.setPositiveButton(R.string.button_text_set_route, null);
                builder.setNegativeButton(android.R.string.cancel, null);
                via.pendingTask = new DoubleInputDialog(builder.create());
                via.pendingTask.setOnShowListener(new ViaDialogShowListener(via, 0));
                via.pendingTask.firstInput.setHint(2131952337);
                via.pendingTask.firstInput.setInputType(InputType.TYPE_CLASS_TEXT);
                via.pendingTask.firstInput.setText(null);
                if (label != null) {
                    via.pendingTask.firstInput.append(label);
                }
                via.pendingTask.secondInput.setVisibility(View.GONE);
                via.pendingTask.show();
                return;
            }
            default:
                Toast.makeText(activity, "The itinerary could not be saved.", Toast.LENGTH_LONG).show();
        }
    }

    // kind 13: the message the user asked to read.
    private static void onFcmResult(FcmLayerMapFragment layer, Intent intent) {
        FragmentActivity activity = layer.getActivity();
        String idKey = FIREBASE + ".extra.result_id";
        if (MapUtils.isActivityGone(activity) || !intent.hasExtra(idKey)) {
            return;
        }
        // An id of -1 means there is no unread message; a reply with no id at all was already
        // dropped above.
        if (intent.getLongExtra(idKey, -1L) == -1L) {
            Toast.makeText(activity, "No new messages.", Toast.LENGTH_SHORT).show();
            return;
        }
        String data = intent.getStringExtra(FIREBASE + ".extra.result_data");
        String message = data;
        if (data != null) {
            try {
                // The text shown is the tt_message field of the JSON data; data that is not JSON
                // or lacks that field is shown raw, and null data gives an empty message.
                message = new JSONObject(data).getString("tt_message");
            } catch (JSONException e) {
                // the raw data is shown
            }
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        String from = intent.getStringExtra(FIREBASE + ".extra.result_from");
        // The sender becomes the title only when present.
        if (!TextUtils.isEmpty(from)) {
            builder.setTitle(from);
        }
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        MapUtils.showDialog(builder.create());
    }

    // kind 14: the favorites inside the visible map.
    private static void onFavoritesInBounds(GeoPlacesLayerMapFragment layer, Intent intent) {
        Context context = layer.getContext();
        // Nothing is drawn until the layer is attached and its map exists.
        if (context == null || layer.map2 == null) {
            return;
        }
        // Replies without the in-bounds count are other favorite changes; those with a changing
        // extra ask for the visible favorites again, whose answer comes back as another broadcast.
        if (!intent.hasExtra(GEOPLACES + ".extra.result_favorites_in_bounds_count")) {
            // another change to the favorites: the visible ones are asked for again
            if (changesFavorites(intent)) {
                layer.queryInBounds();
            }
            return;
        }
        ArrayList<PlaceRoute> places;
        // The service's static result list is copied under its lock, so the loop below works on a
        // snapshot while the service may replace the list.
        synchronized (GeoPlacesJobIntentService.lock) {
            places = GeoPlacesJobIntentService.favoritesInBounds != null
                    ? new ArrayList<>(GeoPlacesJobIntentService.favoritesInBounds) : new ArrayList<>();
        }
        // Old markers are cleared before the showPois test, so a layer turned off loses its
        // markers at the next reply.
        layer.cache.clearAll();
        if (!layer.showPois) {
            return;
        }
        // The icon size follows the camera zoom, or is 32 before any camera position is known.
        int size = layer.cameraPosition != null ? layer.getPoiIconSize(layer.cameraPosition.zoom) : 32;
        HashMap items = (HashMap) layer.cache.second;
        for (PlaceRoute place : places) {
            LatLon latLon = place.place.latLon;
            // Anchored at the bottom middle so the pin's tip sits on the place; the icon takes the
            // favorite's color when the place has data.
            Marker marker = layer.map2.addMarker(new MarkerOptions()
                    .position(new LatLng(latLon.lat, latLon.lon))
                    .icon(MapUtils.getMarkerIcon(context, R.drawable.ic_marker_favorite, size, size, place.data != null ? place.data.color : null))
                    .anchor(0.5f, 1.0f));
            // Items are keyed by marker id so a tapped marker can be matched back to its place.
            items.put(marker.getId(), new MapOverlayItem(marker, R.drawable.ic_marker_favorite, null, place.place));
        }
    }

    // kind 15: the avoid circles and the restrictions inside the visible map.
    private static void onMapShapesResult(MapShapesLayerMapFragment layer, Intent intent) {
        FragmentActivity activity = layer.getActivity();
        if (MapUtils.isActivityGone(activity) || layer.map5 == null) {
            return;
        }
        // A cleared reply removes every shape and asks again for the shapes in view.
        if (intent.hasExtra(MAPSHAPES + ".extra.result_cleared")) {
            layer.clearShapes();
            layer.refreshShapes();
            return;
        }
        // Only replies with a result count carry shapes.
        if (!intent.hasExtra(MAPSHAPES + ".extra.result_count")) {
            return;
        }
        ArrayList markers;
        // A snapshot of the worker's static results is taken under its lock.
        synchronized (MapShapesWorker.resultsLock) {
            markers = MapShapesWorker.cachedBoundsResults != null
                    ? new ArrayList(MapShapesWorker.cachedBoundsResults) : new ArrayList();
        }
        layer.shapes.clearAll();
        // Stroke widths scale with screen density: 2 dp for circles and 3 dp for lines.
        float density = MapUtils.getDensity(activity);
        HashMap items = (HashMap) layer.shapes.second;
        for (Object object : markers) {
            PoiMarker marker = (PoiMarker) object;
            // Kind 20000001 with a weight draws a circle whose radius is that weight in meters;
            // kind 20000002 with a restriction draws its polylines; any other marker is skipped.
            if (marker.kind == 20000001 && marker.weight != null) {
                Circle circle = layer.map5.addCircle(new CircleOptions()
                        .center(marker.position)
                        .radius(marker.weight)
                        .strokeColor(ContextCompat.getColor(activity, R.color.red))
                        .strokeWidth(2f * density)
                        .zIndex(6));
                items.put(circle.getId(), new MapOverlayItem(circle, marker));
            } else if (marker.kind == 20000002 && marker.restriction != null) {
                // A restriction can hold several polylines; each is added on its own and mapped to
                // the same marker, so a tap on any of them finds it.
                for (List<LatLon> points : marker.restriction.getPolylines()) {
                    PolylineOptions options = new PolylineOptions()
                            .width(3f * density)
                            .color(ContextCompat.getColor(activity, R.color.grid))
                            .zIndex(6)
                            .clickable(true);
                    for (LatLon point : points) {
                        options.add(new LatLng(point.lat, point.lon));
                    }
                    Polyline polyline = layer.map5.addPolyline(options);
                    items.put(polyline.getId(), new MapOverlayItem(polyline, marker));
                }
            }
        }
    }

    // kind 16: the points of interest inside the visible map.
    private static void onPoisInBounds(PoisLayerMapFragment layer, Intent intent) {
        Context context = layer.getContext();
        if (context == null || layer.map3 == null) {
            return;
        }
        // A change of shown categories or stored points clears the markers and schedules a new
        // query instead of drawing.
        if (intent.hasExtra(POIS + ".extra.result_category_update") || intent.hasExtra(POIS + ".extra.result_category_hide")
                || intent.hasExtra(POIS + ".extra.result_poi_remove")) {
            // the shown categories or the stored points changed
            layer.cache2.clearAll();
            layer.schedulePoll();
            return;
        }
        if (!intent.hasExtra(POIS + ".extra.result_count")) {
            return;
        }
        // The points come from the service's getPois, not from the intent.
        List pois = PoiJobIntentService.getPois();
        layer.cache2.clearAll();
        int size = layer.cameraPosition != null ? layer.getPoiIconSize(layer.cameraPosition.zoom) : 32;
        HashMap items = (HashMap) layer.cache2.second;
        for (Object object : pois) {
            PoiMarker poi = (PoiMarker) object;
            // The icon depends on the point's sortOrder and kind; markers are centered on the
            // point.
            int iconResId = MapUtils.getSignIconResId(poi.sortOrder, poi.kind, false);
            Marker marker = layer.map3.addMarker(new MarkerOptions()
                    .position(poi.position)
                    .icon(MapUtils.getMarkerIcon(context, iconResId, size, size, null))
                    .anchor(0.5f, 0.5f));
            items.put(marker.getId(), new MapOverlayItem(marker, iconResId, poi));
        }
    }

    // kind 17: the road closures inside the visible map.
    private static void onTrafficPoints(TrafficLayerFragment layer, Intent intent) {
        Context context = layer.getContext();
        // All three must hold; a reply without a count is not a closures result.
        if (context == null || layer.googleMap == null || !intent.hasExtra(TRAFFIC + ".extra.result_count")) {
            return;
        }
        ArrayList<PoiMarker> points;
        synchronized (TrafficPointJobIntentService.resultsLock) {
            points = TrafficPointJobIntentService.cachedPoints != null
                    ? new ArrayList<>(TrafficPointJobIntentService.cachedPoints) : new ArrayList<>();
        }
        // Cleared before the roadClosuresEnabled test, so disabling closures removes the old
        // markers at the next reply.
        layer.markerCache.clearAll();
        if (!layer.roadClosuresEnabled) {
            return;
        }
        int size = layer.cameraPosition != null ? layer.getPoiIconSize(layer.cameraPosition.zoom) : 32;
        HashMap items = (HashMap) layer.markerCache.second;
        for (PoiMarker point : points) {
            Marker marker = layer.googleMap.addMarker(new MarkerOptions()
                    .position(point.position)
                    .icon(MapUtils.getMarkerIcon(context, R.drawable.ic_road_closed, size, size, null))
                    .anchor(0.5f, 0.5f));
            items.put(marker.getId(), new MapOverlayItem(marker, R.drawable.ic_road_closed, point));
        }
    }

    // kind 18: radar and snowfall images, and the weather along the route.
    private static void onWeatherResult(WeatherLayerFragment layer, Intent intent) {
        FragmentActivity activity = layer.getActivity();
        GoogleMap map = layer.googleMap;
        if (MapUtils.isActivityGone(activity) || map == null) {
            return;
        }
        // A clear request removes the markers kept in markerCache; the radar and snowfall overlays
        // stay.
        if (intent.getBooleanExtra(WEATHER + ".extra.result_clear_weather_for_route_and_map", false)) {
            layer.markerCache.clearAll();
            return;
        }
        Bundle radar = intent.getBundleExtra(WEATHER + ".extra.result_radar");
        if (radar != null) {
            // The new overlay is added before the old one is removed, so one image replaces the
            // other; a missing image leaves radarOverlay null.
            GroundOverlay overlay = addWeatherImage(map, radar);
            if (layer.radarOverlay != null) {
                layer.radarOverlay.remove();
            }
            layer.radarOverlay = overlay;
            // A missing image while radar should be visible switches the overlay off through
            // MainActivity; other host activities get no notice.
            if (overlay == null && layer.radarVisible && activity instanceof com.albetia.smarttruckroute4.MainActivity) {
                // No radar image could be had: the overlay goes off and the user is told.
                ((com.albetia.smarttruckroute4.MainActivity) activity).disableMapOverlay(1);
            }
            if (overlay != null) {
                // A new overlay is hidden while radar is off, ready for when it is turned on.
                overlay.setVisible(layer.radarVisible);
            }
            // The layer is told the camera changed, as after the snowfall image.
            layer.notifyCameraChanged();
            return;
        }
        Bundle snowfall = intent.getBundleExtra(WEATHER + ".extra.result_snowfall");
        if (snowfall != null) {
            GroundOverlay overlay = addWeatherImage(map, snowfall);
            if (layer.snowfallOverlay != null) {
                layer.snowfallOverlay.remove();
            }
            layer.snowfallOverlay = overlay;
            if (overlay == null && layer.snowfallVisible && activity instanceof com.albetia.smarttruckroute4.MainActivity) {
                ((com.albetia.smarttruckroute4.MainActivity) activity).disableMapOverlay(2);
            }
            if (overlay != null) {
                overlay.setVisible(layer.snowfallVisible);
            }
            layer.notifyCameraChanged();
            return;
        }
        Bundle weather = intent.getBundleExtra(WEATHER + ".extra.result_weather_along_route");
        if (weather != null) {
            // A point is marked when its wind or gusts reach the high-winds settings.
            double wind = weather.getDouble(WEATHER + ".extra.result_wind_spd", 0d);
            double gust = weather.getDouble(WEATHER + ".extra.result_wind_gust", 0d);
            // A point is skipped only when both values are below their thresholds: with thresholds
            // of 25 and 40 mph, wind 20 and gusts 30 is skipped, while wind 30 or gusts 45 is
            // marked.
            if (wind < SettingsPrefs.getHighWindsMinSpeedMph(activity) && gust < SettingsPrefs.getWindGustsMinSpeedMph(activity)) {
                return;
            }
            // Weather icons are 16 pixels bigger than POI icons at the last zoom, or 48 when no
            // zoom is known.
            int size = (layer.lastZoom != null ? layer.getPoiIconSize(layer.lastZoom) : 32) + 16;
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(weather.getDouble(WEATHER + ".extra.result_latitude"),
                            weather.getDouble(WEATHER + ".extra.result_longitude")))
                    .icon(MapUtils.getMarkerIcon(activity, R.drawable.ic_weatherpoi, size, size, null)));
            // A GeoPlace holding only the marker's position is stored with it, so a tap resolves
            // like other items.
            GeoPlace.Builder builder = new GeoPlace.Builder(0);
            builder.setLatLon(marker.getPosition().latitude, marker.getPosition().longitude);
            ((HashMap) layer.markerCache.second).put(marker.getId(),
                    new MapOverlayItem(marker, R.drawable.ic_weatherpoi, null, builder.build()));
        }
    }

    /**
     * Decodes the image file the service wrote and fits it to the result's south, west, north and
     * east bounds; a missing path or undecodable file gives null and adds nothing.
     */
    private static GroundOverlay addWeatherImage(GoogleMap map, Bundle result) {
        String path = result.getString(WEATHER + ".extra.result_bitmap");
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            return null;
        }
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(result.getDouble(WEATHER + ".extra.result_south"), result.getDouble(WEATHER + ".extra.result_west")),
                new LatLng(result.getDouble(WEATHER + ".extra.result_north"), result.getDouble(WEATHER + ".extra.result_east")));
        return map.addGroundOverlay(new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                .positionFromBounds(bounds));
    }

    // kind 19: registration asked for from the About screen.
    private void onAccountResult(AboutFragment about, Intent intent) {
        // Not static because the refused-registration dialog hands this receiver to its listeners;
        // only replies to request 100 are handled.
        FragmentActivity activity = about.getActivity();
        String codeKey = ACCOUNT + ".extra_request_code";
        if (MapUtils.isActivityGone(activity) || intent.getIntExtra(codeKey, -1) != 100) {
            return;
        }
        if (intent.hasExtra(ACCOUNT + ".extra_is_registration_required_result")) {
            if (intent.getIntExtra(ACCOUNT + ".extra_is_registration_required_result", 0) != 0) {
                // registered records that the input dialog was opened, so a repeated reply opens
                // no second one.
                if (!about.registered) {
                    about.registered = AboutFragment.showInputDialog(about);
                }
            } else {
                Toast.makeText(activity, "This device is already registered.", Toast.LENGTH_SHORT).show();
            }
        } else if (intent.hasExtra(ACCOUNT + ".extra_set_registration_result")) {
            if (intent.getBooleanExtra(ACCOUNT + ".extra_set_registration_result", false)) {
                Toast.makeText(activity, "Registration complete.", Toast.LENGTH_SHORT).show();
            } else {
                // Both buttons get a ConfirmDialogListener holding this receiver, kind 1 for retry
                // and kind 0 for cancel.
                showInvalidCode(activity, new ConfirmDialogListener(this, 1), new ConfirmDialogListener(this, 0));
            }
        }
    }

    /** A refused registration: Retry asks for it again. */
    private static void showInvalidCode(Context context, DialogInterface.OnClickListener retry, DialogInterface.OnClickListener cancel) {
        // Built non-cancelable, so the user must choose retry or cancel.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.invalid_code);
        builder.setMessage(R.string.enter_invalid_code);
        builder.setPositiveButton(R.string.retry, retry);
        builder.setNegativeButton(android.R.string.cancel, cancel);
        MapUtils.showNonCancelableDialog(builder);
    }

    // kind 20: the counts behind the clear buttons, and favorites and location sync.
    private static void onSettingsResult(SettingsFragment settings, Intent intent) {
        FragmentActivity activity = settings.getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        // Each count is stored for the clear buttons and ends the handling.
        if (intent.hasExtra(GEOPLACES + ".extra.result_history_count")) {
            settings.historyCount = intent.getLongExtra(GEOPLACES + ".extra.result_history_count", 0L);
            return;
        }
        if (intent.hasExtra(GEOPLACES + ".extra.result_favorites_count")) {
            settings.favoritesCount = intent.getLongExtra(GEOPLACES + ".extra.result_favorites_count", 0L);
            return;
        }
        // The sharing users count updates its summary, 0 shown as "None", and handling goes on to
        // the sync check.
        if (intent.hasExtra(TRIPSTATS + ".extra_result_permission_count")) {
            Preference users = settings.findPreference("PREFS_SYNC_LOCATION_USERS");
            if (users != null) {
                int count = intent.getIntExtra(TRIPSTATS + ".extra_result_permission_count", 0);
                users.setSummary(count == 0 ? "None" : Integer.toString(count));
            }
        }
        // The action tells which service answered: trip statistics means location sync, any other
        // favorites sync.
        boolean tripStats = TRIPSTATS.equals(intent.getAction());
        String service = tripStats ? TRIPSTATS : GEOPLACES;
        if (!intent.getBooleanExtra(service + ".extra.result_from_google_api", false)) {
            return;
        }
        // The sync progress dialog ends for any sync reply, success or not.
        if (settings.progressDialog != null) {
            settings.progressDialog.dismiss();
            settings.progressDialog = null;
        }
        // The launcher matches the service: the permission launcher for location, the settings
        // launcher for favorites.
        handleSyncReply(activity, intent, service, tripStats ? settings.permissionResultLauncher : settings.settingsResultLauncher);
        // A positive error code switches the matching sync preference off, whatever
        // handleSyncReply did.
        if (intent.getIntExtra(service + ".extra.result_error_code", 0) > 0) {
            // the sync could not start: its switch goes back off
            Preference preference = settings.findPreference(tripStats ? "PREFS_USE_SYNC_LOCATION" : "PREFS_USE_SYNC_FAVORITES");
            if (preference instanceof SwitchPreference) {
                ((SwitchPreference) preference).setChecked(false);
            }
        }
    }

    // kind 21: the vehicle configuration saved under a name.
    private static void onVehicleSaved(VehicleSettingsFragment settings, Intent intent) {
        FragmentActivity activity = settings.getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        // A reply carrying a success flag only shows a toast.
        if (intent.hasExtra(VEHICLES + ".extra.result_success")) {
            Toast.makeText(activity, intent.getBooleanExtra(VEHICLES + ".extra.result_success", false)
                    ? "Configuration saved." : "The configuration could not be saved.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!intent.hasExtra(VEHICLES + ".extra.result_orig_label")) {
            return;
        }
        // -1, also the default, means the saved configuration got no id.
        long id = intent.getLongExtra(VEHICLES + ".extra.result_id", -1L);
        if (id == -1L) {
            Toast.makeText(activity, "The configuration could not be saved.", Toast.LENGTH_SHORT).show();
            return;
        }
        String label = intent.getStringExtra(VEHICLES + ".extra.result_orig_label");
        settings.vehicleId = id;
        settings.vehicleLabel = label;
        // The id and label are kept under the metric or US keys by the unit setting, so each
        // system remembers its own vehicle.
        MapUtils.getPreferences(activity).edit()
                .putLong(settings.metricEnabled ? "PREFS_VEHICLE_ID_METRIC" : "PREFS_VEHICLE_ID_US", id)
                .putString(settings.metricEnabled ? "PREFS_VEHICLE_LABEL_METRIC" : "PREFS_VEHICLE_LABEL_US", label)
                .apply();
        // The vehicle read back replaces the one kept for the current unit system, then the menu
        // icon is updated.
        Vehicle vehicle = (Vehicle) MapUtils.getParcelableExtraCompat(intent, VEHICLES + ".extra.result_orig_vehicle", Vehicle.class);
        if (settings.metricEnabled) {
            settings.metricVehicle = vehicle;
        } else {
            settings.usVehicle = vehicle;
        }
        settings.updateMenuIcon(activity);
        Toast.makeText(activity, "Configuration saved.", Toast.LENGTH_SHORT).show();
    }

    // kind 24: speech, silence, and the engine reset after its settings changed.
    private void onSpeechEvent(TextToSpeechService service, Intent intent) {
        // The engine is a static field of the service and is null before setup or after a reset,
        // in which case speak and silence events are ignored.
        TextToSpeech tts = TextToSpeechService.tts;
        // Elapsed-realtime nanoseconds give each request its own utterance id.
        String utteranceId = Long.toString(SystemClock.elapsedRealtimeNanos());
        switch (intent.getIntExtra(TTS + ".extra_event", -1)) {
            case 0:
                if (tts != null) {
                    CharSequence text = intent.getCharSequenceExtra(TTS + ".extra_speak_text");
                    // Missing text is spoken as an empty string; the queue mode defaults to adding
                    // after what is already queued.
                    tts.speak(text != null ? text : "", intent.getIntExtra(TTS + ".extra_speak_qmode", TextToSpeech.QUEUE_ADD),
                            TextToSpeechService.speechParams, utteranceId);
                }
                return;
            case 1:
                if (tts != null) {
                    // The silence length is in milliseconds, as playSilentUtterance takes it, and
                    // 0 when missing.
                    tts.playSilentUtterance(intent.getLongExtra(TTS + ".extra_silence_duration", 0L),
                            intent.getIntExtra(TTS + ".extra_silence_qmode", TextToSpeech.QUEUE_ADD), utteranceId);
                }
                return;
            case 2:
                // The engine, voice, rate or pitch changed: the service ends, and the next start
                // sets the engine up again.
                LocalBroadcastManager.getInstance(service).unregisterReceiver(this);
                if (tts != null) {
                    tts.shutdown();
                    // Clearing the static engine makes later speak and silence events skip until
                    // the service sets it up again.
                    TextToSpeechService.tts = null;
                }
                service.stopSelf();
                return;
            // Unknown events, and -1 for a missing one, are ignored.
            default:
        }
    }
}
