/*
 * Binder through which a client shows or removes the floating overlay owned by the location update
 * service, or resets its location request. Showing inflates the overlay, places it at the saved
 * position, wires the touch and tab listeners and fills the service's textViews slots. It then
 * restarts the service's periodic tasks from a status start time and records an ELD entry. Views,
 * layout params and tasks all live on the service; this binder only coordinates them.
 */
package app.location;

import app.chatbot.MapUtils;
import app.settings.SettingsPrefs;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

public final class LocationOverlayBinder extends Binder {

    public final LocationUpdateService service;

    public LocationOverlayBinder(LocationUpdateService service) {
        this.service = service;
    }

    public void setOverlayVisible(boolean visible) {
        if (visible) {
            // When the overlay is already shown, it is only recoloured, so a repeated call neither
            // adds a second window nor restarts the timers.
            if (service.overlayView != null) {
                service.updateOverlayColors(service);
                return;
            }
            WindowManager wManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
            if (wManager == null) {
                return;
            }
            final LayoutInflater inflater = LayoutInflater.from(service);
            // A spare TableRow supplies layout params for inflation without attaching the view to
            // it.
            service.overlayView = inflater.inflate(R.layout.overlay, new TableRow(service), false);
            // The window type depends on the platform level. FLAG_NOT_FOCUSABLE keeps key input
            // away from the overlay.
            service.overlayLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_PHONE
                            : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

            final Point overlayPoint = SettingsPrefs.getSavedPoint(service, "ELD_OVERLAY_KEY");
            // -1 in either coordinate means no saved position, so the window manager's default
            // placement is kept.
            if (overlayPoint.x != -1 && overlayPoint.y != -1) {
                service.overlayLayoutParams.x = overlayPoint.x;
                service.overlayLayoutParams.y = overlayPoint.y;
            }
            // The view is added first, because the recolouring and listener wiring below use
            // overlayView.
            wManager.addView(service.overlayView, service.overlayLayoutParams);
            service.updateOverlayColors(service);
            View primaryBackground = service.overlayView.findViewById(R.id.primaryBackground);
            primaryBackground.setBackground(service.primaryBackground);
            primaryBackground.setOnTouchListener(new OverlayTouchListener(service, wManager, 0));
            ImageView locImage = service.overlayView.findViewById(R.id.locationbutton);
            locImage.setBackground(service.primaryOverlay);
            locImage.setOnClickListener(new TabClickListener(service, 1));
            // Slots 0 to 3 become tabs bound to TabClickListener codes 2, 3, 4 and 0. Slot 4 only
            // gets the secondary background.
            service.textViews[0] = service.overlayView.findViewById(R.id.fillRing);
            service.textViews[1] = service.overlayView.findViewById(R.id.linkBtn);
            service.textViews[2] = service.overlayView.findViewById(R.id.minutiBtn);
            service.textViews[3] = service.overlayView.findViewById(R.id.pmBtn);
            service.textViews[4] = service.overlayView.findViewById(R.id.offDutyBtn);
            service.textViews[4].setBackground(service.secondaryBackground);
            service.textViews[0].setOnClickListener(new TabClickListener(service, 2));
            service.textViews[1].setOnClickListener(new TabClickListener(service, 3));
            service.textViews[2].setOnClickListener(new TabClickListener(service, 4));
            service.textViews[3].setOnClickListener(new TabClickListener(service, 0));

            final Handler handler = service.handler;

            // Pending runs are removed before reposting, so each task is queued once.
            handler.removeCallbacks(service.hideOverlayTask);
            handler.removeCallbacks(service.refreshTask);
            int status = SettingsPrefs.getEldStatus(service);
            if (status == 2) {
                // Status 2 starts a new timing period from now
                service.hideOverlayTask.startTime = System.currentTimeMillis();
                SettingsPrefs.setEldStatusTime(service, service.hideOverlayTask.startTime);
            } else {
                // Other statuses resume from the stored status time, or from now if none is saved.
                service.hideOverlayTask.startTime = MapUtils.getPreferences(service).getLong("ELD_STATUS_TIME", System.currentTimeMillis());
            }
            // Seeds the hourly announcer so elapsed hours are counted from the status start.
            service.refreshTask.lastAnnouncedTime = service.hideOverlayTask.startTime;
            handler.post(service.hideOverlayTask);
            handler.post(service.refreshTask);
            // Records an ELD entry with this start time and status.
            TripStatsJobIntentService.enqueueInsertEld(service, null, null, service.hideOverlayTask.startTime, status);
            handler.post(service.deferredTask);

        } else {
            service.removeOverlay();
        }
    }

    /**
     * Passes zero for all three update parameters to the service.
     */
    public void resetLocationRequest() {
        service.setUpdateParameters(0L, 0L, 0F);
    }

}
