package app.ui;

import android.os.CountDownTimer;
import android.os.Handler;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NavPanelFragment;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import app.chatbot.AppUtils;
import app.tasks.DelayedAction;

/**
 * Fills the nav panel progress over 10 s, updating every 500 ms.
 */
public final class ProgressCountDownTimer extends CountDownTimer {
    public final IntentEventReceiver owner;

    public ProgressCountDownTimer(IntentEventReceiver owner) {
        super(10000, 500);
        this.owner = owner;
    }

    @Override
    public final void onFinish() {
        // Does nothing once the activity is gone or the panel fragment is absent.
        if (!AppUtils.isActivityGone(this.owner.activity)) {
            MainActivity activity = this.owner.activity;
            NavPanelFragment fragment = activity.navPanelFragment;
            if (fragment != null) {
                // Ticks need not land on the full 10 s, so completion forces 100.
                fragment.setProgress(100);
                TextToSpeechService.stopRecording(activity, false);
                Handler handler = activity.handler6;
                // DelayedAction 11 runs 250 ms after recording stops, and only if handler6 exists.
                if (handler != null) handler.postDelayed(new DelayedAction(this, 11), 250);
            }
        }
    }

    @Override
    public final void onTick(long countDown) {
        if (!AppUtils.isActivityGone(this.owner.activity)) {
            MainActivity activity = this.owner.activity;
            NavPanelFragment fragment = activity.navPanelFragment;
            if (fragment != null) {
                // Elapsed share as a percentage. Example: 7500 ms remaining gives (10000 - 7500) /
                // 10000 * 100 = 25.
                fragment.setProgress(Double.valueOf((10000 - countDown) / 10000.0 * 100.0).intValue());
            }
        }
    }
}
