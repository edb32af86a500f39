/*
 * Handles taps on the service's mode buttons, with one listener per index. Index 1 only sends a
 * local broadcast with event code 25. Every other index stands for a status value: 0 for 3, 2 for
 * 0, 3 for 1, anything else for 2. Such a tap highlights the button whose position equals that
 * status, resets the other three, and cancels the pending deferredTask and statusTask. If the
 * stored status already matches, buttons 0 to 3 appear, button 4 is hidden and deferredTask runs
 * after 3000 ms. Otherwise statusTask is posted with the new status after 2500 ms, and
 * hideOverlayTask and refreshTask restart from the current time.
 */
package app.location;

import app.settings.SettingsPrefs;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

import app.camera.CameraRunnable;
import app.billing.PeriodicRunnable;
import app.tasks.AnnounceCompletionListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Observes clicks on the mode buttons of the location update service.
 */
public final class TabClickListener implements View.OnClickListener {
    /**
     * Which button this click listener handles.
     */
    private final int mode;

    /**
     * A handler to the location update service.
     */
    private final LocationUpdateService service;

    /**
     * index picks the branch in onClick. Values other than 0 to 3, negative ones included, fall
     * into the default branch, which acts for status 2.
     */
    public TabClickListener(LocationUpdateService service, int index) {
        this.mode = index;
        this.service = service;
    }

