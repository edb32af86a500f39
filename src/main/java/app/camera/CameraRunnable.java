package app.camera;

import android.view.View;
import android.widget.TextView;

import app.billing.MapFragment;
import app.settings.AboutFragment;
import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

/**
 * Delayed task chosen by kind. Kind 3 ends the map's pending camera update once the camera has
 * been still for the debounce delay, kind 8 forgets the About screen's taps, kind 9 collapses the
 * location overlay's mode buttons to the selected one.
 */
public final class CameraRunnable implements Runnable {
    public final Object owner;
    public final int kind;

    public CameraRunnable(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                ((MapFragment) owner).pendingUpdate = false;
                return;
            case 8:
                ((AboutFragment) owner).tapCount = 0;
                return;
            default: {
                LocationUpdateService service = (LocationUpdateService) owner;
                TextView[] buttons = service.textViews;
                int mode = SettingsPrefs.getEldStatus(service);
                // Without a selected mode all four stay, so one can still be picked.
                if (mode < 0 || mode > 3) {
                    return;
                }
                for (int i = 0; i < 4; i++) {
                    if (buttons[i] != null) {
                        buttons[i].setVisibility(i == mode ? View.VISIBLE : View.GONE);
                    }
                }
                if (buttons[4] != null) {
                    buttons[4].setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
