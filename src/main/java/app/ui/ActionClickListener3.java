/*
 * Routes a view click to one of several screen actions, picked by the integer action id given at
 * construction. The target object is cast to the type that id expects, and each case reads and
 * changes state held on that target. The actions are sending a chat message, navigating back,
 * dismissing a dialog, reporting a POI, returning a Street View result, clearing or masking a text
 * field, and relaunching the app from a service. A mismatch between id and target type throws
 * ClassCastException at click time, so callers must pair them correctly.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.POIsAlongTheRouteActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.SplashActivity;
import com.albetia.smarttruckroute4.StreetViewActivity;
import com.albetia.smarttruckroute4.services.RouteUpdateService;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.ChatBotMessage;
import app.chatbot.MapUtils;
import app.location.NamedLatLng;
import com.google.android.material.textfield.TextInputLayout;

public final class ActionClickListener3 implements View.OnClickListener {

    /**
     * Selects the branch in onClick; values without their own case fall to the default and have no
     * effect.
     */
    public final int actionId;

    /**
     * Held as Object because its real type depends on actionId, e.g. a ChatBotFragment for 0 or a
     * TextInputLayout for 7 and 9.
     */
    public final Object target;

    public ActionClickListener3(Object target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        final Object infocard = this.target;
        switch (this.actionId) {
            case 0:
                final ChatBotFragment chatBotFragment = (ChatBotFragment) target;

                final String messageToSend = chatBotFragment.inputField.getText().toString();

                // The text is queued on the session and flushed at once; separately a
                // ChatBotMessage with a null first argument, role "driver" and the current time is
                // posted through the scheduler.
                chatBotFragment.viewModel.session.pendingMessages.add(messageToSend);
                chatBotFragment.viewModel.session.flushPendingMessages();

                final ChatBotMessage outgoingMessage = new ChatBotMessage(null, messageToSend, "driver", System.currentTimeMillis());
                chatBotFragment.viewModel.scheduler.post(outgoingMessage);

                // The field is cleared only after messageToSend has been read from it, then send
                // is disabled and the keyboard hidden.
                chatBotFragment.inputField.setText(null);
                chatBotFragment.sendButton.setEnabled(false);
                MapUtils.hideKeyboard(v.getContext(), chatBotFragment.inputField);
                break;

            case 1:
                ((ItinerariesActivity) infocard).handleBack();
                break;

            case 2:
                IntentEventReceiver intentEventReceiver = (IntentEventReceiver) infocard;
                intentEventReceiver.poiDialog.dismiss();
                // This branch needs poiDialog to be non-null when clicked, since dismiss is called
                // without a check; nulling it afterwards marks that no POI dialog is held.
                intentEventReceiver.poiDialog = null;
                break;

            case 3:
                ((TripStatsFragment) infocard).showSyncDialog();
                break;

            case 4:
                final POIsAlongTheRouteActivity poiActivity = (POIsAlongTheRouteActivity) infocard;
                // Without a chosen location no dialog opens; otherwise the chosen report item is
                // handled by DialogClickHandler2 with id 9 and the activity's location.
                if (poiActivity.location != null) {
                    MaterialAlertDialogBuilder poiDialogBuilder = new MaterialAlertDialogBuilder(poiActivity);
                    poiDialogBuilder.setTitle(R.string.ttt_add_poi_dialog_message);
                    poiDialogBuilder.setItems(R.array.report_options_app_selected_location, new DialogClickHandler2(9, poiActivity, poiActivity.location));
                    poiDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    poiDialogBuilder.show();
                }
                break;

            case 5:
                ((SearchActivity) infocard).handleBack();
                break;

            case 6:
                final StreetViewActivity streetViewActivity = (StreetViewActivity) infocard;
                // Both the panorama and its location must exist before a result can be built;
                // otherwise the caller gets RESULT_CANCELED.
                if (streetViewActivity.panorama != null && streetViewActivity.panorama.getLocation() != null) {
                    com.google.android.gms.maps.model.StreetViewPanoramaLocation panoramaLocation = streetViewActivity.panorama.getLocation();
                    com.google.android.gms.maps.model.StreetViewPanoramaCamera panoramaCamera = streetViewActivity.panorama.getPanoramaCamera();
                    // Packs the pano id, position and camera bearing into a NamedLatLng, returned
                    // under the panoramainfo extra key.
                    NamedLatLng result = new NamedLatLng(panoramaLocation.panoId, panoramaLocation.position, panoramaCamera.bearing);
                    streetViewActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.result.panoramainfo", result));
                } else {
                    streetViewActivity.setResult(Activity.RESULT_CANCELED);
                }
                // finish runs on both paths, so the result set just before is what the calling
                // activity receives.
                streetViewActivity.finish();
                break;

            case 7:
                final TextInputLayout editTextHolder = (TextInputLayout) infocard;
                if (editTextHolder.getEditText() != null) {
                    final android.text.Editable editable = editTextHolder.getEditText().getText();
                    if (editable != null) {
                        // Clearing the Editable in place keeps the same EditText and its
                        // listeners; the end icon is then refreshed for the empty text.
                        editable.clear();
                    }
                    editTextHolder.refreshEndIconDrawableState();
                }
                break;

            case 8:
                break;

            case 9:
                final TextInputLayout passwordToggleHolder = (TextInputLayout) infocard;
                if (passwordToggleHolder.getEditText() != null) {
                    // Save the cursor position
                    final int cursorOffset = passwordToggleHolder.getEditText().getSelectionEnd();
                    // Toggle the password visibility
                    if (passwordToggleHolder.getEditText() != null && (passwordToggleHolder.getEditText().getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod)) {
                        // A null transformation method shows the text as typed; the else branch
                        // masks it, so a field with any non-password transformation becomes
                        // masked.
                        passwordToggleHolder.getEditText().setTransformationMethod(null);
                    } else {
                        passwordToggleHolder.getEditText().setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
                    }
                    // Restore the cursor position
                    if (cursorOffset >= 0) {
                        // Example: with the caret after the fifth character, cursorOffset is 5 and
                        // the caret returns there after the toggle; -1 means no selection and is
                        // skipped.
                        passwordToggleHolder.getEditText().setSelection(cursorOffset);
                    }
                    passwordToggleHolder.refreshEndIconDrawableState();
                }
                break;

            case 10:
                // The service target serves as the Context; a service has no task of its own, so
                // FLAG_ACTIVITY_NEW_TASK is needed to start SplashActivity as a launcher entry.
                Context context = (RouteUpdateService) infocard;
                final Intent resultIntent = new Intent(context, SplashActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(resultIntent);
                break;
            default:
                break;
        }
    }
}
