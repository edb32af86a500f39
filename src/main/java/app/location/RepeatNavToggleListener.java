package app.location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.settings.SettingsPrefs;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

/**
 * A long press toggles voice guidance and keeps the nav info icon in step with the setting.
 */
public final class RepeatNavToggleListener implements View.OnLongClickListener {

    public final RouteUpdateService service;
    public final ImageView navInfoIcon;

    public RepeatNavToggleListener(RouteUpdateService service, ImageView navInfoIcon) {
        this.service = service;
        this.navInfoIcon = navInfoIcon;
    }

    @Override
    public boolean onLongClick(View v) {
        Context context = v.getContext();
        // Flip the stored setting and update the icon to match
        boolean enabled = !SettingsPrefs.isUseTts(context);
        SettingsPrefs.setUseTts(context, enabled);
        // Enabling hides the icon and broadcasts a request to repeat nav info. Disabling shows the
        // icon and sends a silence that flushes the speech queue.
        if (enabled) {
            navInfoIcon.setVisibility(View.GONE);
            LocalBroadcastManager.getInstance(service)
                    .sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.route_update_service")
                    .putExtra("com.albetia.smarttruckroute4.services.broadcast.route_update_service.extra_repeat_nav_info",
                    true));
        } else {
            navInfoIcon.setVisibility(View.VISIBLE);
            TextToSpeechService.sendSilence(service, 0L, 0);
        }
        // Returning true consumes the long press, so no click fires after it.
        return true;
    }
}
