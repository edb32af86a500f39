/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message's metadata, and its data map
 * flattened into a JSON string, are packed into an intent and queued on FirebaseJobIntentService.
 * A token refresh leads to a fresh token fetch whose result goes to CallbackDispatcher.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import app.storage.CallbackDispatcher;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final int DEFAULT_FLAGS = 0;

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        String messageId = remoteMessage.getMessageId();
        String messageType = remoteMessage.getMessageType();
        String from = remoteMessage.getFrom();
        long sentTime = remoteMessage.getSentTime();
        int ttl = remoteMessage.getTtl();
        Map<String, String> data = remoteMessage.getData();
        // Each data pair becomes a string field of one JSON object. A pair that JSONObject rejects
        // is skipped, and the rest of the message is still sent.
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException ignored) {
            }
        }

        String serializedDataJson = jsonObject.toString();
        Context applicationContext = getApplicationContext();
        Intent intent = new Intent(applicationContext, FirebaseJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.action.insert_new_message");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_message_id", messageId);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_message_type", messageType);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_from", from);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_sent_time", sentTime);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_ttl", ttl);
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_data", serializedDataJson);
        // Queued with a fixed job id, because JobIntentService expects the same id for all work
        // sent to one service class.
        JobIntentService.enqueueWork(
                applicationContext,
                FirebaseJobIntentService.class,
                2147481647,
                intent
        );
    }

    @Override
    public final void onNewToken(String s) {
        // The token passed in is not used. The current token is requested again and delivered to a
        // CallbackDispatcher built with this service and 13.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(
                        new CallbackDispatcher(
                                this,
                                13
                        )
                );
    }
}
