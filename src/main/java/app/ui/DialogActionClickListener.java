/*
 * Click listener that dispatches on kind to several unrelated dialog actions: confirming removal
 * of a favorites folder, closing a folder dialog, drawing a radius circle around a place,
 * submitting a registration code from two screens, choosing a map avatar, saving a named vehicle,
 * and toggling voice guidance or opening volume controls. owner and target are untyped, and each
 * case casts them to the types it needs. Whoever builds the listener must pass the pair that
 * matches its kind, or the cast throws ClassCastException. The input cases check their first field
 * before closing, so an empty entry leaves the dialog open and shows a toast.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.preference.Preference;

import app.chatbot.MapUtils;
import app.dialogs.DoubleInputDialog;
import app.dialogs.SuggestionDialog;
import app.route.Placemark;
import app.settings.AboutFragment;
import app.settings.SettingsFragment;
import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.preferences.widget.ImageViewPreference;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.workers.VehiclesWorker;

import java.util.HashMap;

import org.json.JSONException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertDialog;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class DialogActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 6 have their own cases, and every other value
     * runs the route-service voice and volume branch.
     */
    public final int kind;
    /**
     * Context object for the chosen kind. It is a folder name string for kind 0, and a fragment,
     * receiver or service for the other kinds.
     */
    public final Object owner;
    /**
     * The dialog or view the action works on, such as the dialog to close or, in the default kind,
     * the icon whose visibility is toggled.
     */
    public final Object target;

    public DialogActionClickListener(int kind, Object owner, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        GeoPlace geoPlace;
        Object target = this.target;
        Object owner = this.owner;
        switch (this.kind) {
            case 0:
                // Kind 0 asks for confirmation before the folder named by owner is removed. The
                // removal itself is left to the positive-button handler.
                Context context = view.getContext();
                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
                alertBuilder.setMessage("The folder will be removed and any Favorites inside will be moved to the top level.");
                alertBuilder.setNegativeButton(17039360, (DialogInterface.OnClickListener) null);
                // The folder name is passed to DialogClickHandler2. The negative button has no
                // listener, so it only closes the confirmation.
                alertBuilder.setPositiveButton(17039370, (DialogInterface.OnClickListener) new DialogClickHandler2(1, context, (String) owner));
                MapUtils.showNonCancelableDialog(alertBuilder);
                // The keyboard is hidden and the folder dialog dismissed at once, so the
                // confirmation takes its place instead of showing on top of it.
                MapUtils.hideKeyboard(context, view);
                ((SuggestionDialog) target).dismiss();
                return;
            case 1:
                // Kind 1 only closes the folder dialog, hiding the keyboard first so it is not
                // left up.
                MapUtils.hideKeyboard(((FavoritesFragment) owner).requireContext(), view);
                ((SuggestionDialog) target).dismiss();
                return;
            case 2:
                DoubleInputDialog doubleInputDialog = (DoubleInputDialog) target;
                String radiusText = doubleInputDialog.firstInput.getText().toString();
                // An empty radius keeps the dialog open with a toast, and nothing is drawn.
                if (TextUtils.isEmpty(radiusText)) {
                    Toast.makeText(view.getContext(), 2131951848, 0).show();
                    return;
                }
                // The dialog is closed before the place is resolved. A missing place or an
                // unparsable number therefore still closes it, without drawing a circle.
                doubleInputDialog.cancel();
                InfocardFragment infocardFragment = ((EditPhoneSpan) owner).fragment;
                Placemark placemark = infocardFragment.placemark;
                // A placemark takes priority: its own GeoPlace is used if set, otherwise a new one
                // is built from its position alone. Without a placemark, the fragment's GeoPlace
                // is used.
                if (placemark != null) {
                    geoPlace = placemark.geoPlace;
                    if (geoPlace == null) {
                        GeoPlace.Builder builder = new GeoPlace.Builder(0);
                        builder.latLon = placemark.position;
                        geoPlace = builder.build();
                    }
                } else {
                    geoPlace = infocardFragment.geoPlace;
                }
                if (geoPlace != null) {
                    try {
                        // Example: 5 with metric units gives 5000 m, while 3 with imperial units
                        // gives 3 x 1609.34 = 4828.02 m. The activity receives that value as the
                        // circle radius.
                        double parseDouble = Double.parseDouble(radiusText);
                        // radius is entered in kilometers or miles, stored in meters
                        Double valueOf = Double.valueOf(parseDouble * (SettingsPrefs.isUseMetric(view.getContext()) ? 1000.0 : 1609.34));
                        ((MainActivity) infocardFragment.activityListener).addRadiusCircle(geoPlace, valueOf.doubleValue());
                        return;
                    } catch (NumberFormatException ignored) {
                        return;
                    }
                } else {
                    return;
                }
            case 3:
                // Kind 3 enqueues the entered registration text with the account service, passing
                // 253 where the About screen passes 100.
                IntentEventReceiver intentEventReceiver = (IntentEventReceiver) owner;
                intentEventReceiver.getClass();
                DoubleInputDialog doubleInputDialog2 = (DoubleInputDialog) target;
                String licenseText = doubleInputDialog2.firstInput.getText().toString();
                // Empty text shows a toast through the receiver's activity and leaves the dialog
                // open.
                if (TextUtils.isEmpty(licenseText)) {
                    MapUtils.showToastResource(intentEventReceiver.activity, 2131953313, 0);
                    return;
                }
                AccountJobIntentService.enqueueSetRegistrationStatus(intentEventReceiver.activity, 253, licenseText);
                doubleInputDialog2.cancel();
                // The receiver's registrationPrompted flag is reset only after the text has been
                // queued and the dialog cancelled.
                intentEventReceiver.registrationPrompted = false;
                return;
            case 4:
                // Kind 4 mirrors kind 3 for the About screen, with the same empty check. It passes
                // 100, and clears the fragment's registered flag after queuing.
                AboutFragment aboutFragment = (AboutFragment) owner;
                aboutFragment.getClass();
                Context context3 = view.getContext();
                DoubleInputDialog doubleInputDialog3 = (DoubleInputDialog) target;
                String registrationText = doubleInputDialog3.firstInput.getText().toString();
                if (TextUtils.isEmpty(registrationText)) {
                    Toast.makeText(context3, 2131953313, 0).show();
                    return;
                }
                AccountJobIntentService.enqueueSetRegistrationStatus(context3, 100, registrationText);
                doubleInputDialog3.cancel();
                aboutFragment.registered = false;
                return;
            case 5:
                // Kind 5 uses the tapped view's id to pick one of fourteen images for the
                // PREFS_MAP_AVATAR preference. Each branch looks up the preference again and skips
                // it if it is missing or is not an ImageViewPreference.
                SettingsFragment settingsFragment = (SettingsFragment) owner;
                settingsFragment.getClass();
                int id = view.getId();
                if (id == 2131361978) {
                    Preference preference = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference).setImageResourceId(2131230958);
                    }
                } else if (id == 2131361984) {
                    Preference preference2 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference2 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference2).setImageResourceId(2131230964);
                    }
                } else if (id == 2131361985) {
                    Preference preference3 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference3 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference3).setImageResourceId(2131230965);
                    }
                } else if (id == 2131361986) {
                    Preference preference4 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference4 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference4).setImageResourceId(2131230966);
                    }
                } else if (id == 2131361987) {
                    Preference preference5 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference5 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference5).setImageResourceId(2131230967);
                    }
                } else if (id == 2131361988) {
                    Preference preference6 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference6 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference6).setImageResourceId(2131230968);
                    }
                } else if (id == 2131361989) {
                    Preference preference7 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference7 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference7).setImageResourceId(2131230969);
                    }
                } else if (id == 2131361990) {
                    Preference preference8 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference8 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference8).setImageResourceId(2131230970);
                    }
                } else if (id == 2131361991) {
                    Preference preference9 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference9 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference9).setImageResourceId(2131230971);
                    }
                } else if (id == 2131361979) {
                    Preference preference10 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference10 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference10).setImageResourceId(2131230959);
                    }
                } else if (id == 2131361980) {
                    Preference preference11 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference11 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference11).setImageResourceId(2131230960);
                    }
                } else if (id == 2131361981) {
                    Preference preference12 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference12 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference12).setImageResourceId(2131230961);
                    }
                } else if (id == 2131361982) {
                    Preference preference13 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference13 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference13).setImageResourceId(2131230962);
                    }
                } else if (id == 2131361983) {
                    Preference preference14 = settingsFragment.findPreference("PREFS_MAP_AVATAR");
                    if (preference14 instanceof ImageViewPreference) {
                        ((ImageViewPreference) preference14).setImageResourceId(2131230963);
                    }
                }
                ((AlertDialog) target).dismiss();
                return;
            case 6:
                VehicleSettingsFragment vehicleSettingsFragment = (VehicleSettingsFragment) owner;
                vehicleSettingsFragment.getClass();
                DoubleInputDialog doubleInputDialog4 = (DoubleInputDialog) target;
                // Kind 6 trims the vehicle name, so input made only of spaces counts as empty and
                // keeps the dialog open.
                String trim = doubleInputDialog4.firstInput.getText().toString().trim();
                if (TextUtils.isEmpty(trim)) {
                    Toast.makeText(view.getContext(), "Name can not be empty.", 0).show();
                    return;
                }
                // The vehicle to save is loaded from the metric or the US settings, depending on
                // the fragment's metricEnabled flag.
                Vehicle vehicle = vehicleSettingsFragment.metricEnabled ? VehicleSettingsFragment.loadMetricVehicle(view.getContext()) : VehicleSettingsFragment.loadUsVehicle(view.getContext());
                Context vehicleContext = view.getContext();
                try {
                    // The input data holds the insert action, the trimmed label and the vehicle as
                    // a JSON string. A single one-time VehiclesWorker request carries it and is
                    // enqueued on the application's WorkManager.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("ACTION", "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.action.insert_vehicle");
                    map.put("com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.param_label", trim);
                    map.put("com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.param_vehicle", vehicle.toJson().toString());
                    OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(VehiclesWorker.class);
                    Data inputData = new Data.Builder().putAll(map).build();
                    requestBuilder.setInputData(inputData);
                    OneTimeWorkRequest request = requestBuilder.build();
                    WorkManager.getInstance(vehicleContext.getApplicationContext()).enqueue(request);
                } catch (JSONException e) {
                    // A vehicle that cannot be turned into JSON leaves onClick as a
                    // RuntimeException before the dialog is cancelled.
                    throw new RuntimeException(e);
                }
                // The dialog is cancelled only after the work has been enqueued.
                doubleInputDialog4.cancel();
                return;
            default:
                int flag = RouteUpdateService.notificationFlag;
                RouteUpdateService routeUpdateService = (RouteUpdateService) owner;
                routeUpdateService.getClass();
                Context context4 = view.getContext();
                // While the volume-mute setting is on, the button toggles the text-to-speech
                // setting instead of touching the volume.
                if (SettingsPrefs.isVolumeMute(context4)) {
                    boolean useTts = !SettingsPrefs.isUseTts(context4);
                    SettingsPrefs.setUseTts(context4, useTts);
                    ImageView imageView = (ImageView) target;
                    // Turning speech on hides the icon (GONE) and sends a local broadcast asking
                    // the route update service to repeat its navigation info. Turning it off shows
                    // the icon again and calls TextToSpeechService.sendSilence.
                    if (useTts) {
                        imageView.setVisibility(8);
                        LocalBroadcastManager.getInstance(routeUpdateService).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.route_update_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.route_update_service.extra_repeat_nav_info", true));
                        return;
                    }
                    imageView.setVisibility(0);
                    TextToSpeechService.sendSilence(routeUpdateService, 0L, 0);
                    return;
                }
                // Otherwise the system volume panel opens for stream 3 (music), with direction 0
                // (no change) and flag 1 (show UI). If the audio service is missing, a toast
                // appears instead.
                AudioManager audioManager = (AudioManager) context4.getSystemService("audio");
                if (audioManager == null) {
                    MapUtils.showToast(context4, 0, "Unable to open volume controls.");
                    return;
                } else {
                    audioManager.adjustStreamVolume(3, 0, 1);
                    return;
                }
        }
    }
}
