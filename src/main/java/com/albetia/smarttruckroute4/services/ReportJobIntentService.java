/*
 * Runs user reports on a background work queue, sending each to the route server through
 * RouteManager.sendReport or, for parking surveys, to a survey script over HTTP, then announces
 * the outcome with local broadcasts. Callers queue work through the static enqueue helpers, which
 * pack the report fields into Intent extras under an action string. onHandleWork reads the action,
 * unpacks the same extras and picks one path. Voice recordings saved in the cache directory are
 * transcribed by a speech recognition service and then sent as "Voice" reports. Result codes go
 * out either on BROADCAST_ACTION or on TTS_BROADCAST_ACTION, depending on the path.
 */
package com.albetia.smarttruckroute4.services;

import app.intents.IntentFactory;

import app.util.ParamSet;

import androidx.core.app.JobIntentService;

import app.validation.ResponseValidator;

import com.google.auth.oauth2.AccessToken;
import app.billing.CloudAuth;
import app.billing.HttpFetcher;
import app.billing.NameValuePair;

import app.chatbot.MapUtils;
import app.chatbot.TimeConstants;

import app.location.IncidentReportFilter;

import app.route.RouteManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every path is chosen in onHandleWork by comparing the Intent action with one of the ACTION_*
 * constants. The extra keys below are private, so the Intents must be built with the names
 * declared here.
 */
public class ReportJobIntentService extends JobIntentService {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Two minutes is 120,000,000,000 ns. The ACTION_REPORT path compares this with the gap between
     * SystemClock.elapsedRealtimeNanos() and the Location's own elapsed-realtime stamp, so device
     * sleep is counted in the gap.
     */
    public static final long LOCATION_MAX_AGE_NANOS = TimeUnit.MINUTES.toNanos(2);

    /**
     * Local broadcast that carries the report, survey and parking survey results, each under its
     * own EXTRA_*_RESULT key.
     */
    private static final String BROADCAST_ACTION =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service";
    private static final String TTS_BROADCAST_ACTION =
            "com.albetia.smarttruckroute4.services.broadcast.text_to_speech_service";
    /**
     * Extra on the TTS broadcast that holds the int result of a voice report, from both voice
     * paths.
     */
    private static final String TTS_EXTRA_VOICE_REPORT_ERROR =
            "com.albetia.smarttruckroute4.services.broadcast.text_to_speech_serviceevent_voice_report_error";

    /**
     * Actions that onHandleWork dispatches on; an Intent with any other action, or with none, is
     * ignored.
     */
    private static final String ACTION_INCIDENT_REPORT =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action.incident_report";
    private static final String ACTION_SURVEY_REPORT =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action.survey_report";

    private static final String ACTION_SURVEY_PARKING_AVAILABILITY =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action.survey_parking_availability";
    private static final String ACTION_REPORT =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action.report";
    private static final String ACTION_UPLOAD_VOICE_RECORDING =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action.upload_voice_recording";
    private static final String ACTION_UPLOAD_VOICE_TRANSCRIPTION =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action.upload_voice_transcription";

    /**
     * Keys of the extras in outgoing broadcasts. Receivers must read the results with these same
     * strings.
     */
    private static final String EXTRA_SURVEY_PARKING_AVAILABILITY_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra_survey_parking_availability_result";
    private static final String EXTRA_REPORT_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra_report_result";
    private static final String EXTRA_REPORT_BUNDLE =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra_report_bundle";
    private static final String EXTRA_SURVEY_REPORT_RESULT =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra_survey_report_result";
    private static final String EXTRA_SURVEY_REPORT_POIID =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.survey_report_poiid";
    private static final String EXTRA_SURVEY_DO_NOT_REQUEST_REVIEW =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.survey_do_not_request_review";
    private static final String EXTRA_SURVEY_GEOPLACE =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.survey_geoplace";

