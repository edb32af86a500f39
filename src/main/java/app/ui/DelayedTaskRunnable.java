/*
 * Runs deferred work on MainActivity, chosen by taskId: re-reading the camera zoom, starting the
 * text-to-speech service, hiding the progress view, or resetting the weather layer. Branches that
 * find their prerequisite missing repost work on activity.handler6. The same runnable, or the
 * camera runnable, then retries after a fixed delay for as long as that handler is non-null.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import app.chatbot.MapUtils;
import app.maplayers.WeatherLayerFragment;

public final class DelayedTaskRunnable implements Runnable {

    public final int taskId;

    public final MainActivity activity;

    public DelayedTaskRunnable(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        switch (this.taskId) {
            case 2:
                if (!MapUtils.isActivityGone(activity)) {
                    GoogleMap newMap = activity.googleMap;
                    if (newMap != null) {
                        // Once a map exists, its current camera position goes to
                        // onCameraZoomChanged; until then activity.cameraRunnable, not this
                        // instance, is reposted after 5000 ms.
                        activity.onCameraZoomChanged(newMap.getCameraPosition());
                    } else {
                        // Reschedule
                        final android.os.Handler handler = activity.handler6;
                        if (handler != null) {
                            handler.postDelayed(activity.cameraRunnable, 5000L);
                        }
                    }
                }
                break;
            case 0:
                if (!MapUtils.isActivityGone(activity)) {
                    if (Application.isMapReady()) {
                        try {
                            // The service receives the activity's messenger for replies, stream
                            // value 3, and the audioAlertsEnabled flag as the max-volume extra.
                            activity.startService(new Intent(activity.getApplicationContext(), TextToSpeechService.class)
                                    .putExtra("EXTRA_MESSENGER_HANDLER", activity.handlerMessenger)
                                    .putExtra("EXTRA_SPEAK_STREAM", 3)
                                    .putExtra("EXTRA_SPEAK_MAX_VOL", activity.audioAlertsEnabled)
                            );
                            activity.ttsCheckRequested = false;
                            // This break skips the retry below, so a successful start clears
                            // ttsCheckRequested and ends the loop; if the map is not ready or
                            // startService throws IllegalStateException, the runnable reposts
                            // itself after 500 ms.
                            break;
                        } catch (IllegalStateException e) {
                            // The service may not be started right now; retry below
                        }
                    }
                    final android.os.Handler handler = activity.handler6;
                    if (handler != null) {
                        handler.postDelayed(this, 500);
                    }
                }
                break;
            case 1:
                // pendingAddress is cleared even when the activity is gone, while the progress
                // view is only touched on a live activity.
                activity.pendingAddress = null;

                if (!MapUtils.isActivityGone(activity) && activity.progressView != null) {
                    activity.progressView.setVisibility(View.GONE);
                }
                break;
            default:
                // Every taskId other than 0, 1 and 2 lands here: cached markers are cleared and a
                // refresh is marked pending, or the runnable retries after 1000 ms while
                // mapController is null.
                final WeatherLayerFragment weatherLayerFragment = activity.mapController;
                if (weatherLayerFragment != null) {
                    weatherLayerFragment.markerCache.clearAll();
                    weatherLayerFragment.setRefreshPending(true);
                } else {
                    // Not ready yet, try again later
                    final android.os.Handler handler = activity.handler6;
                    if (handler != null) {
                        handler.postDelayed(this, 1000);
                    }
                }
                break;
        }
    }
}