    @Override
    public final void onClick(View v) {
        LocationUpdateService s = this.service;
        // Tapping the current mode shows all mode buttons; tapping another mode switches to it.
        switch (this.mode) {
            // Mode 0 stands for status 3, so the fourth button gets the secondary drawable and
            // text colour and the other three get the primary ones. Button 4 is never restyled.
            case 0: {
                // textViews must have at least five entries. Any entry may be null and is then
                // skipped.
                TextView[] buttons = s.textViews;
                if (buttons[0] != null) {
                    buttons[0].setBackground(s.firstPrimaryCopy);
                    buttons[0].setTextColor(s.primaryTextColor);
                }
                if (buttons[1] != null) {
                    buttons[1].setBackground(s.secondPrimaryCopy);
                    buttons[1].setTextColor(s.primaryTextColor);
                }
                if (buttons[2] != null) {
                    buttons[2].setBackground(s.thirdPrimaryCopy);
                    buttons[2].setTextColor(s.primaryTextColor);
                }
                if (buttons[3] != null) {
                    buttons[3].setBackground(s.fourthSecondaryCopy);
                    buttons[3].setTextColor(s.secondaryTextColor);
                }
                // Both pending tasks are cancelled before anything is posted. Repeated taps
                // therefore leave at most one collapse or one mode change scheduled, and only the
                // latest tap's.
                Handler handler = s.handler;
                CameraRunnable collapse = s.deferredTask;
                handler.removeCallbacks(collapse);
                AnnounceCompletionListener modeChange = s.statusTask;
                handler.removeCallbacks(modeChange);
                // The stored status equals this button's value, so this is the current mode.
                // deferredTask runs after 3000 ms unless another tap cancels it first.
                if (SettingsPrefs.getEldStatus(s) == 3) {
                    if (buttons[0] != null) {
                        buttons[0].setVisibility(View.VISIBLE);
                    }
                    if (buttons[1] != null) {
                        buttons[1].setVisibility(View.VISIBLE);
                    }
                    if (buttons[2] != null) {
                        buttons[2].setVisibility(View.VISIBLE);
                    }
                    if (buttons[3] != null) {
                        buttons[3].setVisibility(View.VISIBLE);
                    }
                    if (buttons[4] != null) {
                        buttons[4].setVisibility(View.GONE);
                    }
                    handler.postDelayed(collapse, 3000L);
                } else {
                    // The new status is handed to statusTask through its mode field, and the task
                    // runs 2500 ms later. A second tap inside that window cancels it above and
                    // posts its own value instead.
                    modeChange.mode = 3;
                    handler.postDelayed(modeChange, 2500L);
                    PeriodicRunnable periodic = s.hideOverlayTask;
                    // hideOverlayTask and refreshTask are removed before being posted again, so
                    // each has exactly one pending run after the restart.
                    handler.removeCallbacks(periodic);
                    ElapsedTimeAnnouncer modeUpdate = s.refreshTask;
                    handler.removeCallbacks(modeUpdate);
                    // One timestamp feeds both tasks and the stored status time, so all three
                    // count from the same instant.
                    long now = System.currentTimeMillis();
                    periodic.startTime = now;
                    modeUpdate.lastAnnouncedTime = now;
                    SettingsPrefs.setEldStatusTime(s, now);
                    // Both are posted without delay, so they run later on the handler's thread,
                    // not inside this click.
                    handler.post(periodic);
                    handler.post(modeUpdate);
                }
                return;
            }
            // Mode 1 touches no views, timers or stored status; it only broadcasts event 25 on the
            // service's action.
            case 1:
                LocalBroadcastManager.getInstance(s).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service").putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 25));
                return;
            // Mode 2 stands for status 0 and highlights the first button. The remaining steps
            // match mode 0 with this value.
            case 2: {
                TextView[] buttons = s.textViews;
                if (buttons[0] != null) {
                    buttons[0].setBackground(s.firstSecondaryCopy);
                    buttons[0].setTextColor(s.secondaryTextColor);
                }
                if (buttons[1] != null) {
                    buttons[1].setBackground(s.secondPrimaryCopy);
                    buttons[1].setTextColor(s.primaryTextColor);
                }
                if (buttons[2] != null) {
                    buttons[2].setBackground(s.thirdPrimaryCopy);
                    buttons[2].setTextColor(s.primaryTextColor);
                }
                if (buttons[3] != null) {
                    buttons[3].setBackground(s.fourthPrimaryCopy);
                    buttons[3].setTextColor(s.primaryTextColor);
                }
                Handler handler = s.handler;
                CameraRunnable collapse = s.deferredTask;
                handler.removeCallbacks(collapse);
                AnnounceCompletionListener modeChange = s.statusTask;
                handler.removeCallbacks(modeChange);
                // A stored status of 0 means this mode is already active, so the buttons are
                // revealed rather than a change being scheduled.
                if (SettingsPrefs.getEldStatus(s) == 0) {
                    if (buttons[0] != null) {
                        buttons[0].setVisibility(View.VISIBLE);
                    }
                    if (buttons[1] != null) {
                        buttons[1].setVisibility(View.VISIBLE);
                    }
                    if (buttons[2] != null) {
                        buttons[2].setVisibility(View.VISIBLE);
                    }
                    if (buttons[3] != null) {
                        buttons[3].setVisibility(View.VISIBLE);
                    }
                    if (buttons[4] != null) {
                        buttons[4].setVisibility(View.GONE);
                    }
                    handler.postDelayed(collapse, 3000L);
                } else {
                    // Status 0 is queued for statusTask, with the same 2500 ms delay and timer
                    // restart as the other modes.
                    modeChange.mode = 0;
                    handler.postDelayed(modeChange, 2500L);
                    PeriodicRunnable periodic = s.hideOverlayTask;
                    handler.removeCallbacks(periodic);
                    ElapsedTimeAnnouncer modeUpdate = s.refreshTask;
                    handler.removeCallbacks(modeUpdate);
                    long now = System.currentTimeMillis();
                    periodic.startTime = now;
                    modeUpdate.lastAnnouncedTime = now;
                    SettingsPrefs.setEldStatusTime(s, now);
                    handler.post(periodic);
                    handler.post(modeUpdate);
                }
                return;
            }
            // Mode 3 stands for status 1 and highlights the second button. The rest matches mode 0
            // with this value.
            case 3: {
                TextView[] buttons = s.textViews;
                if (buttons[0] != null) {
                    buttons[0].setBackground(s.firstPrimaryCopy);
                    buttons[0].setTextColor(s.primaryTextColor);
                }
                if (buttons[1] != null) {
                    buttons[1].setBackground(s.secondSecondaryCopy);
                    buttons[1].setTextColor(s.secondaryTextColor);
                }
                if (buttons[2] != null) {
                    buttons[2].setBackground(s.thirdPrimaryCopy);
                    buttons[2].setTextColor(s.primaryTextColor);
                }
                if (buttons[3] != null) {
                    buttons[3].setBackground(s.fourthPrimaryCopy);
                    buttons[3].setTextColor(s.primaryTextColor);
                }
                Handler handler = s.handler;
                CameraRunnable collapse = s.deferredTask;
                handler.removeCallbacks(collapse);
                AnnounceCompletionListener modeChange = s.statusTask;
                handler.removeCallbacks(modeChange);
                // A stored status of 1 means this mode is already active.
                if (SettingsPrefs.getEldStatus(s) == 1) {
                    if (buttons[0] != null) {
                        buttons[0].setVisibility(View.VISIBLE);
                    }
                    if (buttons[1] != null) {
                        buttons[1].setVisibility(View.VISIBLE);
                    }
                    if (buttons[2] != null) {
                        buttons[2].setVisibility(View.VISIBLE);
                    }
                    if (buttons[3] != null) {
                        buttons[3].setVisibility(View.VISIBLE);
                    }
                    if (buttons[4] != null) {
                        buttons[4].setVisibility(View.GONE);
                    }
                    handler.postDelayed(collapse, 3000L);
                } else {
                    // Status 1 is queued for statusTask, and the hide and refresh timers restart
                    // from now.
                    modeChange.mode = 1;
                    handler.postDelayed(modeChange, 2500L);
                    PeriodicRunnable periodic = s.hideOverlayTask;
                    handler.removeCallbacks(periodic);
                    ElapsedTimeAnnouncer modeUpdate = s.refreshTask;
                    handler.removeCallbacks(modeUpdate);
                    long now = System.currentTimeMillis();
                    periodic.startTime = now;
                    modeUpdate.lastAnnouncedTime = now;
                    SettingsPrefs.setEldStatusTime(s, now);
                    handler.post(periodic);
                    handler.post(modeUpdate);
                }
                return;
            }
            // Every index other than 0 to 3 lands here and stands for status 2, highlighting the
            // third button.
            default: {
                TextView[] buttons = s.textViews;
                if (buttons[0] != null) {
                    buttons[0].setBackground(s.firstPrimaryCopy);
                    buttons[0].setTextColor(s.primaryTextColor);
                }
                if (buttons[1] != null) {
                    buttons[1].setBackground(s.secondPrimaryCopy);
                    buttons[1].setTextColor(s.primaryTextColor);
                }
                if (buttons[2] != null) {
                    buttons[2].setBackground(s.thirdSecondaryCopy);
                    buttons[2].setTextColor(s.secondaryTextColor);
                }
                if (buttons[3] != null) {
                    buttons[3].setBackground(s.fourthPrimaryCopy);
                    buttons[3].setTextColor(s.primaryTextColor);
                }
                Handler handler = s.handler;
                CameraRunnable collapse = s.deferredTask;
                handler.removeCallbacks(collapse);
                AnnounceCompletionListener modeChange = s.statusTask;
                handler.removeCallbacks(modeChange);
                // A stored status of 2 means this mode is already active, so the four buttons are
                // shown and the collapse is scheduled.
                if (SettingsPrefs.getEldStatus(s) == 2) {
                    if (buttons[0] != null) {
                        buttons[0].setVisibility(View.VISIBLE);
                    }
                    if (buttons[1] != null) {
                        buttons[1].setVisibility(View.VISIBLE);
                    }
                    if (buttons[2] != null) {
                        buttons[2].setVisibility(View.VISIBLE);
                    }
                    if (buttons[3] != null) {
                        buttons[3].setVisibility(View.VISIBLE);
                    }
                    if (buttons[4] != null) {
                        buttons[4].setVisibility(View.GONE);
                    }
                    handler.postDelayed(collapse, 3000L);
                } else {
                    // Status 2 is queued for statusTask. As in every branch, the stored status
                    // time is set immediately, before statusTask runs.
                    modeChange.mode = 2;
                    handler.postDelayed(modeChange, 2500L);
                    PeriodicRunnable periodic = s.hideOverlayTask;
                    handler.removeCallbacks(periodic);
                    ElapsedTimeAnnouncer modeUpdate = s.refreshTask;
                    handler.removeCallbacks(modeUpdate);
                    long now = System.currentTimeMillis();
                    periodic.startTime = now;
                    modeUpdate.lastAnnouncedTime = now;
                    SettingsPrefs.setEldStatusTime(s, now);
                    handler.post(periodic);
                    handler.post(modeUpdate);
                }
                return;
            }
        }
    }
}
