/*
 * Static wrappers around platform calls added in Android O: audio focus requests, notification
 * channels, receiver registration with flags, the configuration colour mode and StrictMode
 * unbuffered-IO detection. TtsProgressListener calls the audio-focus pair only on O and above.
 * Each channel id is a fixed string shared by its create and get methods.
 */
package app.location;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.StrictMode;

public abstract class SystemCompat {

    public static void requestFocus(AudioManager manager, AudioFocusRequest build) {
        manager.requestAudioFocus(build);
    }

    public static NotificationChannel getFcmFallbackChannel(NotificationManager manager) {
        // Uses the same id as createFcmFallbackChannel, so this finds that channel once it has
        // been registered.
        return manager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static NotificationChannel getAppNotificationChannel(NotificationManager manager) {
        return manager.getNotificationChannel("com.albetia.smarttruckroute4.2");
    }

    public static NotificationChannel createGmsAvailabilityChannel(String name) {
        // Uses the id that getGmsAvailabilityChannel looks up, with high importance.
        return new NotificationChannel("com.google.android.gms.availability",
            name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static AudioFocusRequest.Builder newAudioFocusBuilder() {
        // Focus is transient and lets other audio duck. Callers add audio attributes before
        // building.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static void registerReceiverCompat(Context context, BroadcastReceiver instance, IntentFilter filter, int flags) {
        context.registerReceiver(instance, filter, flags);
    }

    public static void setColorMode(Configuration systemConf, int colorMode) {
        systemConf.colorMode = colorMode;
    }

    public static void abandonFocus(AudioManager manager, AudioFocusRequest focusRequest) {
        // TtsProgressListener builds a fresh request with the same attributes for this call rather
        // than keeping the one it requested.
        manager.abandonAudioFocusRequest(focusRequest);
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    public static NotificationChannel getGmsAvailabilityChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createFcmFallbackChannel(String title) {
        NotificationChannel channel = new NotificationChannel("fcm_fallback_notification_channel", title, NotificationManager.IMPORTANCE_DEFAULT);
        return channel;
    }
}
