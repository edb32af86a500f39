package com.albetia.smarttruckroute4.services;

import compat.IntentBuilder;
import androidx.core.app.JobIntentService;
import compat.NotificationHelper;
import compat.NotifyTask;
import compat.SideChannelManager;

import androidx.core.content.ContextCompat;

import app.billing.HttpFetcher;
import app.chatbot.AppUtils;
import app.route.FirebaseMessagingContract;
import app.route.RouteManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.intents.IntentFactory;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Handles queued messaging work: storing incoming messages, registering the token with the server,
 * reading one stored message, and sending user text.
 */
public class FirebaseJobIntentService extends JobIntentService {

    public static final int jobId = 0;

    public FirebaseJobIntentService() {
        super();
    }


    /**
     * Receivers read a result id of -1 as "no message found".
     */
    public static void broadcastEmptyResult(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service")
                .putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_id", -1));
    }

    /**
     * Unknown or null actions fall through every branch and do nothing; each branch reads only its
     * own extras.
     */
    @Override
    public final void onHandleWork(Intent intent) {
        final String action = intent.getAction();

        if ("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.action.insert_new_message".equals(action)) {

            final String messageId = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_message_id");
            final String messageType = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_message_type");
            final String from = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_from");
            final long sentTime = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_sent_time", -1L);
            final int ttl = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_ttl", -1);
            final String data = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_data");

            final ContentValues values = new ContentValues(6);

            // A row is never inserted without a message id, so every stored message has a non-null
            // id column.
            if (TextUtils.isEmpty(messageId))
                return;

            values.put("_data90", messageId);

            if (!TextUtils.isEmpty(messageType))
                values.put("_data91", messageType);

            if (!TextUtils.isEmpty(from))
                values.put("_data92", from);

            // -1 is the "absent" marker for sent time and ttl, so a real value of -1 is never
            // stored and reads back as missing.
            if (sentTime != -1)
                values.put("_data93", sentTime);

            if (ttl != -1)
                values.put("_data94", ttl);

            if (!TextUtils.isEmpty(data))
                values.put("_data95", data);

            try {
                final Uri result = getContentResolver().insert(FirebaseMessagingContract.CONTENT_URI, values);

                // Speech and the notification happen only when the provider returned a row Uri; a
                // null result is silent.
                if (result != null) {
                    //noinspection deprecation
                    TextToSpeechService.speak(this, getString(R.string.label_tts_new_alerts), TextToSpeech.QUEUE_ADD);

                    String alertMessage = null;

                    if (data != null) {
                        try {
                            final JSONObject jsonObject = new JSONObject(data);
                            // getString throws when the key is missing, which lands in the catch
                            // and leaves alertMessage null, so the generic text is shown.
                            final String tt_message = jsonObject.getString("tt_message");

                            if (!TextUtils.isEmpty(tt_message)) {
                                alertMessage = tt_message;
                            }
                        } catch (JSONException ignored) {
                        }
                    }

                    showNotification(alertMessage);
                }
            } catch (SQLiteFullException e) {
                // A full database is reported through the error broadcast; no speech or
                // notification follows.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
                        .putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e));
            }
        } else if ("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.action.SAVE_TOKEN_TO_SERVER".equals(action)) {
            final String token = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_token");

            // Connect timeout is 5 s and read timeout 60 s; the response body is parsed as JSON
            // only when execute reports success.
            final HttpFetcher request = IntentFactory.createFetcher("https://primary.example/firebase/messaging/register3.php", "https://secondary.example/firebase/messaging/register3.php");
            request.usePost = true;
            request.connectTimeout = 5000;
            request.readTimeout = 60000;
            request.doInput = true;
            request.addParam("serial", RouteManager.getInstance().getDeviceHash("ttt"));
            request.addParam("token", token);
            request.addParam("package", "com.albetia.smarttruckroute4");

            if (request.execute()) {
                try {
                    final JSONObject jsonObject = new JSONObject(request.getResponseBody());
                    final String resultStatus = jsonObject.getString("code");

                    // The token is stored locally only after the server answers with code 200;
                    // otherwise the previously saved token stays.
                    if (HttpURLConnection.HTTP_OK == Integer.parseInt(resultStatus)) {
                        AppUtils.getPreferences(this).edit().putString("FIREBASE_INSTANCE_ID_TOKEN", token).apply();
                    }
                } catch (JSONException ignored) {
                }
            }
        } else if ("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.action.query_unread_message".equals(action)) {
            // With no id extra, the query path ends in "-1" and normally finds no row, giving an
            // empty result.
            final long resultId = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_id", -1);

            final Uri messageUri = FirebaseMessagingContract.CONTENT_URI.buildUpon().appendPath(Long.toString(resultId)).build();

            final Cursor cursor = getContentResolver().query(messageUri, null, null, null, null);

            // A null cursor still produces a reply, so a receiver gets either a result or the
            // empty marker.
            if (cursor == null) {
                broadcastEmptyResult(this);
                return;
            }

            //noinspection TryFinallyCanBeTryWithResources
            try {
                // The read flag is written before the columns are read, but the cursor already
                // holds the row as it was before the update.
                if (AppUtils.moveToFirstSafely(cursor)) {
                    final ContentValues values = new ContentValues(1);

                    values.put("_data96", 1);

                    try {
                        // set read flag
                        getContentResolver().update(messageUri, values, null, null);
                    } catch (SQLiteFullException e) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
                                .putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e));
                        // When marking read fails, no result broadcast is sent at all; the finally
                        // block still closes the cursor.
                        return;
                    }

                    final int message_id = cursor.getColumnIndexOrThrow("_data90");
                    final int message_type = cursor.getColumnIndexOrThrow("_data91");
                    final int from = cursor.getColumnIndexOrThrow("_data92");
                    final int time_sent = cursor.getColumnIndexOrThrow("_data93");
                    final int ttl = cursor.getColumnIndexOrThrow("_data94");
                    final int data = cursor.getColumnIndexOrThrow("_data95");
                    final int is_read = cursor.getColumnIndexOrThrow("_data96");

                    final String resultMessageId = cursor.isNull(message_id) ? null : cursor.getString(message_id);
                    final String resultMessageType = cursor.isNull(message_type) ? null : cursor.getString(message_type);
                    final String resultFrom = cursor.isNull(from) ? null : cursor.getString(from);
                    final Long resultSentTime = cursor.isNull(time_sent) ? null : cursor.getLong(time_sent);
                    final Integer resultTTL = cursor.isNull(ttl) ? null : cursor.getInt(ttl);
                    final String resultData = cursor.isNull(data) ? null : cursor.getString(data);
                    final boolean resultIsRead = !cursor.isNull(is_read);

                    // A null sent time or ttl goes out as -1, the same sentinel the insert branch
                    // uses, so receivers treat -1 as missing.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service")
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_id", resultId)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_message_id", resultMessageId)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_message_type", resultMessageType)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_from", resultFrom)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_sent_time", resultSentTime == null ? -1L : resultSentTime.longValue())
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_ttl", resultTTL == null ? -1 : resultTTL.intValue())
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_data", resultData)
                            .putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_is_read", resultIsRead));
                } else {
                    broadcastEmptyResult(this);
                }
            } finally {
                cursor.close();
            }
        } else if ("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.action.send_message".equals(action)) {
            String message = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_message");

            if (TextUtils.isEmpty(message)) {
                return;
            }

            // Trimming and checking again keeps whitespace-only text from being sent.
            message = message.trim();

            if (TextUtils.isEmpty(message)) {
                return;
            }

            // Server reply fields are only logged; a failed or unparsable reply changes no local
            // state.
            final HttpFetcher request = IntentFactory.createFetcher("https://primary.example/scripts/firebase_xmpp.php", "https://secondary.example/scripts/firebase_xmpp.php");
            request.usePost = true;
            request.connectTimeout = 5000;
            request.readTimeout = 60000;
            request.doInput = true;
            request.addParam("Action", "StoreMessage_android");
            request.addParam("Serial", RouteManager.getInstance().getDeviceHash("ttt"));
            request.addParam("Package", "com.albetia.smarttruckroute4");
            request.addParam("Message", message);

            if (request.execute()) {
                try {
                    final JSONObject jsonObject = new JSONObject(request.getResponseBody());
                    final int status = jsonObject.getInt("status");
                    final String messageRequested = jsonObject.getString("message");
                    Log.i("FirebaseService", String.format("status:%d -- %s", status, messageRequested));
                } catch (JSONException e) {
                }
            } else {
                Log.i("FirebaseService", "Can't reach server");
            }
        }
    }

    // shows the new-message notification, falling back to a generic text when message is empty
    public final void showNotification(String message) {
        // Without notification permission nothing is posted, and on newer platforms the channel is
        // not created either.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Channels exist only from API 26; creating one that already exists just refreshes its
        // name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager;

            if ((notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)) != null) {
                IntentBuilder.prepareChannelSettings();

                final NotificationChannel notificationChannel = IntentBuilder.createChannel(getString(R.string.notification_channel_name_firebase_messages));

                notificationChannel.setDescription(getString(R.string.notification_channel_description_firebase_messages));
                IntentBuilder.configureSound(notificationChannel);
                IntentBuilder.configureVibration(notificationChannel);
                IntentBuilder.configureBadge(notificationChannel);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
        // extras each time. CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward
        // instead of starting another.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_open", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.text_msg_see_new_alerts);
        }

        // On API 26 and later, this channel id decides which channel settings apply to the
        // notification.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.albetia.smarttruckroute4.messages");

        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(getString(R.string.label_tts_new_alerts));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setShowWhen(true);
        builder.setAutoCancel(true);

        final Notification notification = builder.build();

        final NotificationHelper notificationHelper = new NotificationHelper(this);

        final BaseBundle extras = notification.extras;
        final NotificationManager notificationManager = notificationHelper.mNotificationManager;

        // notifications flagged for the side channel are posted through it instead of the manager
        if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
            final NotifyTask notifyTask = new NotifyTask(getPackageName(), notification);

            // The shared side-channel manager is created lazily under the lock, so concurrent
            // callers end up with a single instance.
            synchronized (NotificationHelper.sideChannelLock) {
                if (NotificationHelper.sideChannelManager == null) {
                    NotificationHelper.sideChannelManager = new SideChannelManager(getApplicationContext());
                }
                NotificationHelper.sideChannelManager.handler.obtainMessage(0, notifyTask).sendToTarget();
            }
            // On the side-channel path, any copy posted earlier through the manager under the same
            // tag and id is removed.
            notificationManager.cancel("com.albetia.smarttruckroute4", 1338);
        } else {
            // A fixed tag and id of 1338 mean each new message replaces the previous notification
            // instead of stacking.
            notificationManager.notify("com.albetia.smarttruckroute4", 1338, notification);
        }
    }
}
