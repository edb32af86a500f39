/*
 * Speaks a prompt when a dialog appears. Kind 0 speaks the speech-on string through the receiver's
 * activity. Other kinds ask aloud whether the weigh station is open or closed, then schedule the
 * prompt object itself to run on the activity's handler after its delayMillis.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

/**
 * Chooses its action by kind. The owner must be an IntentEventReceiver for kind 0 and a
 * WeighStationPrompt for any other kind, or the cast fails.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final Object owner;
    public final int kind;

    public DialogShowListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                Context context = ((IntentEventReceiver) this.owner).activity;
                TextToSpeechService.speak(context, context.getString(R.string.txt_speach_on), 1);
                return;
            default:
                WeighStationPrompt prompt = (WeighStationPrompt) this.owner;
                MainActivity activity1 = prompt.activity;
                // With no handler, nothing is spoken and nothing is posted, so the prompt's own
                // run is never scheduled from here.
                if (activity1.handler6 != null) {
                    TextToSpeechService.speak(activity1, "Is the Weigh Station open or closed?", 1);
                    // The countdown to the prompt's run starts when the dialog is shown, not when
                    // it was built.
                    activity1.handler6.postDelayed(prompt, prompt.delayMillis);
                }
                return;
        }
    }
}
