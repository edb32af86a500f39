/*
 * Handles the place-search dialog of NearbyPoisActivity. Kind 0 starts a geocoder lookup for the
 * typed text and then hides the keyboard, while any other kind only hides the keyboard.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import app.chatbot.MapUtils;

public final class SearchDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final EditText input;
    public final NearbyPoisActivity activity;

    public SearchDialogClickListener(NearbyPoisActivity activity, EditText editText, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        EditText editText = this.input;
        switch (this.kind) {
            case 0:
                int i2 = NearbyPoisActivity.NO_VALUE;
                NearbyPoisActivity nearbyPoisActivity = this.activity;
                nearbyPoisActivity.getClass();
                // The text is trimmed, so input made only of spaces counts as empty and starts no
                // search.
                String toString = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(toString)) {
                    // The progress bar shows and both buttons are disabled while the lookup runs.
                    // searchMode is set to the same 211 that is passed to the service.
                    nearbyPoisActivity.progressBar.setVisibility(0);
                    nearbyPoisActivity.placeSearchButton.setEnabled(false);
                    nearbyPoisActivity.distanceButton.setEnabled(false);
                    nearbyPoisActivity.placeSearchButton.setText(null);
                    nearbyPoisActivity.searchMode = 211L;
                    GeocoderJobIntentService.startGetFromLocationName(nearbyPoisActivity, toString, 1, 211L, false, false);
                }
                // The keyboard is hidden whether or not a search started.
                MapUtils.hideKeyboard(nearbyPoisActivity, editText);
                return;
            default:
                i2 = NearbyPoisActivity.NO_VALUE;
                nearbyPoisActivity = this.activity;
                nearbyPoisActivity.getClass();
                MapUtils.hideKeyboard(nearbyPoisActivity, editText);
                return;
        }
    }
}
