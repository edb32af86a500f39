/*
 * Keeps the app's route work running as a foreground service with an ongoing, silent notification
 * that reopens the launcher screen when tapped. Both onCreate and onStartCommand call
 * startForegroundNotification. That method does nothing until the map reports ready, then promotes
 * the service once and records the promotion in foregroundStarted. On Android 10 and later the
 * promotion also needs fine location permission, so a call made without it leaves the flag false
 * and a later start command tries again. onDestroy undoes the promotion, unregisters the stop
 * receiver and removes any overlay view still attached to the window manager.
 */
package com.albetia.smarttruckroute4.services;

import app.tasks.AnnounceCompletionListener;

import androidx.core.content.ContextCompat;

import app.receivers.DelegatingReceiver;

import app.location.RouteBinder;

import app.chatbot.MapUtils;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.InvalidForegroundServiceTypeException;
import android.app.MissingForegroundServiceTypeException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SplashActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RouteUpdateService extends Service {
    public static final int notificationFlag;
    /**
     * Set only after a promotion call returns without throwing. It stops later start commands from
     * building the channel and notification again, and tells onDestroy whether stopForeground is
     * needed.
     */
    public boolean foregroundStarted = false;

    public View overlayView;
    public WindowManager.LayoutParams overlayParams;

    static {
        notificationFlag = 0;
    }

    public final DelegatingReceiver stopReceiver = new DelegatingReceiver(this, 23);

    public final void startForegroundNotification() {
        // Both conditions gate the whole method: before the map is ready nothing is built, and
        // once promoted, repeat calls return at once.
        if ((Application.isMapReady() && !foregroundStarted)) {
            // Notification channels exist from Android 8.0. The channel must be created before a
            // notification naming it is posted, and its id must match the one given to the builder
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("com.albetia.smarttruckroute4.2",
                        getString(R.string.background_notif_channel_title), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(getString(R.string.background_notif_channel_descr));
                notificationChannel.setShowBadge(false);
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            Intent notificationIntent = new Intent(this, SplashActivity.class).setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Android 12 and later reject a PendingIntent without a mutability flag, hence
            // FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT refreshes an existing one with request code 0
            // instead of creating another.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    "com.albetia.smarttruckroute4.2")
                    .setContentTitle(getString(R.string.background_notif_title))
                    .setContentText("v" + MapUtils.getAppVersion(this))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.tbnr_launcher_notif)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setShowWhen(false);
            builder.setOngoing(true);
            Notification notification = builder.build();

            // only start as a foreground service if location permission is already granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Without the permission no branch runs and foregroundStarted stays false, so the
                // service stays in the background and the next call retries.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // ForegroundServiceStartNotAllowedException exists from Android 12, and
                        // the two service-type exceptions from Android 14, so each catch sits
                        // inside the version check where its class is present. On any caught
                        // failure the message goes to MapUtils.discard and the flag stays false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                    try {
                                        AnnounceCompletionListener.startInForeground(this, notification);
                                        foregroundStarted = true;
                                    } catch (InvalidForegroundServiceTypeException | MissingForegroundServiceTypeException | SecurityException e) {
                                        MapUtils.discard("Exception: " + e.getMessage());
                                    }
                                } else {
                                    AnnounceCompletionListener.startInForeground(this, notification);
                                    foregroundStarted = true;
                                }
                            } catch (ForegroundServiceStartNotAllowedException e) {
                                MapUtils.discard("ForegroundServiceStartNotAllowedException: " + e.getMessage());
                            }
                        } else {
                            AnnounceCompletionListener.startInForeground(this, notification);
                            foregroundStarted = true;
                        }
                    } catch (IllegalArgumentException e) {
                        MapUtils.discard("IllegalArgumentException: " + e.getMessage());
                    }
                }
            } else {
                // Before Android 10 there is no permission check, and the platform startForeground
                // is called directly with a fixed notification id.
                startForeground(1337, notification);
                foregroundStarted = true;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RouteBinder(this);
    }

    @Override
    public void onCreate() {
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        // Teardown runs before super.onDestroy. stopForeground(true) also removes the
        // notification, and an attached overlay view is removed so its window does not outlive the
        // service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);

        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }

        if (overlayView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(overlayView);
            }
            overlayView = null;
        }
        overlayParams = null;

        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command re-runs the promotion check, so a start made before the map was
        // ready or before permission was granted gets another chance.
        startForegroundNotification();

        return super.onStartCommand(intent, flags, startId);
    }
}
