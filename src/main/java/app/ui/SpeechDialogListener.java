/*
 * Handles a dialog button on SearchActivity by kind. Kind 0 launches speech recognition through
 * the activity's result launcher. Any other kind enqueues deletion of the search history on
 * GeoPlacesJobIntentService. The button index passed to onClick is not used; the kind alone
 * decides.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import app.chatbot.MapUtils;

public final class SpeechDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SearchActivity activity;

    public SpeechDialogListener(SearchActivity searchActivity, int i) {
        this.kind = i;
        this.activity = searchActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        SearchActivity searchActivity = this.activity;
        switch (this.kind) {
            case 0:
                float f = SearchActivity.SEARCH_RADIUS;
                searchActivity.getClass();
                try {
                    // Requests free-form speech recognition, and the recognized text comes back
                    // through speechLauncher's callback.
                    searchActivity.speechLauncher.launch(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).
                            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
                } catch (ActivityNotFoundException e) {
                    // launch throws ActivityNotFoundException when no app handles recognition. Its
                    // message is shown in a toast only while the activity is still present.
                    if (!MapUtils.isActivityGone(searchActivity)) {
                        Toast.makeText(searchActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            default:

                float f1 = SearchActivity.SEARCH_RADIUS;
                searchActivity.getClass();
                // Deletion is handed to the job service instead of running in this click handler.
                GeoPlacesJobIntentService.enqueueDeleteHistory(searchActivity);
                return;
        }
    }
}
