/*
 * Runs account, licence, purchase, alert and settings work on JobIntentService's background thread
 * and reports each outcome as a local broadcast whose action is BROADCAST_ACCOUNT. Static enqueue
 * helpers build an Intent with an action string and EXTRA_PARAM_* extras. onHandleWork dispatches
 * on that action, calls RouteManager or posts to a pair of server URLs through HttpFetcher, and
 * puts the results under the EXTRA_* keys that receivers read. Shared state lives in the MapUtils
 * preferences: a cached account JSON, a saved serial, a loaded-config flag, and e-mails stored
 * under purchase account ids. publishAccount and restoreAccount are reused by several actions, and
 * publishAccount may hand its work off to restoreAccount.
 */
package com.albetia.smarttruckroute4.services;

import app.intents.IntentFactory;

import androidx.core.app.JobIntentService;

import app.billing.HttpFetcher;
import app.billing.PurchaseData;

import app.route.AccountInfo;
import app.route.AlertsResult;
import app.route.ProductSkusResult;
import app.route.RouteManager;

import app.settings.SettingsPrefs;

import app.chatbot.MapUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import androidx.fragment.app.FragmentActivity;

import com.albetia.smarttruckroute4.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountJobIntentService extends JobIntentService {
    /**
     * Public constant assigned in the static block below; nothing in this class reads it.
     */
    public static final int RESULT_SUCCESS;

    static {
        RESULT_SUCCESS = 0;
    }

    /**
     * These action strings select the branch in onHandleWork, and an intent with any other action
     * is ignored. Enqueue helpers in this class exist only for GET_ACCOUNT,
     * SET_REGISTRATION_STATUS and LOAD_CONFIG.
     */
    private static final String ACTION_GET_ACCOUNT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.get_account";
    private static final String ACTION_ACTIVATE_ACCOUNT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.activate_account";
    private static final String ACTION_RESTORE_ACCOUNT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.restore_account";
    private static final String ACTION_IS_REGISTRATION_REQUIRED =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.get_is_registration_required";
    private static final String ACTION_SET_REGISTRATION_STATUS =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.set_registration_status";
    private static final String ACTION_PRODUCT_SKUS =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.get_product_skus";
    private static final String ACTION_SUBSCRIBE =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.subscribe";
    private static final String ACTION_ALERT_NOTIFICATIONS =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.get_alert_notifications";
    public static final String ACTION_ACTIVATE_LICENSE =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.activate_license";
    public static final String ACTION_LOAD_CONFIG =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.load_config";

    /**
     * Keys for extras on the incoming work intent. The handler reads request codes with a default
     * of -1 when the key is absent.
     */
    public static final String EXTRA_PARAM_REQUEST_CODE =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_request_code";
    private static final String EXTRA_PARAM_EMAIL =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_email";
    private static final String EXTRA_PARAM_ORDERID =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_orderid";
    private static final String EXTRA_PARAM_PHONE =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_phone";
    private static final String EXTRA_PARAM_REGISTRATION =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_registration";
    private static final String EXTRA_PARAM_PURCHASE_DATA =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_purchase_data";
    private static final String EXTRA_PARAM_REFRESH =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_refresh";
    private static final String EXTRA_BUNDLE =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra.bundle";

    /**
     * Action of every broadcast this class sends. Receivers tell results apart by which EXTRA_*
     * key is present, and by EXTRA_REQUEST_CODE in the branches that echo it.
     */
    public static final String BROADCAST_ACCOUNT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service";
    public static final String EXTRA_REQUEST_CODE =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_request_code";
    public static final String EXTRA_ACCOUNT_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_account_result";
    public static final String EXTRA_RESTORE_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_restore_result";
    public static final String EXTRA_IS_REGISTRATION_REQUIRED_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_is_registration_required_result";
    public static final String EXTRA_IS_REGISTRATION_REQUIRED_IFTA_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_is_registration_required_ifta_result";
    public static final String EXTRA_SET_REGISTRATION_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_set_registration_result";
    public static final String EXTRA_PRODUCT_SKUS_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_product_skus_result";
    public static final String EXTRA_ACTIVATE_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_activate_result";
    private static final String EXTRA_SUBSCRIBE_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_subscribe_result";
    private static final String EXTRA_SUBSCRIBE_PURCHASE_DATA =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_subscribe_purchase_data";
    private static final String EXTRA_WAS_FROM_PHONE =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_was_from_phone";
    private static final String EXTRA_ALERT_NOTIFICATION_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_alert_notification_result";
    private static final String EXTRA_ALERT_NOTIFICATION_REFRESH_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_alert_notification_refresh_result";
    public static final String EXTRA_ACTIVATE_LICENSE_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_activate_license_result";
    public static final String EXTRA_ORIG_PHONE =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_orig_phone";

    private static final String EXTRA_ORIG_EMAIL =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_orig_email";
    private static final String EXTRA_ORIG_ORDERID =
            "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_orig_orderid";

    /**
     * Restore result sent by restoreAccount when it got neither an e-mail/order-id pair nor a
     * phone, so no restore ran.
     */
    private static final int DEFAULT_RESULT = 1;

    /**
     * Enqueues a get-account job with no request-code extra, so the handler reads -1 and the
     * account broadcast echoes -1. Every helper here passes the same job id, 2147477647, because
     * JobIntentService expects one fixed id per service class.
     */
    public static void enqueueGetAccountFromFragment(FragmentActivity host) {
        Context context = host.getApplicationContext();
        JobIntentService.enqueueWork(
                context,
                AccountJobIntentService.class,
                2147477647,
                IntentFactory.create(context, AccountJobIntentService.class, ACTION_GET_ACCOUNT));
    }

    /**
     * requestCode comes back as EXTRA_REQUEST_CODE on the account broadcast, so a caller can pick
     * out the reply to its own request.
     */
    public static void enqueueGetAccount(Context context, int requestCode) {
        context = context.getApplicationContext();
        JobIntentService.enqueueWork(
                context,
                AccountJobIntentService.class,
                2147477647,
                new Intent(context, AccountJobIntentService.class)
                        .putExtra(AccountJobIntentService.EXTRA_PARAM_REQUEST_CODE, requestCode)
                        .setAction(AccountJobIntentService.ACTION_GET_ACCOUNT));
    }

    /**
     * Enqueues an update of the registration status to reg. The reply carries
     * EXTRA_SET_REGISTRATION_RESULT, which is true only when RouteManager returns 1.
     */
    public static void enqueueSetRegistrationStatus(Context context, int requestCode,
            String reg) {
        context = context.getApplicationContext();
        JobIntentService.enqueueWork(
                context,
                AccountJobIntentService.class,
                2147477647,
                new Intent(context, AccountJobIntentService.class)
                        .setAction(AccountJobIntentService.ACTION_SET_REGISTRATION_STATUS)
                        .putExtra(AccountJobIntentService.EXTRA_PARAM_REGISTRATION, reg)
                        .putExtra(AccountJobIntentService.EXTRA_PARAM_REQUEST_CODE, requestCode));
    }

    /**
     * Returns true when it enqueued a config import and false when PREFS_LOADED_CONFIG is already
     * set. The handler sets that flag whether or not the import found anything, so once the
     * handler has run, later calls return false.
     */
    public static boolean loadConfigIfNeeded(Context context, int requestCode) {
        SharedPreferences prefs = MapUtils.getPreferences(context);
        boolean hasLoadConfig = prefs.getBoolean("PREFS_LOADED_CONFIG", false);
        if (!hasLoadConfig) {
            context = context.getApplicationContext();
            JobIntentService.enqueueWork(
                    context,
                    AccountJobIntentService.class,
                    2147477647,
                    new Intent(context, AccountJobIntentService.class)
                            .putExtra(AccountJobIntentService.EXTRA_PARAM_REQUEST_CODE, requestCode)
                            .setAction(AccountJobIntentService.ACTION_LOAD_CONFIG));
            return true;
        }
        return false;
    }

    @Override
    public final void onHandleWork(Intent intent) {
        // The branches are independent, and an action that matches none of them does nothing and
        // sends no broadcast.
        final String action = intent.getAction();

        if (ACTION_IS_REGISTRATION_REQUIRED.equals(action)) {
            final int requestCode = intent.getIntExtra(
                    EXTRA_PARAM_REQUEST_CODE, -1);
            // The two entries go out as the general registration result and the IFTA registration
            // result, together with the caller's request code.
            final int[] regRef = RouteManager.getInstance().getRegistrationRequired();
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(BROADCAST_ACCOUNT)
                            .putExtra(EXTRA_IS_REGISTRATION_REQUIRED_RESULT, regRef[0])
                            .putExtra(EXTRA_IS_REGISTRATION_REQUIRED_IFTA_RESULT, regRef[1])
                            .putExtra(EXTRA_REQUEST_CODE, requestCode)
            );

        } else if (ACTION_SET_REGISTRATION_STATUS.equals(action)) {
            final String registration = intent.getStringExtra(EXTRA_PARAM_REGISTRATION);
            final int requestCode = intent.getIntExtra(
                    EXTRA_PARAM_REQUEST_CODE, -1);
            final int response = RouteManager.getInstance().setRegistrationStatus(registration);
            // Only a response of 1 counts as success; any other value becomes false.
            final boolean result = (response == 1);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(BROADCAST_ACCOUNT)
                            .putExtra(EXTRA_SET_REGISTRATION_RESULT, result)
                            .putExtra(EXTRA_REQUEST_CODE, requestCode)
            );

        } else if (ACTION_ALERT_NOTIFICATIONS.equals(action)) {
            final boolean isRefresh = intent.getBooleanExtra(EXTRA_PARAM_REFRESH, false);
            RouteManager manager = RouteManager.getInstance();
            // This guard throws if the code runs on the main looper, because the HTTP call below
            // blocks.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Don't run this on the UI thread!");
            }
            HttpFetcher http = IntentFactory.createFetcher(
                    "https://server-a.example/truckroutes2/services/getAlertsGooglePlay_ii.php",
                    "https://server-b.example/truckroutes2/services/getAlertsGooglePlay_ii.php");
            // Sends a POST with a 5 s connect timeout and a 60 s read timeout; the device hash is
            // the only parameter.
            http.usePost = true;
            http.connectTimeout = 5000;
            http.readTimeout = 60000;
            http.doInput = true;
            http.addParam("userid", manager.getDeviceHash("ttt"));
            AlertsResult ret;
            // If the request fails or the body is malformed JSON, ret stays null and the broadcast
            // carries a null result, so receivers must handle null.
            if (http.execute()) {
                try {
                    JSONObject json = new JSONObject(http.getResponseBody());
                    JSONObject status = json.getJSONObject("status");
                    int code = status.getInt("code");
                    String message = null;
                    String everyone = null;
                    String expiring = null;
                    String user = null;
                    String version = null;
                    String updateMessage = null;
                    // With code 200, each alert text that is present has every "|" turned into
                    // CRLF and is then trimmed. For example, "Road closed|Detour " becomes "Road
                    // closed\r\nDetour". Absent keys leave null. Any other code keeps only
                    // status.message.
                    if (code == 200) {
                        JSONObject alerts = json.getJSONObject("alerts");
                        everyone = alerts.has("everyone")
                                ? alerts.getString("everyone").replace("|", "\r\n").trim() : null;
                        expiring = alerts.has("expiring")
                                ? alerts.getString("expiring").replace("|", "\r\n").trim() : null;
                        user = alerts.has("user")
                                ? alerts.getString("user").replace("|", "\r\n").trim() : null;
                        if (alerts.has("update")) {
                            JSONObject update = alerts.getJSONObject("update");
                            // The update message is read only when a version is present, so an
                            // upd_msg without a version is dropped.
                            if (update.has("version")) {
                                version = update.getString("version");
                                updateMessage = update.has("upd_msg")
                                        ? update.getString("upd_msg").replace("|", "\r\n").trim() : null;
                            }
                        }
                    } else {
                        message = status.getString("message");
                    }
                    ret = new AlertsResult(code, message, everyone, expiring, user, version, updateMessage);
                } catch (JSONException e) {
                    ret = null;
                }
            } else {
                ret = null;
            }
            // isRefresh selects which extra key carries the result, so a receiver can tell a
            // refresh from a first load.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACCOUNT)
                    .putExtra(isRefresh ? EXTRA_ALERT_NOTIFICATION_REFRESH_RESULT : EXTRA_ALERT_NOTIFICATION_RESULT, ret));

        } else if (ACTION_GET_ACCOUNT.equals(action)) {
            final int requestCode = intent.getIntExtra(
                    EXTRA_PARAM_REQUEST_CODE, -1);
            // publishAccount may send a restore broadcast instead, when it recovers an account
            // stored under an older serial.
            publishAccount(requestCode);

        } else if (ACTION_ACTIVATE_ACCOUNT.equals(action)) {
            final String email = intent.getStringExtra(EXTRA_PARAM_EMAIL);
            final String orderId = intent.getStringExtra(EXTRA_PARAM_ORDERID);
            // If the e-mail or the order id is missing, nothing is sent and a waiting receiver
            // gets no reply.
            if (email != null && orderId != null) {
                RouteManager manager = RouteManager.getInstance();
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalStateException("Don't run this on the UI thread!");
                }
                HttpFetcher http = IntentFactory.createFetcher(
                        "https://server-a.example/truckroutes2/orders/activate.php",
                        "https://server-b.example/truckroutes2/orders/activate.php");
                http.usePost = true;
                http.connectTimeout = 5000;
                http.readTimeout = 60000;
                http.doInput = true;
                http.addParam("serial", manager.getDeviceHash("ttt"));
                http.addParam("email", email);
                http.addParam("order_id", orderId);
                // Result codes are 0 when the server's "code" is 200, 1 for any other code, 2 when
                // the body is not JSON or the code is not a number, and 4 when the request itself
                // fails. For example, a body of {"code":"403"} gives 1.
                int result = 0;
                if (http.execute()) {
                    try {
                        if (Integer.parseInt(new JSONObject(http.getResponseBody()).getString("code")) != 200) {
                            result = 1;
                        }
                    } catch (JSONException | NumberFormatException e) {
                        result = 2;
                    }
                } else {
                    result = 4;
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent(BROADCAST_ACCOUNT)
                                .putExtra(EXTRA_ACTIVATE_RESULT, result));
            }

        } else if (ACTION_RESTORE_ACCOUNT.equals(action)) {
            final String email = intent.getStringExtra(EXTRA_PARAM_EMAIL);
            final String orderId = intent.getStringExtra(EXTRA_PARAM_ORDERID);
            final String phone = intent.getStringExtra(EXTRA_PARAM_PHONE);
            // Missing extras are passed on as null. restoreAccount then takes the e-mail path,
            // else the phone path, else reports DEFAULT_RESULT.
            restoreAccount(email, orderId, phone);

        } else if (ACTION_PRODUCT_SKUS.equals(action)) {
            RouteManager.getInstance();
            String packageName = getPackageName();
            HttpFetcher http = new HttpFetcher();
            http.addUrl("https://server-a.example/truckroutes2/orders/products.php");
            http.addUrl("https://server-b.example/truckroutes2/orders/products.php");
            http.usePost = true;
            http.addParam("package", packageName);
            http.addParam("platform", "android");
            http.connectTimeout = 5000;
            http.readTimeout = 60000;
            http.doInput = true;
            int code;
            String message;
            String[] skus = null;
            // The broadcast code is the server's own code when the body parses, 500 with the
            // exception message when it does not, and 404 with "Server Error" when the request
            // fails. skus is filled only for a 200 response that has a products array.
            if (http.execute()) {
                try {
                    JSONObject json = new JSONObject(http.getResponseBody());
                    code = json.getInt("code");
                    message = json.getString("message");
                    if (code == 200 && json.has("products")) {
                        JSONArray products = json.getJSONArray("products");
                        int length = products.length();
                        skus = new String[length];
                        // If an entry midway lacks "sku", the catch sets the code to 500 but skus
                        // keeps the partly filled array, so readers should check the code before
                        // using the list.
                        for (int index = 0; index < length; index++) {
                            skus[index] = products.getJSONObject(index).getString("sku");
                        }
                    } else {
                        skus = null;
                    }
                } catch (JSONException e) {
                    message = e.getMessage();
                    code = 500;
                }
            } else {
                code = 404;
                message = "Server Error";
            }
            ProductSkusResult ret = new ProductSkusResult(skus, code, message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACCOUNT)
                    .putExtra(EXTRA_PRODUCT_SKUS_RESULT, ret));

        } else if (ACTION_SUBSCRIBE.equals(action)) {
            final Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
            // If the bundle or its purchase list is missing, the action is dropped without any
            // broadcast.
            if (bundle != null && bundle.containsKey(EXTRA_PARAM_PURCHASE_DATA)) {
                List<PurchaseData> purchases =
                        (List<PurchaseData>) MapUtils.getParcelableListFromBundle(bundle, EXTRA_PARAM_PURCHASE_DATA, PurchaseData.class);
                if (purchases != null) {
                    // Account ids whose stored e-mail can be forgotten afterwards.
                    ArrayList<String> rejectOrderIds = new ArrayList<>();

                    final Locale locale = Locale.US;
                    final String model = Build.MANUFACTURER + " " + Build.MODEL + " v751";
                    // Each purchase is verified on its own and gets its own broadcast that carries
                    // the purchase itself, so receivers can match each result to its purchase. A
                    // JSONException while building the payload skips that purchase, and it gets no
                    // broadcast.
                    for (PurchaseData purchase : purchases) {
                        final JSONObject jsonPayload = new JSONObject();
                        try {
                            jsonPayload.put("pmodel", model);

                            // The e-mail is stored in the preferences under the obfuscated account id.
                            String origObfuscateAccountId = purchase.obfuscatedAccountId;
                            String obfuscateProfileId = purchase.obfuscatedProfileId;
                            // An empty account id skips the preference lookup, which leaves
                            // deviceEmail null and the result at 1.
                            String deviceEmail = TextUtils.isEmpty(origObfuscateAccountId)
                                    ? null
                                    : MapUtils.getPreferences(AccountJobIntentService.this)
                                    .getString(origObfuscateAccountId, null);
                            if (TextUtils.isEmpty(obfuscateProfileId)) {
                                obfuscateProfileId = null;
                            }
                            // When the purchase has no profile id, the device hash is sent as pkey
                            // instead.
                            if (TextUtils.isEmpty(obfuscateProfileId)) {
                                obfuscateProfileId =
                                        RouteManager.getInstance().getDeviceHash("ttt");
                            }
                            int result;
                            // Without a stored e-mail the purchase is never sent for verification,
                            // and result 1 is reported for it.
                            if (TextUtils.isEmpty(deviceEmail) || TextUtils.isEmpty(obfuscateProfileId)) {
                                result = 1;
                            } else {
                                jsonPayload.put("DeviceEmail", deviceEmail);
                                jsonPayload.put("pkey", obfuscateProfileId);
                                result = RouteManager.getInstance().verifyPurchase(
                                        purchase.purchaseData, purchase.signature, jsonPayload.toString());
                            }
                            LocalBroadcastManager.getInstance(this).sendBroadcast(
                                    new Intent(BROADCAST_ACCOUNT)
                                            .putExtra(EXTRA_SUBSCRIBE_RESULT, result)
                                            .putExtra(EXTRA_SUBSCRIBE_PURCHASE_DATA, purchase));
                            // A verification result of 0 or -6 marks the stored e-mail under that
                            // account id for removal; any other result keeps the entry.
                            if (result == -6 || result == 0) {
                                rejectOrderIds.add(origObfuscateAccountId);
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                    if (!rejectOrderIds.isEmpty()) {
                        // Duplicate ids are removed through a HashSet, and the keys are then
                        // deleted in a single apply.
                        ArrayList<String> orderIds = new ArrayList<>(new HashSet<>(rejectOrderIds));
                        SharedPreferences.Editor edit = MapUtils.getPreferences(AccountJobIntentService.this).edit();
                        for (String orderId : orderIds) {
                            edit.remove(orderId);
                        }
                        edit.apply();
                    }
                }
            }
        } else if (ACTION_ACTIVATE_LICENSE.equals(action)) {
            final String orderId = intent.getStringExtra(EXTRA_PARAM_ORDERID);
            final String phone = intent.getStringExtra(EXTRA_PARAM_PHONE);
            // Both the order id and the phone must be non-empty; otherwise nothing is broadcast.
            if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(phone)) {
                Intent activateIntent = new Intent(BROADCAST_ACCOUNT);
                // A restore by phone is tried first. If it returns 0, the server step is skipped
                // and both the restore result and the license result read 0.
                int result = RouteManager.getInstance().restoreByPhone(phone);
                if (result == 0) {
                    // Restore success.
                    activateIntent.putExtra(EXTRA_RESTORE_RESULT, result);
                } else {
                    // Otherwise activate the license on the server.
                    HttpFetcher http = IntentFactory.createFetcher(
                            "https://server-a.example/truckroutes2/orders/license.php",
                            "https://server-b.example/truckroutes2/orders/license.php");
                    http.usePost = true;
                    http.connectTimeout = 5000;
                    http.readTimeout = 60000;
                    http.doInput = true;
                    http.addParam("serial", RouteManager.getInstance().getDeviceHash("ttt"));
                    http.addParam("id", orderId);
                    // The license result is 4 when the request fails, -2 when the body is not JSON
                    // or its code is not a number, 0 on code 200, and 1 on any other code.
                    if (http.execute()) {
                        result = -2;
                        try {
                            JSONObject json = new JSONObject(http.getResponseBody());
                            int code = Integer.parseInt(json.getString("code"));
                            if (code == 200) {
                                // Activation succeeded; register the phone number.
                                boolean isSet = RouteManager.getInstance().setRegistrationStatus(phone) == 1;
                                activateIntent.putExtra(
                                        EXTRA_SET_REGISTRATION_RESULT, isSet);
                                result = 0;
                            } else {
                                result = 1;
                            }
                        } catch (JSONException | NumberFormatException jsonException) {
                        }
                    } else {
                        // Server is down!
                        result = 4;
                    }
                }
                // The original order id and phone are echoed back with the result in every case.
                LocalBroadcastManager.getInstance(this).sendBroadcast(activateIntent
                        .putExtra(EXTRA_ACTIVATE_LICENSE_RESULT, result)
                        .putExtra(EXTRA_ORIG_ORDERID, orderId)
                        .putExtra(EXTRA_ORIG_PHONE, phone)
                );
            }
        } else if (ACTION_LOAD_CONFIG.equals(action)) {
            final int requestCode = intent.getIntExtra(
                    EXTRA_PARAM_REQUEST_CODE, -1);
            // Values are staged in one editor and applied after the cursor work ends, so rows read
            // before an exception are still saved.
            SharedPreferences.Editor edit = MapUtils.getPreferences(this).edit();
            boolean found = false;
            // Settings are read from another app's content provider under this authority. If the
            // provider is absent, query returns null, and if access is denied it throws
            // SecurityException; both cases import nothing.
            Uri uri = Uri.withAppendedPath(
                    Uri.parse("content://com.albetia.smarttruckroutelicensor.SettingsContentProvider"),
                    "prefs"
            );
            try {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (MapUtils.moveToFirstSafely(cursor)) {
                            // getColumnIndexOrThrow raises IllegalArgumentException when a column
                            // is missing, and the catch below ends the import with whatever was
                            // read so far.
                            final int iKey = cursor.getColumnIndexOrThrow("key");
                            final int iValue = cursor.getColumnIndexOrThrow("value");
                            do {
                                // Rows with a null key or a null value are skipped and do not set
                                // found.
                                if (!cursor.isNull(iKey) && !cursor.isNull(iValue)) {
                                    String key = cursor.getString(iKey);
                                    int intVal = cursor.getInt(iValue);
                                    // Integer.MAX_VALUE and Integer.MIN_VALUE encode true and false.
                                    if (intVal == Integer.MAX_VALUE || intVal == Integer.MIN_VALUE) {
                                        edit.putBoolean(key, intVal == Integer.MAX_VALUE);
                                    } else {
                                        // Any other integer is stored as its decimal string, so a
                                        // value of 15 is saved as "15" and readers must parse it
                                        // back.
                                        edit.putString(key, Integer.toString(intVal));
                                    }
                                    found = true;
                                }
                            } while (cursor.moveToNext());
                        }
                    } catch (IllegalArgumentException ignored) {
                    } finally {
                        cursor.close();
                    }
                }
            } catch (SecurityException ignored) {
            }
            // The flag is set even when nothing was imported or the provider could not be reached,
            // so loadConfigIfNeeded never enqueues this again.
            edit.putBoolean("PREFS_LOADED_CONFIG", true);
            edit.apply();
            // If values were imported, MainActivity is scheduled to start 500 ms later in a
            // cleared task and no account broadcast is sent. Otherwise the account is published at
            // once with the caller's request code.
            if (found) {
                // Restart the app so the imported settings take effect.
                AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alarmMgr != null) {
                    // An RTC alarm does not wake the device, so if the device is asleep the
                    // restart waits until it wakes.
                    alarmMgr.set(
                            AlarmManager.RTC,
                            System.currentTimeMillis() + 500L,
                            PendingIntent.getActivity(
                                    getApplicationContext(),
                                    123456,
                                    new Intent(getApplicationContext(), MainActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            } else {
                publishAccount(requestCode);
            }
        }
    }

    /**
     * Looks up the current account and broadcasts it with requestCode, with two detours. Status 0
     * tries to recover an account stored under an earlier serial, and status -1 falls back to the
     * cached copy. Any other status refreshes that cache. The recovery path throws if it is called
     * on the main thread.
     */
    public final void publishAccount(int requestCode) {
        AccountInfo result = RouteManager.getInstance().getCurrentAccount();
        int status = result.status;
        if (status == 0) {
            RelativeSizeSpan span = SettingsPrefs.enlargedSpan;
            // Try to recover the account saved under a previous serial.
            final String origSerial = MapUtils.getPreferences(this).getString("PREFS_SAVED_SERIAL", null);
            // Recovery runs only when a serial was saved and that serial differs from the current
            // device hash.
            if (!TextUtils.isEmpty(origSerial)
                    && !origSerial.equals(RouteManager.getInstance().getDeviceHash("ttt"))) {
                RouteManager.getInstance();
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalStateException("Don't run this on the UI thread!");
                }
                AccountInfo tempResult = RouteManager.getAccount(origSerial);
                // If the old serial's account has status 1, restoreAccount runs with its e-mail
                // and order id and this method returns. The receiver then gets a restore result
                // instead of EXTRA_ACCOUNT_RESULT.
                if (tempResult.status == 1) {
                    restoreAccount(tempResult.email, tempResult.orderId, null);
                    return;
                }
            }
        }
        String json = "";
        // A status of -1 is never cached. The broadcast carries the cached account if it parses,
        // and otherwise the -1 result itself. Missing fields take their opt defaults, for example
        // an errorCode of 500.
        if (status == -1) {
            // Use the cached result as a last resort.
            final String jsonString = MapUtils.getPreferences(this).getString(
                    "PREFS_CACHED_ACCOUNT", "");
            if (!TextUtils.isEmpty(jsonString)) {
                AccountInfo tempResult;
                try {
                    final JSONObject jsonObj = new JSONObject(jsonString);
                    // The cache is written with isCached set to true, so an account loaded from it
                    // reports itself as cached.
                    tempResult = new AccountInfo(
                            jsonObj.optInt("status", -1),
                            jsonObj.optString("serial", ""),
                            jsonObj.optString("email", ""),
                            jsonObj.optString("orderId", ""),
                            jsonObj.optString("phone", ""),
                            jsonObj.optString("expiration", ""),
                            jsonObj.optInt("errorCode", 500),
                            jsonObj.optString("errorMsg", ""),
                            jsonObj.optBoolean("isCached", false));
                } catch (JSONException ignored) {
                    tempResult = null;
                }
                if (tempResult != null) {
                    result = tempResult;
                }
            }
        } else {
            // Every status other than -1 is written to PREFS_CACHED_ACCOUNT, including 0 when no
            // recovery took place. The live result, not the cached copy, is what gets broadcast.
            try {
                JSONObject jsonObj = new JSONObject()
                        .put("status", status)
                        .put("serial", result.serial)
                        .put("email", result.email)
                        .put("orderId", result.orderId)
                        .put("phone", result.phone)
                        .put("expiration", result.expiration)
                        .put("errorCode", result.errorCode)
                        .put("errorMsg", result.errorMsg)
                        .put("isCached", true);
                json = jsonObj.toString();
            } catch (JSONException ignored) {
            }
            if (!TextUtils.isEmpty(json)) {
                MapUtils.getPreferences(this).edit().putString("PREFS_CACHED_ACCOUNT", json).apply();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST_ACCOUNT)
                        .putExtra(EXTRA_ACCOUNT_RESULT, result)
                        .putExtra(EXTRA_REQUEST_CODE, requestCode)
        );
    }

    /**
     * Restores an account either by e-mail and order id through the transfers endpoint, or by
     * phone through RouteManager, and broadcasts the result. The e-mail path wins whenever both
     * the e-mail and the order id are present, and the phone is used only otherwise.
     */
    public final void restoreAccount(String email, String orderId, String phone) {
        Intent broadcast = new Intent(BROADCAST_ACCOUNT);
        Integer result = null;
        // Both values must be non-null for the server path; if only one is given, control falls
        // through to the phone check.
        if (email != null && orderId != null) {
            RouteManager manager = RouteManager.getInstance();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Don't run this on the UI thread!");
            }
            HttpFetcher http = IntentFactory.createFetcher(
                    "https://server-a.example/truckroutes2/orders/transfers.php",
                    "https://server-b.example/truckroutes2/orders/transfers.php");
            http.usePost = true;
            http.connectTimeout = 5000;
            http.readTimeout = 60000;
            http.doInput = true;
            http.addParam("serial", manager.getDeviceHash("ttt"));
            http.addParam("platform", "android");
            http.addParam("email", email);
            http.addParam("order_id", orderId);
            int transferResult;
            // Server codes map to restore results as follows: 200 gives 0, 406 gives -5, 409 gives
            // -6, 403 gives -4, and 404 gives -3. Any other or unparseable code gives 2, and a
            // failed request gives 4. For example, {"code":"409"} yields -6.
            if (http.execute()) {
                try {
                    int code = Integer.parseInt(new JSONObject(http.getResponseBody()).getString("code"));
                    if (code == 200) {
                        transferResult = 0;
                    } else if (code == 406) {
                        transferResult = -5;
                    } else if (code == 409) {
                        transferResult = -6;
                    } else if (code == 403) {
                        transferResult = -4;
                    } else if (code == 404) {
                        transferResult = -3;
                    } else {
                        transferResult = 2;
                    }
                } catch (JSONException | NumberFormatException e) {
                    transferResult = 2;
                }
            } else {
                transferResult = 4;
            }
            result = transferResult;
            // The e-mail and order id are echoed on the server path, while the phone path echoes
            // the phone instead.
            broadcast
                    .putExtra(EXTRA_ORIG_EMAIL, email)
                    .putExtra(EXTRA_ORIG_ORDERID, orderId);
        } else if (phone != null) {
            result = RouteManager.getInstance().restoreByPhone(phone);
            broadcast.putExtra(EXTRA_ORIG_PHONE, phone);
        }
        // After a successful restore, the registration results are attached only when the first
        // entry equals 401.
        if (result != null && result == 0) {
            final int[] reg = RouteManager.getInstance().getRegistrationRequired();
            if (reg[0] == 401) {
                broadcast
                        .putExtra(EXTRA_IS_REGISTRATION_REQUIRED_RESULT, reg[0])
                        .putExtra(EXTRA_IS_REGISTRATION_REQUIRED_IFTA_RESULT, reg[1]);
            }
        }
        // EXTRA_WAS_FROM_PHONE is true whenever a phone was passed, even when the e-mail path ran.
        // The restore result falls back to DEFAULT_RESULT, which is 1, when neither path ran.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast
                .putExtra(EXTRA_WAS_FROM_PHONE, phone != null)
                .putExtra(EXTRA_RESTORE_RESULT, result != null ? result : DEFAULT_RESULT)
        );
    }
}