    /**
     * Keys of the extras in incoming work Intents. The enqueue helpers write them and onHandleWork
     * reads them back.
     */
    private static final String EXTRA_PARAM_POSITION =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_position";
    private static final String EXTRA_PARAM_HEADING =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_heading";
    private static final String EXTRA_PARAM_SPEED =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_speed";
    private static final String EXTRA_PARAM_PENDING_REPORT_ID =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_pending_report_id";
    private static final String EXTRA_PARAM_SV_ID =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_sv_id";
    private static final String EXTRA_PARAM_SV_BEARING =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_sv_bearing";
    private static final String EXTRA_PARAM_SUBJECT_POS =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_subject_pos";
    private static final String EXTRA_PARAM_SUBJECT =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_subject";
    private static final String EXTRA_PARAM_BODY =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_body";
    private static final String EXTRA_PARAM_TIMESTAMP =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_timestamp";
    private static final String EXTRA_PARAM_CREATED =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_created";
    private static final String EXTRA_PARAM_GEOPLACE =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_geoplace";
    private static final String EXTRA_PARAM_QUESTION_OPTION_ID =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_question_option_id";
    private static final String EXTRA_PARAM_POIID =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_poiid";
    private static final String EXTRA_PARAM_LOCATION =
            "com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_location";

    /**
     * Queues an instant incident report. heading and speed may be null and are then left out of
     * the Intent, so the handler's hasExtra check turns them back into null and not into -1.
     */
    public static void enqueueIncidentReport(Context context,
                                             LatLon position,
                                             Float heading,
                                             Float speed,
                                             String body,
                                             long timestamp) {
        // Intent and enqueue use the application context, so the queued work does not hold on to
        // the caller's Activity.
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, ReportJobIntentService.class);
        intent.setAction(ACTION_INCIDENT_REPORT);
        intent.putExtra(EXTRA_PARAM_POSITION, position);
        if (heading != null) {
            intent.putExtra(EXTRA_PARAM_HEADING, heading.floatValue());
        }
        if (speed != null) {
            intent.putExtra(EXTRA_PARAM_SPEED, speed.floatValue());
        }
        intent.putExtra(EXTRA_PARAM_BODY, body);
        // Incident reports always carry this fixed subject marker; the caller supplies only the
        // body.
        intent.putExtra(EXTRA_PARAM_SUBJECT, "#instant#");
        intent.putExtra(EXTRA_PARAM_TIMESTAMP, timestamp);
        // Both enqueue helpers pass the same job id. JobIntentService needs one constant id for
        // all work sent to the same service class.
        enqueueWork(applicationContext, ReportJobIntentService.class, 2147471647, intent);
    }

    /**
     * Queues a survey report. Its result is broadcast only when poiId is non-empty, because the
     * handler checks for the POI id extra before it broadcasts.
     */
    public static void enqueueSurveyReport(Context context,
                                           LatLon position,
                                           String subject,
                                           String body,
                                           long timestamp,
                                           String poiId) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, ReportJobIntentService.class);
        intent.setAction(ACTION_SURVEY_REPORT);
        intent.putExtra(EXTRA_PARAM_POSITION, position);
        intent.putExtra(EXTRA_PARAM_SUBJECT, subject);
        intent.putExtra(EXTRA_PARAM_BODY, body);
        intent.putExtra(EXTRA_PARAM_TIMESTAMP, timestamp);
        // An empty or null poiId is left out entirely. The handler then reads null and skips the
        // result broadcast.
        if (!TextUtils.isEmpty(poiId)) {
            intent.putExtra(EXTRA_PARAM_POIID, poiId);
        }
        enqueueWork(applicationContext, ReportJobIntentService.class, 2147471647, intent);
    }

    /**
     * Called by JobIntentService on a worker thread, one Intent at a time, so the blocking network
     * calls below are allowed here. Each branch reads its own extras and sends its own result
     * broadcast.
     */
    @Override
    public final void onHandleWork(Intent intent) {
        String action = intent.getAction();

        if (ACTION_REPORT.equals(action)) {
            LatLon position = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_POSITION, LatLon.class);
            // Missing extras fall back to -1 for the pending id and the subject position, and to 0
            // for the two time fields. These defaults are passed on as they are.
            long pendingReportId = intent.getLongExtra(EXTRA_PARAM_PENDING_REPORT_ID, -1);
            String svId = intent.getStringExtra(EXTRA_PARAM_SV_ID);
            // hasExtra keeps "no bearing" apart from a real value. Without it a missing bearing
            // would arrive as -1.
            Float svBearing = intent.hasExtra(EXTRA_PARAM_SV_BEARING) ?
                    intent.getFloatExtra(EXTRA_PARAM_SV_BEARING, -1.f) : null;
            int subjectPos = intent.getIntExtra(EXTRA_PARAM_SUBJECT_POS, -1);
            String subject = intent.getStringExtra(EXTRA_PARAM_SUBJECT);
            String body = intent.getStringExtra(EXTRA_PARAM_BODY);
            long timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0);
            long created = intent.getLongExtra(EXTRA_PARAM_CREATED, 0);
            Location location = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_LOCATION, Location.class);

            // With no position nothing is sent and nothing is broadcast, so a receiver waiting for
            // this report gets no answer.
            if (position != null) {
                int result;
                RouteManager routeManager = RouteManager.getInstance2();
                LatLon currentPosition = null;
                Float currentSpeed = null;
                Float currentHeading = null;
                // The device's current position, speed and heading are attached only when the
                // Location is less than two minutes old. For example, a fix taken 90 s ago passes;
                // one taken 3 min ago fails, and all three current values stay null.
                if (location != null && SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos() < LOCATION_MAX_AGE_NANOS) {
                    currentPosition = new LatLon(location.getLatitude(), location.getLongitude());
                    if (location.hasSpeed()) {
                        currentSpeed = location.getSpeed();
                    }
                    if (location.hasBearing()) {
                        currentHeading = location.getBearing();
                    }
                }

                // svBearing goes to sendReport in the report's own heading slot. The device's
                // speed and heading go in separately as the current values.
                result = routeManager.sendReport(position, svBearing, subject, body, timestamp, created, currentPosition, currentSpeed, currentHeading);

                // A non-zero result also sends back a bundle with the report's own fields, with
                // svId and svBearing included only when present. A zero result sends the bare
                // code.
                if (result != 0) {
                    Intent localIntent = new Intent(BROADCAST_ACTION);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("position", position);
                    bundle.putLong("pendingReportId", pendingReportId);
                    if (svId != null) {
                        bundle.putString("svId", svId);
                    }
                    if (svBearing != null) {
                        bundle.putFloat("svBearing", svBearing);
                    }
                    bundle.putLong("timestamp", timestamp);
                    bundle.putInt("subjectPos", subjectPos);
                    bundle.putString("subject", subject);
                    bundle.putString("body", body);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent
                            .putExtra(EXTRA_REPORT_RESULT, result)
                            .putExtra(EXTRA_REPORT_BUNDLE, bundle));
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACTION)
                            .putExtra(EXTRA_REPORT_RESULT, result));
                }
            }
        } else if (ACTION_UPLOAD_VOICE_TRANSCRIPTION.equals(action)) {
            // Sends text that is already transcribed as a "Voice" report. position is used both as
            // the report's place and as the device's current position, and created equals
            // timestamp.
            LatLon position = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_POSITION, LatLon.class);
            Float heading = intent.hasExtra(EXTRA_PARAM_HEADING) ?
                    intent.getFloatExtra(EXTRA_PARAM_HEADING, -1.f) : null;
            Float speed = intent.hasExtra(EXTRA_PARAM_SPEED) ?
                    intent.getFloatExtra(EXTRA_PARAM_SPEED, -1.f) : null;
            String body = intent.getStringExtra(EXTRA_PARAM_BODY);
            long timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0);
            RouteManager routeManager = RouteManager.getInstance2();
            int result = routeManager.sendReport(position, null, "Voice", body, timestamp, timestamp, position, speed, heading);
            // On failure the report is handed to TripStatsJobIntentService to be stored as a
            // failed report, with the body and timestamp kept and the other optional fields null.
            if (result != 0) {
                TripStatsJobIntentService.enqueueInsertFailedReport(this, position, null, null, null, timestamp, 0, body);
            }
            // Unlike the other branches, the result is always broadcast here, success or not.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TTS_BROADCAST_ACTION)
                    .putExtra(TTS_EXTRA_VOICE_REPORT_ERROR, result));
        } else if (ACTION_UPLOAD_VOICE_RECORDING.equals(action)) {
            // Tries to upload every matching recording in the cache directory, not just one. body
            // names the recording the caller is waiting for, and only that file affects the
            // broadcast result.
            String body = intent.getStringExtra(EXTRA_PARAM_BODY);
            // listFiles returns null when the directory cannot be read. The loop is then skipped
            // and nothing is broadcast.
            File[] recordings = getCacheDir().listFiles(new IncidentReportFilter());
            // Stays null unless the awaited file is found. Null means no broadcast at all.
            Integer broadcastResult = null;
            if (recordings != null) {
                for (File recording : recordings) {
                    String name = recording.getName();
                    boolean isPending = name.equals(body);
                    if (isPending) {
                        // Set as soon as the awaited file is seen. It stays 1 when a later step
                        // returns early, for example with no token or a failed request, and the
                        // file is then kept.
                        broadcastResult = 1;
                    }
                    // After a 15-character prefix the file name holds the report fields separated by '_'
                    String bits = name.subSequence(15, name.lastIndexOf(".awb")).toString();
                    // For example the fields "1000_47.5_-122.3_12.5_null" split into five values:
                    // time, latitude, longitude, speed and heading.
                    String[] values = bits.split("_");
                    // Names with fewer than five fields can't be parsed, and the file is deleted
                    // at the matching else.
                    if (values.length > 4) {
                        FileInputStream fileInputStream = null;
                        ByteArrayOutputStream byteArrayOutputStream = null;
                        Base64OutputStream base64OutputStream = null;
                        try {
                            long timestamp = Long.parseLong(values[0]);
                            // A recording older than TimeConstants.staleAgeMillis is deleted
                            // without upload and leaves broadcastResult as it was.
                            if (timestamp + TimeConstants.staleAgeMillis < System.currentTimeMillis()) {
                                recording.delete();
                            } else {
                                double latitude = Double.parseDouble(values[1]);
                                double longitude = Double.parseDouble(values[2]);
                                LatLon position = new LatLon(latitude, longitude);
                                // Missing speed or heading is stored as the literal "null" in the
                                // file name and turned back into null here.
                                Float speed = "null".equals(values[3]) ? null : Float.parseFloat(values[3]);
                                Float heading = "null".equals(values[4]) ? null : Float.parseFloat(values[4]);
                                AccessToken accessToken = CloudAuth.getAccessToken(this);
                                // With no access token the file is kept untouched, so a later run
                                // can upload it.
                                if (accessToken != null) {
                                    fileInputStream = new FileInputStream(recording);
                                    byteArrayOutputStream = new ByteArrayOutputStream();
                                    // NO_WRAP writes one line of base64 with no newlines, which
                                    // fits a single JSON string value.
                                    base64OutputStream = new Base64OutputStream(byteArrayOutputStream, Base64.NO_WRAP);
                                    byte[] buffer = new byte[16384];
                                    int length;
                                    while ((length = fileInputStream.read(buffer)) > 0) {
                                        base64OutputStream.write(buffer, 0, length);
                                    }
                                    // Closing the base64 stream writes out the last partial group
                                    // and its padding. The byte array would be cut short if it
                                    // were read before this close.
                                    base64OutputStream.close();
                                    // Each stream is nulled after closing, so the finally block
                                    // does not close it a second time.
                                    base64OutputStream = null;
                                    JSONObject audioObject = new JSONObject();
                                    byte[] bytes = byteArrayOutputStream.toByteArray();
                                    // Base64 output is ASCII only, so decoding it as UTF-8 gives
                                    // the exact encoded text.
                                    String encodedAudio = new String(bytes, StandardCharsets.UTF_8);
                                    audioObject.put("content", encodedAudio);
                                    byteArrayOutputStream.close();
                                    byteArrayOutputStream = null;
                                    fileInputStream.close();
                                    fileInputStream = null;
                                    // The recognition request states US English, AMR wideband
                                    // audio and a 16,000 Hz sample rate; these describe the
                                    // recorded file.
                                    JSONObject configObject = new JSONObject();
                                    configObject.put("languageCode", "en-US");
                                    configObject.put("encoding", "AMR_WB");
                                    configObject.put("sampleRateHertz", 16000);
                                    JSONObject requestObject = new JSONObject();
                                    requestObject.put("config", configObject);
                                    requestObject.put("audio", audioObject);
                                    HttpFetcher httpFetcher = new HttpFetcher();
                                    ParamSet httpFetcherHeaderParamSet = httpFetcher.headers;
                                    httpFetcher.addUrl("https://speech.googleapis.com/v1/speech:recognize");
                                    // The OAuth access token goes in as a bearer token.
                                    httpFetcherHeaderParamSet.items.add(new NameValuePair("Authorization", "Bearer " + accessToken.getTokenValue()));
                                    httpFetcherHeaderParamSet.items.add(new NameValuePair("Content-Type", "application/json"));
                                    httpFetcher.usePost = true;
                                    httpFetcher.postBody = requestObject.toString();
                                    httpFetcher.connectTimeout = 5000;
                                    httpFetcher.readTimeout = 60000;
                                    httpFetcher.doInput = true;
                                    httpFetcher.validator = new ResponseValidator(10);
                                    // If the request fails, the file stays in the cache for a
                                    // later attempt.
                                    if (httpFetcher.execute()) {
                                        JSONObject result = new JSONObject(httpFetcher.getResponseBody());
                                        JSONArray jsonArray = result.optJSONArray("results");
                                        if (jsonArray != null) {
                                            // Takes the top alternative of each result and joins
                                            // them with a period and two spaces. For example,
                                            // "turn left" and "road closed" become "turn left.
                                            // road closed".
                                            StringBuilder overallTranscript = new StringBuilder();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject resultAtIndex = jsonArray.optJSONObject(i);
                                                if (resultAtIndex != null) {
                                                    JSONArray alternativesJSONArray = resultAtIndex.optJSONArray("alternatives");
                                                    if (alternativesJSONArray != null) {
                                                        // Only the first alternative of each result is used.
                                                        JSONObject alternativeAtIndex = alternativesJSONArray.optJSONObject(0);
                                                        if (alternativeAtIndex != null) {
                                                            String transcript = alternativeAtIndex.optString("transcript");
                                                            if (!TextUtils.isEmpty(transcript)) {
                                                                if (overallTranscript.length() > 0) {
                                                                    overallTranscript.append(".  ");
                                                                }
                                                                overallTranscript.append(transcript);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (overallTranscript.length() > 0) {
                                                String overallTranscriptStr = overallTranscript.toString();
                                                // The transcript is sent as a "Voice" report. The
                                                // file is deleted only on result 0; any other code
                                                // keeps it for a retry.
                                                int sendReportResult = RouteManager.getInstance2().sendReport(position, null, "Voice", overallTranscriptStr, timestamp, timestamp, position, speed, heading);
                                                if (isPending) {
                                                    broadcastResult = sendReportResult;
                                                }
                                                if (sendReportResult == 0) {
                                                    recording.delete();
                                                }
                                            } else {
                                                // An empty transcript can never give a report, so
                                                // the file is dropped and the awaited file reports
                                                // 9.
                                                recording.delete();
                                                if (isPending) {
                                                    broadcastResult = 9;
                                                }
                                            }
                                        } else {
                                            // A response with no "results" array is handled like
                                            // an empty transcript.
                                            recording.delete();
                                            if (isPending) {
                                                broadcastResult = 9;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (NumberFormatException | IOException | JSONException e) {
                            // A number that won't parse, a read error or a JSON error deletes the
                            // file, so a broken recording is not retried forever.
                            recording.delete();
                        } finally {
                            // Closes whatever the try block left open after an exception. Close
                            // errors are swallowed so the loop goes on to the next file.
                            if (base64OutputStream != null) {
                                try {
                                    base64OutputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            if (byteArrayOutputStream != null) {
                                try {
                                    byteArrayOutputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } else {
                        recording.delete();
                    }
                }
            }
            // A broadcast goes out only when the awaited recording was among the files.
            if (broadcastResult != null) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TTS_BROADCAST_ACTION)
                        .putExtra(TTS_EXTRA_VOICE_REPORT_ERROR, broadcastResult.intValue()));
            }
        } else if (ACTION_SURVEY_REPORT.equals(action)) {
            // Uses the app's last known location as the current position with no age check, and
            // sends no speed or heading.
            LatLon position = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_POSITION, LatLon.class);
            String subject = intent.getStringExtra(EXTRA_PARAM_SUBJECT);
            String body = intent.getStringExtra(EXTRA_PARAM_BODY);
            long timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0);
            String poiId = intent.getStringExtra(EXTRA_PARAM_POIID);
            Location currentLocation = Application.getLastLocation();
            LatLon currentPosition = currentLocation != null ? new LatLon(currentLocation.getLatitude()
                    , currentLocation.getLongitude()) : null;
            RouteManager routeManager = RouteManager.getInstance2();
            int result = routeManager.sendReport(position, null, subject, body, timestamp, timestamp, currentPosition, null, null);
            // Without a POI id the result is not broadcast.
            if (!TextUtils.isEmpty(poiId)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACTION)
                        .putExtra(EXTRA_SURVEY_REPORT_RESULT, result)
                        .putExtra(EXTRA_SURVEY_REPORT_POIID, poiId));
            }
        } else if (ACTION_INCIDENT_REPORT.equals(action)) {
            // Unlike the other branches, the sendReport result is discarded and no broadcast is
            // sent. position stands in for the current position as well.
            LatLon position = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_POSITION, LatLon.class);
            Float heading = intent.hasExtra(EXTRA_PARAM_HEADING) ?
                    intent.getFloatExtra(EXTRA_PARAM_HEADING, -1.f) : null;
            Float speed = intent.hasExtra(EXTRA_PARAM_SPEED) ?
                    intent.getFloatExtra(EXTRA_PARAM_SPEED, -1.f) : null;
            String subject = intent.getStringExtra(EXTRA_PARAM_SUBJECT);
            String body = intent.getStringExtra(EXTRA_PARAM_BODY);
            long timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0);
            RouteManager routeManager = RouteManager.getInstance2();
            routeManager.sendReport(position, null, subject, body, timestamp, timestamp,
                    position, speed, heading);
        } else if (ACTION_SURVEY_PARKING_AVAILABILITY.equals(action)) {
            // Runs the survey only when both the place and the option id are present; otherwise
            // nothing is broadcast.
            String questionOptionId = intent.getStringExtra(EXTRA_PARAM_QUESTION_OPTION_ID);
            GeoPlace geoPlace = MapUtils.getParcelableExtraCompat(intent, EXTRA_PARAM_GEOPLACE, GeoPlace.class);
            if (geoPlace != null && questionOptionId != null) {
                submitParkingSurvey(geoPlace, questionOptionId);
            }
        }
    }

    /**
     * Posts a parking survey answer and then broadcasts one result code together with the
     * GeoPlace. The codes are 0, -5 or -2 from the server status, 2 when the request or its JSON
     * fails, and -1 when the place has no POI id.
     */
    public final void submitParkingSurvey(GeoPlace geoPlace, String questionOptionId) {
        int result;
        String poiId = geoPlace.poiId;
        if (!TextUtils.isEmpty(poiId)) {
            RouteManager routeManager = RouteManager.getInstance2();
            // Blocking network calls follow. The guard runs only once a POI id exists, so an empty
            // id returns -1 even on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Don't run this on the UI thread!");
            }
            // The fetcher is built from a main and a mirror address.
            HttpFetcher surveyFetcher = IntentFactory.createFetcher(
                    "https://main.routes.example/scripts/str-survey.php"
                    , "https://mirror.routes.example/scripts/str-survey.php");
            surveyFetcher.usePost = true;
            surveyFetcher.connectTimeout = 60000;
            surveyFetcher.readTimeout = 60000;
            surveyFetcher.doInput = true;
            surveyFetcher.addParam("Action", "SubmitSurveyData");
            surveyFetcher.addParam("page", "ParkingSpaceSurvey");
            // The device is identified by RouteManager's device hash of a fixed salt, and the same
            // hash is used in the follow-up request.
            surveyFetcher.addParam("serial", routeManager.getDeviceHash("ttt"));
            surveyFetcher.addParam("poi_id", poiId);
            surveyFetcher.addParam("question_option_id", questionOptionId);
            // The numeric, text, yes/no and unit fields are sent empty; only the option id carries
            // the answer.
            surveyFetcher.addParam("answer_numeric", "");
            surveyFetcher.addParam("answer_text", "");
            surveyFetcher.addParam("answer_yn", "");
            surveyFetcher.addParam("unit_of_measure_id", "");
            if (surveyFetcher.execute()) {
                String responseBody = surveyFetcher.getResponseBody();
                MapUtils.discard(responseBody);
                try {
                    // The status is read as a string. A missing key or a body that is not JSON
                    // goes to the catch and gives 2.
                    String status = new JSONObject(responseBody).getString("status");
                    // 0: accepted, -5: accepted as an early resubmission, -2: rejected
                    if ("200".equals(status)) {
                        result = 0;
                    } else if ("402".equals(status)) {
                        result = -5;
                    } else {
                        result = -2;
                    }
                } catch (JSONException e) {
                    result = 2;
                }
            } else {
                result = 2;
            }
        } else {
            // A place with no POI id sends nothing over the network but still gets a broadcast
            // with -1.
            result = -1;
        }
        // The intent is built before the follow-up request so that the review flag can be added to
        // it.
        Intent localIntent = new Intent(BROADCAST_ACTION)
                .putExtra(EXTRA_SURVEY_PARKING_AVAILABILITY_RESULT, result)
                .putExtra(EXTRA_SURVEY_GEOPLACE, geoPlace);
        // The place's comments are fetched only when the answer was accepted (0 or -5).
        if (result == 0 || result == -5) {
            HttpFetcher httpFetcher = IntentFactory.createFetcher(
                    "https://main.routes.example/places/index.php"
                    , "https://mirror.routes.example/places/index.php");
            httpFetcher.usePost = false;
            httpFetcher.addParam("id", poiId);
            httpFetcher.addParam("commentsOnly", "1");
            httpFetcher.addParam("serial", RouteManager.getInstance2().getDeviceHash("ttt"));
            httpFetcher.connectTimeout = 5000;
            httpFetcher.readTimeout = 60000;
            httpFetcher.doInput = true;
            if (httpFetcher.execute()) {
                try {
                    JSONObject response = new JSONObject(httpFetcher.getResponseBody());
                    // Here the status is read as an int, unlike the survey reply.
                    if (response.getInt("status") == 200) {
                        JSONObject details = response.getJSONObject("details");
                        JSONArray comments = details.getJSONArray("comments");
                        int length = comments.length();
                        if (length > 0) {
                            for (int i = 0; i < length; i++) {
                                JSONObject comment = comments.getJSONObject(i);
                                // The flag is set if any comment has owner 1, and the scan stops
                                // there. A JSON error or a failed request leaves the flag unset.
                                if (comment.optInt("owner") == 1) {
                                    localIntent.putExtra(EXTRA_SURVEY_DO_NOT_REQUEST_REVIEW, true);
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
        }
        // Exactly one broadcast is sent for each call, whatever path was taken above.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
