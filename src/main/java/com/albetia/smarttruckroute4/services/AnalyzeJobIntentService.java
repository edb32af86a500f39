/*
 * Runs navigation work on a background queue: each location fix is matched to the current route,
 * and the result decides whether to request a new route, speak the next turn instruction, or only
 * broadcast the position update; separate actions force a re-announcement and look up steep
 * grades. Static enqueue helpers pack a location or segment into an Intent, and onHandleWork
 * dispatches by action to announce, rerouteToPlace, resolveNearestPlace and fetchGradeInfo. The
 * static announceState records which distance stages of the current instruction were already
 * spoken, and is reset whenever a reroute starts or the instruction or route shape changes.
 * Results leave through local ACTION_ROUTE_UPDATE broadcasts, the text-to-speech service and,
 * optionally, messages to connected wearables.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import app.location.AnnounceState;
import app.location.PlayerReleaseListener;
import app.chatbot.MapUtils;
import app.chatbot.TimeConstants;
import app.route.AppConfig;
import app.route.GradeInfo;
import app.route.Placemark;
import app.route.RouteManager;
import app.route.RouteSegment;
import app.settings.NavigationSettingsFragment;
import app.settings.SettingsPrefs;
import app.storage.GeoMath;

import app.roads.RoadPatterns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;

import java.util.Objects;

import java.util.concurrent.ExecutionException;

/**
 * JobIntentService delivers enqueued Intents to onHandleWork one at a time on a background thread,
 * so the blocking calls below (content queries, wearable Tasks.await) stay off the main thread and
 * work items of this service never overlap on the shared static state.
 */
public class AnalyzeJobIntentService extends JobIntentService {
    /**
     * Action strings select the branch taken in onHandleWork.
     */
    private static final String ACTION_ANALYZE =
        "com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.action.analyze";

    private static final String ACTION_ANALYZE_ONLY =
        "com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.action.analyze_only";

    private static final String ACTION_ANNOUNCE =
        "com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.action.announce";

    private static final String ACTION_ANALYZE_GRADE_INFO =
        "com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.action.analyze_grade_info";


    /**
     * Extras of incoming work Intents: the location fix, two flags captured from settings at
     * enqueue time, a RouteSegment for forced announcements, and a route shape id for the grade
     * lookup.
     */
    private static final String EXTRA_PARAM_LOCATION =
        "com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.extra.param_location";

    private static final String EXTRA_PARAM_AUTO_REMOVE_VIA =
        "com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.extra.param_auto_remove_via";

    private static final String EXTRA_PARAM_FIND_MILE_MARKER =
        "com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.extra.param_find_mile_marker";


    private static final String EXTRA_PARAM_NAVINFO =
        "com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.extra.param_navinfo";

    private static final String EXTRA_PARAM_RTESHP_ID =
        "com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.extra.param_rteshp_id";


    /**
     * Action and extras of the local broadcast this service sends: either EXTRA_NAV_INFO with the
     * located RouteSegment, or EXTRA_IS_GRADE_INFO set to true together with EXTRA_GRADE_INFO.
     */
    private static final String ACTION_ROUTE_UPDATE =
        "com.albetia.smarttruckroute4.services.broadcast.route_update_service";

    private static final String EXTRA_NAV_INFO =
        "com.albetia.smarttruckroute4.services.broadcast.route_update_service.extra_nav_info";

    private static final String EXTRA_IS_GRADE_INFO =
        "com.albetia.smarttruckroute4.services.broadcast.route_update_service.extra_is_grade_info";

    private static final String EXTRA_GRADE_INFO =
        "com.albetia.smarttruckroute4.services.broadcast.route_update_service.extra_grade_info";


    /**
     * JobIntentService requires every enqueueWork call for one service class to use the same job
     * id; both helpers pass this constant.
     */
    private static final int JOB_ID = 2147469647;


    /**
     * Guards the grade lookup: it is written under lock here, fetchGradeInfo clears it in a
     * finally block, and the grade branch of onHandleWork clears it again if an exception escapes.
     */
    public static boolean busy;

    /**
     * Monitor used for every access to busy in this class.
     */
    public final static Object lock = new Object();

    /**
     * Progress of spoken announcements shared across work items: the last instruction and route
     * shape id seen, whether the caution or danger prompt was spoken, whether a destination or
     * next-placemark prompt was spoken, and one flag per distance stage.
     */
    public final static AnnounceState announceState;

    static {
        // Starting values match the full reset used in onHandleWork, announce and rerouteToPlace:
        // no instruction, shape id -1 and every flag false, so any non-null instruction is treated
        // as new.
        final AnnounceState state = new AnnounceState();
        state.lastInstruction = null;
        state.lastShapeId = -1;
        state.announcedCaution = false;
        state.announcedDanger = false;
        state.spoken = false;
        state.announcedStage1 = false;
        state.announcedStage6 = false;
        state.announcedStage2 = false;
        state.announcedStage3 = false;
        state.announcedStage4 = false;
        state.announcedStage5 = false;
        announceState = state;
    }


    /**
     * Queues a forced announcement for a segment; the worker only acts on it when its stepIndex is
     * 0. Unlike enqueueAnalyze it is queued even while the route service is not idle.
     */
    public static void enqueueAnnounce(Context context, RouteSegment info) {
        final Context appCont = context.getApplicationContext();

        final Intent intent = new Intent(appCont, AnalyzeJobIntentService.class);
        intent.setAction(ACTION_ANNOUNCE);

        intent.putExtra(EXTRA_PARAM_NAVINFO, info);

        enqueueWork(appCont, AnalyzeJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Queues one location fix for route matching. The reroute-via and mile-marker settings are
     * read now and travel in the Intent, so the worker uses the values current at enqueue time.
     */
    public static void enqueueAnalyze(Context context, Location loc) {
        // Fixes are dropped unless RouteJobIntentService reports idle, so no location is matched
        // while a route request is in progress.
        if (!RouteJobIntentService.isIdle())
            return;

        final Context appCont = context.getApplicationContext();

        final Intent intent = new Intent(appCont, AnalyzeJobIntentService.class);
        intent.setAction(ACTION_ANALYZE);

        intent.putExtra(EXTRA_PARAM_LOCATION, loc);

        final boolean autoRemoveVia = SettingsPrefs.isAutoRemoveVia(context);
        intent.putExtra(EXTRA_PARAM_AUTO_REMOVE_VIA, autoRemoveVia);

        // A value stored under this key with a non-boolean type makes getBoolean throw
        // ClassCastException; the flag then stays false.
        boolean findMileMarker = false;
        try {
            findMileMarker = MapUtils.getPreferences(context)
                    .getBoolean("PREFS_SHOW_MILE_MARKER_DURING_NAV", false);
        } catch (ClassCastException e) {
            // keep the default
        }

        intent.putExtra(EXTRA_PARAM_FIND_MILE_MARKER, findMileMarker);

        enqueueWork(appCont, AnalyzeJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Dispatches on the Intent action; an unknown or null action matches no branch and does
     * nothing.
     */
    @Override
    public final void onHandleWork(final Intent intent) {
        final String action = intent.getAction();
        if (ACTION_ANALYZE.equals(action)) {
            final Location loc = (Location) MapUtils.getParcelableExtraCompat(intent,
                    EXTRA_PARAM_LOCATION, Location.class);

            // Work without a location is ignored.
            if (loc == null)
                return;

            // Missing flags default to via removal on and the nearest-place lookup off.
            final boolean autoRemoveVia = intent.getBooleanExtra(EXTRA_PARAM_AUTO_REMOVE_VIA,
                    true);

            final boolean findMileMarker = intent.getBooleanExtra(EXTRA_PARAM_FIND_MILE_MARKER,
                    false);

            final RouteManager manager = RouteManager.getInstance2();

            // -1 is passed in place of a missing bearing or speed.
            RouteSegment info = manager.locateOnRoute(new LatLon(loc.getLatitude(),
                            loc.getLongitude()), loc.hasBearing()? loc.getBearing(): -1f,
                            loc.hasSpeed()? loc.getSpeed(): -1f, autoRemoveVia);

            // The segment's initialHeading is the value compared with the speed threshold below,
            // and announce, isViaAhead and resolveNearestPlace divide distances by it as a speed.
            final double speedKph = Float.valueOf(info.initialHeading).doubleValue();

            // The reroute speed preference is a string in km/h; an unparsable, missing or wrongly
            // typed value keeps 6.
            double rerouteThresholdKph = 6d;
            try {
                final String value = MapUtils.getPreferences(this)
                        .getString("PREFS_REROUTE_SPEED_THRESHOLD2",
                                NavigationSettingsFragment.defaultRerouteSpeed);
                Objects.requireNonNull(value);
                rerouteThresholdKph = Double.parseDouble(value);

                // never below 3 miles per hour
                if (rerouteThresholdKph < 4.828032d)
                    rerouteThresholdKph = 4.828032d;
            } catch (NumberFormatException | ClassCastException | NullPointerException e) {
                // keep the default
            }

            // km/h to m/s
            final boolean isFaster = speedKph > rerouteThresholdKph * 0.277778d;
            // Worked example: the default 6 becomes 6 × 0.277778 ≈ 1.67, so a value of 2.0 counts
            // as faster. A fetch is due only when moving that fast and at least
            // requestTimeoutMillis have passed on the elapsed-realtime clock since Application's
            // last fetch time.
            final boolean isFetchDue = isFaster &&
                    SystemClock.elapsedRealtime() - Application.getLastFetchTime() >=
                            TimeConstants.requestTimeoutMillis;

            // stepIndex 0 takes the announce-or-reroute path, 2 and 3 the reroute path; every
            // other value only sends a zero-length silence to the speech service.
            switch (info.stepIndex) {
                default: {
                    TextToSpeechService.sendSilence(this, 0L, 0);

                    break;
                }

                case 0: {
                    // The lookup may replace info with a copy carrying the nearest place and its
                    // signed distance; everything below reads that copy.
                    if (findMileMarker)
                        info = resolveNearestPlace(info);

                    final double distance = info.distance;
                    final Placemark destPlacemark = info.destPlacemark;
                    final Placemark startPlacemark = info.startPlacemark;

                    // isDistDelta applies when the destination placemark differs from the start
                    // placemark and info.distance exceeds the GeoMath threshold; isDestDelta when
                    // they are the same placemark and info.distance exceeds the destination
                    // threshold preference (400 when unreadable). The equality test makes the two
                    // mutually exclusive.
                    boolean isDistDelta = destPlacemark != null &&
                            !destPlacemark.equals(startPlacemark) &&
                            distance > GeoMath.getDistanceThreshold(this);

                    boolean isDestDelta = false;
                    if (destPlacemark != null && destPlacemark.equals(startPlacemark)) {
                        double threshold = 400d;
                        try {
                            final String value = MapUtils.getPreferences(this)
                                    .getString("PREFS_REROUTE_DESTINATION_DISTANCE_THRESHOLD",
                                            NavigationSettingsFragment.defaultDestinationDistance);
                            Objects.requireNonNull(value);
                            threshold = Double.parseDouble(value);
                        } catch (NumberFormatException | ClassCastException | NullPointerException e) {
                            // keep the default
                        }

                        isDestDelta = distance > threshold;
                    }

                    // A reroute candidate needs both speed and one of the distance conditions;
                    // otherwise control continues to the via check below.
                    if (isFaster && (isDistDelta || isDestDelta)) {
                        final Route navRoute = manager.getRoute();

                        // Without a route or position shouldReroute stays true; when the
                        // start-distance test suppresses it, control falls through to the via
                        // check and the normal announcement. The negated comparison also
                        // suppresses it when the distance is NaN.
                        boolean shouldReroute = true;

                        if (navRoute != null) {
                            final LatLon pos = info.position;

                            if (pos != null) {
                                final LatLon routeStart = navRoute.startPosition.latLon;

                                final double distMeters = GeoMath.distanceBetween(pos.lat, pos.lon,
                                        routeStart.lat, routeStart.lon);

                                // no reroute while within 182 m of the route's start
                                if (!(distMeters > 182f))
                                    shouldReroute = false;
                            }
                        }

                        // A zero-length silence goes to the speech service, and announce is
                        // skipped on this whole path.
                        if (shouldReroute) {
                            TextToSpeechService.sendSilence(this, 0L, 0);

                            // In overview, or before a fetch is due, the update is only
                            // broadcast, and break skips the announcement.
                            if (Application.isNavigating()) {
                                if (isFetchDue) {
                                    rerouteToPlace(info);

                                    break;
                                }
                            }

                            LocalBroadcastManager.getInstance(this)
                                    .sendBroadcast(new Intent(ACTION_ROUTE_UPDATE)
                                            .putExtra(EXTRA_NAV_INFO, info));

                            break;
                        }
                    }

                    // Reached when no reroute was triggered above. When the start placemark has a
                    // previous via (prevVia not -1), auto-removal is off, navigation is active and
                    // a fetch is due, a new route is requested from the current position instead;
                    // nothing is broadcast or announced in that case.
                    if (startPlacemark != null && startPlacemark.prevVia != -1 &&
                            !SettingsPrefs.isAutoRemoveVia(this) && Application.isNavigating() &&
                                isFetchDue) {
                        rerouteToPlace(info);
                    } else {
                        // Announcements are made only while navigating; the update
                        // is broadcast either way.
                        if (Application.isNavigating())
                            announce(info);

                        LocalBroadcastManager.getInstance(this)
                                .sendBroadcast(new Intent(ACTION_ROUTE_UPDATE)
                                        .putExtra(EXTRA_NAV_INFO, info));
                    }

                    break;
                }

                case 2:
                case 3: {
                    // stepIndex 2 always reroutes, through one branch or the other; 3 reroutes
                    // only while navigating with a due fetch. rerouteToPlace still returns early while
                    // the route service is busy.
                    if (Application.isNavigating() && isFetchDue) {
                        rerouteToPlace(info);
                    } else if (info.stepIndex == 2) {
                            rerouteToPlace(info);
                    }

                    // Silence is sent after either branch, including when neither requested a
                    // route.
                    TextToSpeechService.sendSilence(this, 0L, 0);
                }
            }
        } else if (ACTION_ANALYZE_ONLY.equals(action)) {
            // Same matching as ACTION_ANALYZE with the optional nearest-place lookup, but the
            // result is only broadcast: no speed checks, reroutes or speech.
            final Location loc = (Location) MapUtils.getParcelableExtraCompat(intent,
                    EXTRA_PARAM_LOCATION, Location.class);

            if (loc == null)
                return;

            final boolean autoRemoveVia = intent.getBooleanExtra(EXTRA_PARAM_AUTO_REMOVE_VIA,
                    true);

            final boolean findMileMarker = intent.getBooleanExtra(EXTRA_PARAM_FIND_MILE_MARKER,
                    false);

            final RouteManager manager = RouteManager.getInstance2();

            RouteSegment info = manager.locateOnRoute(new LatLon(loc.getLatitude(),
                    loc.getLongitude()), loc.hasBearing()? loc.getBearing(): -1f,
                    loc.hasSpeed()? loc.getSpeed(): -1f, autoRemoveVia);

            if (findMileMarker)
                info = resolveNearestPlace(info);

            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent(ACTION_ROUTE_UPDATE)
                            .putExtra(EXTRA_NAV_INFO, info));
        } else if (ACTION_ANNOUNCE.equals(action)) {
            final RouteSegment info = (RouteSegment) MapUtils.getParcelableExtraCompat(intent,
                    EXTRA_PARAM_NAVINFO, RouteSegment.class);

            // Only stepIndex 0 segments are announced.
            if (info == null || info.stepIndex != 0)
                return;

            // Clearing all of announceState before announce makes every distance stage and the
            // next-placemark prompt eligible again, so the current instruction is spoken even if
            // it was already announced.
            final AnnounceState state = announceState;
            state.lastInstruction = null;
            state.lastShapeId = -1;
            state.announcedCaution = false;
            state.announcedDanger = false;
            state.spoken = false;
            state.announcedStage1 = false;
            state.announcedStage6 = false;
            state.announcedStage2 = false;
            state.announcedStage3 = false;
            state.announcedStage4 = false;
            state.announcedStage5 = false;

            announce(info);
        } else if (ACTION_ANALYZE_GRADE_INFO.equals(action)) {
            try {
                // -1 marks an absent id, and no lookup runs for it.
                final long rteShpId = intent.getLongExtra(EXTRA_PARAM_RTESHP_ID, -1L);

                if (rteShpId != -1L)
                    fetchGradeInfo(rteShpId);
            } catch (Exception e) {
                // This catch swallows any exception, including one passed up from fetchGradeInfo
                // after its finally block already cleared busy, and clears the flag again.
                synchronized (lock) {
                    busy = false;
                }
            }
        }
    }

    /**
     * Decides whether the segment's via point is close enough to be added to the instruction. It
     * returns false when the start placemark has type code 12, when there is no via placemark, or
     * when the via has one of the listed type codes; otherwise proximity decides. startPlacemark
     * must be non-null; buildAnnouncement checks that before calling.
     */
    public static boolean isViaAhead(final RouteSegment info, final boolean useMetric) {
        if (info.startPlacemark.type == 12)
            return false;

        final Placemark p = info.viaPlacemark;
        if (p == null)
            return false;

        switch (p.type) {
            case 501:
            case 12:
            case 9:
            case 90000:
            case 90001:
            case 90002:
            case 90003:
            case 90004:
            case 90005:
            case 90006:
            case 90007:
            case 90008:
            case 90009:
            case 90010:
                return false;
        }

        final double nearThreshold = useMetric? 200d: TimeConstants.radiusEighthMileMeters;

        // viaDelta and costDelta are differences between paired fields of the segment; either one
        // at or below its limit (nearThreshold, or 3) means the via counts as ahead.
        final double viaDelta = info.travelTime - info.duration;
        final double costDelta = info.cost - info.length;

        if (viaDelta <= nearThreshold || costDelta <= 3d)
            return true;

        // Otherwise the via counts only if viaDelta divided by the speed value and by 60 is at
        // most 3; a zero, negative or NaN speed fails the !(x > 0) test and returns false.
        // Example: viaDelta 3000 at speed 20 gives 3000 / 20 / 60 = 2.5, so true.
        final float speedKph = info.initialHeading;
        if (!(speedKph > 0f))
            return false;

        final double deltaMinutes = viaDelta / speedKph / 60d;

        return deltaMinutes <= 3d;
    }

    /**
     * Speaks at most one staged prompt per call for the current instruction, chosen by how far
     * away the maneuver is, plus a one-time prompt for the next placemark. Stage flags in
     * announceState stop a stage from repeating, and speaking a closer stage marks the farther
     * ones done. The spoken text may also go to connected wearables.
     */
    public final void announce(RouteSegment info) {
        final Placemark startPlacemark = info.startPlacemark;

        // A segment without a start placemark, or whose start has type code 500, produces no
        // speech.
        if (startPlacemark == null)
            return;

        if (startPlacemark.type == 500)
            return;

        boolean notifyEarlier = false;
        try {
            notifyEarlier = MapUtils.getPreferences(this)
                    .getBoolean("PREFS_NOTIFY_EARLIER", false);
        } catch (ClassCastException e) {
            // keep the default
        }

        // Notify-earlier widens the medium, far and very-far radii by half (metric medium 500
        // becomes 750); the near radius and its double are not scaled, but that setting also
        // enables the early band between near and twice near (stage 6).
        final double earlierFactor = notifyEarlier? 1.5: 1d;

        final boolean useMetric = SettingsPrefs.isUseMetric(this);

        final double nearDistance = useMetric? 150d: TimeConstants.radiusSmallMeters;

        final double twiceNearDistance = 2d * nearDistance;

        final double mediumDistance = (useMetric? 500d: TimeConstants.radiusQuarterMileMeters) * earlierFactor;
        final double farDistance = (useMetric? 2000d: TimeConstants.radiusOneMileMeters) * earlierFactor;
        final double veryFarDistance = (useMetric? 4000d: TimeConstants.radiusTwoMilesMeters) * earlierFactor;

        final AnnounceState state = announceState;

        final String instruction = info.instruction;

        // Both branches leave every flag false; either way the instruction and shape id are then
        // recorded, so the next call compares against this one.
        if (instruction != null && !instruction.equals(state.lastInstruction)) {
            state.lastInstruction = null;
            state.lastShapeId = -1;
            state.announcedCaution = false;
            state.announcedDanger = false;
            state.spoken = false;
            state.announcedStage1 = false;
            state.announcedStage6 = false;
            state.announcedStage2 = false;
            state.announcedStage3 = false;
            state.announcedStage4 = false;
            state.announcedStage5 = false;
        } else if (startPlacemark.routeShapeId != state.lastShapeId) {
            state.announcedCaution = false;
            state.announcedDanger = false;
            state.spoken = false;

            state.announcedStage1 = false;
            state.announcedStage6 = false;
            state.announcedStage2 = false;
            state.announcedStage3 = false;
            state.announcedStage4 = false;
            state.announcedStage5 = false;
        }

        state.lastInstruction = instruction;
        state.lastShapeId = startPlacemark.routeShapeId;

        // some maneuver types skip the farther announcements
        switch (startPlacemark.type) {
            // Every stage flag is set for these type codes, so the distance tiers below stay
            // silent for them; only the destination prompts and the next-placemark prompt can
            // still speak.
            case 6:
            case 7:
            case 18:
            case 34:
            case 35:
            case 36:
            case 37:
                state.announcedStage6 = true;
                state.announcedStage2 = true;
                state.announcedStage3 = true;
                state.announcedStage4 = true;
                state.announcedStage5 = true;
                state.announcedStage1 = true;
                break;

            // These codes skip only the far and very-far tiers (stages 3 and 4).
            case 9:
            case 12:
            case 90000:
            case 90001:
            case 90002:
            case 90003:
            case 90004:
            case 90005:
            case 90006:
            case 90007:
            case 90008:
            case 90009:
            case 90010:
                state.announcedStage3 = true;
                state.announcedStage4 = true;
                break;

            // These codes leave only the medium and far tiers (stages 2 and 3) able to speak.
            case 1000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
                state.announcedStage1 = true;
                state.announcedStage6 = true;
                state.announcedStage4 = true;
                state.announcedStage5 = true;
                break;
        }

        boolean reduceAnnouncements = false;
        try {
            reduceAnnouncements = MapUtils.getPreferences(this)
                    .getBoolean("PREFS_REDUCE_ANNOUNCEMENTS", false);
        } catch (ClassCastException e) {
            // keep the default
        }

        // With reduced announcements, once a destination or next-placemark prompt has been spoken
        // the medium and very-far tiers are skipped, and minimumTime below rises from 5 to 60.
        if (reduceAnnouncements && state.spoken) {
            state.announcedStage2 = true;
            state.announcedStage4 = true;
        }

        // minimumTime is compared with the distance left to the next closer tier divided by the
        // speed value; when that quotient is not larger, the tier is marked done without speaking.
        // Example, metric medium tier: distance 450, near 150, speed 20 gives 300 / 20 = 15,
        // spoken with the limit 5 but skipped with 60.
        final double minimumTime = reduceAnnouncements? 60d: 5d;

        String announcement;

        boolean doNotify;

        // Destination branch: when the destination placemark is the start placemark, laneCount is
        // at least its route shape id minus one, and info.distance exceeds the GeoMath threshold,
        // one of two fixed prompts replaces the turn stages, and all stage flags are cleared so
        // turn prompts can follow once this branch stops applying.
        final Placemark destPlacemark = info.destPlacemark;
        if (destPlacemark != null && destPlacemark.equals(startPlacemark) &&
                info.laneCount >= destPlacemark.routeShapeId - 1 &&
                info.distance > GeoMath.getDistanceThreshold(this)) {
            final double distance = info.distance;

            // Beyond 75 m (metric) or radius250FtMeters the first prompt plays once per reset,
            // closer in the second, each guarded by its own flag.
            if (distance > (useMetric? 75d: TimeConstants.radius250FtMeters)) {
                if (!state.announcedDanger) {
                    announcement = getString(2131953086);

                    state.announcedDanger = true;
                } else
                    announcement = null;
            } else if (!state.announcedCaution) {
                announcement = getString(2131953107);

                state.announcedCaution = true;
            } else
                announcement = null;

            state.spoken = true;

            state.announcedStage1 = false;
            state.announcedStage6 = false;
            state.announcedStage2 = false;
            state.announcedStage3 = false;
            state.announcedStage4 = false;
            state.announcedStage5 = false;

            doNotify = false;
        } else {
            // info.duration is the value compared with the radii here and in buildAnnouncement.
            // Tiers with metric radii: up to 150 near (stage 1), with notify-earlier up to 300
            // early (stage 6), up to 500 medium (2), up to 2000 far (3), below 4000 very far (4),
            // else beyond (5); the last four bounds scale by 1.5 with notify-earlier.
            final double distance = info.duration;

            if (distance <= nearDistance) {
                if (state.announcedStage1) {
                    announcement = null;
                    doNotify = false;
                } else {
                    boolean notifyTurn = false;
                    try {
                        notifyTurn = MapUtils.getPreferences(this)
                                .getBoolean("PREFS_NOTIFY_TURN", false);
                    } catch (ClassCastException e) {
                        notifyTurn = false;
                    }

                    // Only the near stage and the early band may play the notification sound, and
                    // only when the notify-turn setting is on.
                    doNotify = notifyTurn;

                    announcement = buildAnnouncement(info, useMetric, false);

                    state.announcedStage1 = true;
                    state.announcedStage6 = true;
                    state.announcedStage2 = true;
                    state.announcedStage3 = true;
                    state.announcedStage4 = true;
                    state.announcedStage5 = true;

                    state.announcedCaution = false;
                    state.announcedDanger = false;
                }
            } else if (!notifyEarlier || !(distance <= twiceNearDistance)) {
                final float speedKph = info.initialHeading;

                if (distance <= mediumDistance) {
                    if (!state.announcedStage2) {
                        // Each tier speaks at most once, then marks itself and every farther tier
                        // done and clears the caution and danger flags. A zero, negative or NaN
                        // speed value always allows speech.
                        if (!(speedKph > 0f) || (distance - nearDistance) / speedKph > minimumTime)
                            announcement = buildAnnouncement(info, useMetric, false);
                        else
                            announcement = null;

                        state.announcedStage2 = true;
                        state.announcedStage3 = true;
                        state.announcedStage4 = true;
                        state.announcedStage5 = true;

                        state.announcedCaution = false;
                        state.announcedDanger = false;
                    } else
                        announcement = null;
                } else if (distance <= farDistance) {
                    // Far and farther tiers honour the alternate road names setting; the medium,
                    // near and early prompts never use it.
                    if (!state.announcedStage3) {
                        if (!(speedKph > 0f) || (distance - mediumDistance) / speedKph > minimumTime) {
                            announcement = buildAnnouncement(info, useMetric,
                                    SettingsPrefs.isAlternateRoadNames(this));
                        } else
                            announcement = null;

                        state.announcedStage3 = true;
                        state.announcedStage4 = true;
                        state.announcedStage5 = true;

                        state.announcedCaution = false;
                        state.announcedDanger = false;
                    } else
                        announcement = null;
                } else if (distance < veryFarDistance) {
                    if (!state.announcedStage4) {
                        if (!(speedKph > 0f) || (distance - farDistance) / speedKph > minimumTime) {
                            announcement = buildAnnouncement(info, useMetric,
                                    SettingsPrefs.isAlternateRoadNames(this));
                        } else
                            announcement = null;

                        state.announcedStage4 = true;
                        state.announcedStage5 = true;

                        state.announcedCaution = false;
                        state.announcedDanger = false;
                    } else
                        announcement = null;
                } else if (!state.announcedStage5) {
                    if (!(speedKph > 0f) || (distance - veryFarDistance) / speedKph > minimumTime) {
                        announcement = buildAnnouncement(info, useMetric,
                                SettingsPrefs.isAlternateRoadNames(this));
                    } else
                        announcement = null;

                    state.announcedStage5 = true;
                    state.announcedCaution = false;
                    state.announcedDanger = false;
                } else
                    announcement = null;

                doNotify = false;
            } else if (state.announcedStage6) {
                announcement = null;
                doNotify = false;
            } else {
                boolean notifyTurn = false;
                try {
                    notifyTurn = MapUtils.getPreferences(this)
                            .getBoolean("PREFS_NOTIFY_TURN", false);
                } catch (ClassCastException e) {
                    notifyTurn = false;
                }

                doNotify = notifyTurn;

                announcement = buildAnnouncement(info, useMetric, false);

                state.announcedStage6 = true;
                state.announcedStage2 = true;
                state.announcedStage3 = true;
                state.announcedStage4 = true;
                state.announcedStage5 = true;

                state.announcedCaution = false;
                state.announcedDanger = false;
            }
        }

        // The next-placemark prompt is built only for a next placemark with route shape id 0 and
        // one of the listed type codes, and only while state.spoken is false, so it plays once
        // until the state is reset.
        String nextAnnouncement = null;

        final Placemark nextPlacemark = info.nextPlacemark;
        if (nextPlacemark != null && nextPlacemark.routeShapeId == 0 && !state.spoken) {
            switch (nextPlacemark.type) {
                case 8:
                case 130000:
                case 130001:
                case 130002:
                case 130003:
                case 130004:
                case 130005:
                case 130006:
                case 130007:
                case 140000:
                case 140001:
                case 140002:
                case 140003:
                case 140004:
                case 140005:
                case 140006:
                case 140007:
                    nextAnnouncement = MapUtils.buildInstructionText(this, nextPlacemark,
                            SettingsPrefs.isAlternateRoadNames(this),
                            SettingsPrefs.isShowBigHighwayShields(this)).toString();

                    break;
            }
        }

        // With both texts, the next-placemark prompt is spoken first, then a 750 ms silence, then
        // the stage prompt wrapped in a format string; the combined text is kept for the wearable
        // message, and no notification sound plays on this path.
        if (announcement != null) {
            if (!TextUtils.isEmpty(nextAnnouncement)) {
                state.spoken = true;

                TextToSpeechService.speak(this, nextAnnouncement, 0);
                TextToSpeechService.sendSilence(this, 750L, 1);

                final String destinationText = getString(2131953085,
                        MapUtils.decapitalize(announcement));

                TextToSpeechService.speak(this, destinationText, 1);

                announcement = nextAnnouncement + " " + destinationText;
            } else {
                // The sound plays through a MediaPlayer released by its completion listener;
                // create may return null, and any failure is ignored so speech still follows.
                if (doNotify) {
                    try {
                        final Uri notification = RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION);

                        final MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
                            notification);

                        if (mp != null) {
                            mp.setOnCompletionListener(new PlayerReleaseListener());

                            mp.start();
                        }
                    } catch (Exception e) {
                        // the notification sound is optional
                    }
                }

                TextToSpeechService.speak(this, announcement, 0);
            }
        } else if (!TextUtils.isEmpty(nextAnnouncement)) {
            state.spoken = true;

            TextToSpeechService.speak(this, nextAnnouncement, 0);

            announcement = nextAnnouncement;
        } else
            announcement = null;

        // Each connected wearable node gets a message on path /notify with the text encoded in the
        // platform default charset. Tasks.await blocks this worker thread until the node list
        // arrives; the send results are not awaited.
        if (!TextUtils.isEmpty(announcement)) {
            boolean useAndroidWear = false;
            try {
                useAndroidWear = MapUtils.getPreferences(this)
                        .getBoolean("PREFS_USE_ANDROID_WEAR", false);
            } catch (ClassCastException e) {
                // keep the default
            }

            if (useAndroidWear) {
                try {
                    for (final Node node : Tasks.await(Wearable
                            .getNodeClient(this).getConnectedNodes())) {
                        final MessageClient messageClient = Wearable.getMessageClient(this);

                        messageClient.sendMessage(node.getId(),
                                "/notify", Objects.requireNonNull(announcement).getBytes());
                    }
                } catch (ExecutionException | InterruptedException e) {
                    // the wearable is optional
                }
            }
        }
    }

    /**
     * Requests a new route starting at the segment's position. It does nothing while the route
     * service is not idle, and resets announceState before the route and position checks, so the
     * reset happens even when no request follows.
     */
    public final void rerouteToPlace(RouteSegment info) {
        if (!RouteJobIntentService.isIdle())
            return;

        final AnnounceState state = announceState;
        state.lastInstruction = null;
        state.lastShapeId = -1;
        state.announcedCaution = false;
        state.announcedDanger = false;
        state.spoken = false;
        state.announcedStage1 = false;
        state.announcedStage6 = false;
        state.announcedStage2 = false;
        state.announcedStage3 = false;
        state.announcedStage4 = false;
        state.announcedStage5 = false;

        final RouteManager manager = RouteManager.getInstance2();

        final Route route = manager.getRoute();
        final Vehicle vehicle = manager.getVehicle();
        final LatLon pos;

        // No request is made without a current route, vehicle and position.
        if (route == null || vehicle == null || (pos = info.position) == null)
            return;

        // The copy keeps the current route's other fields, replaces only its start with a place
        // holding the position, and goes to RouteJobIntentService with the current vehicle.
        final Route.Builder builder = new Route.Builder(route);

        final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
        placeBuilder.latLon = pos;

        builder.startPosition = placeBuilder.build();
        builder.preserveStart = false;

        final Route updatedRoute = builder.build();

        // -1 in either heading field is passed on as null rather than as -1.
        final Float startHeading = info.initialHeading == -1f? null: info.initialHeading;
        final Float endHeading = info.finalHeading == -1f? null: info.finalHeading;

        RouteJobIntentService.enqueueRoute(this, updatedRoute, vehicle,
                startHeading, endHeading, 1, null);
    }

    /**
     * Attaches the nearest place from the content provider to a segment: returns a copy carrying
     * that place, its signed distance relative to the heading and a derived time, or the input
     * unchanged. It acts only for stepIndex 0 and shapeId 0.
     */
    public final RouteSegment resolveNearestPlace(RouteSegment routeNavInfo) {
        RouteSegment result = routeNavInfo;

        if (routeNavInfo.stepIndex == 0 && routeNavInfo.shapeId == 0) {
            GeoPlace place;
            boolean brandNew;

            // A fresh provider query happens only while the speed value is positive and at least
            // pollIntervalMillis have passed since Application.currentPlaceTime, read under
            // Application.placeLock; otherwise the cached Application.getCurrentPlace() is used.
            // Only a freshly queried place is brandNew.
            if (routeNavInfo.initialHeading > 0f) {
                final long lastFetchOrPredictTime = SystemClock.elapsedRealtime();
                final long lastCheckTime;

                synchronized (Application.placeLock) {
                    lastCheckTime = Application.currentPlaceTime;
                }

                if (lastFetchOrPredictTime - lastCheckTime >= TimeConstants.pollIntervalMillis) {
                    place = null;

                    // The query also needs a next placemark and a known position.
                    if (routeNavInfo.nextPlacemark != null) {
                        final LatLon p = routeNavInfo.position;

                        if (p != null) {
                            final double[] buf1 = new double[2];
                            final double[] buf2 = new double[2];

                            // Points 1100 m away at bearings 45 and 225 give the north-east and
                            // south-west corners of a box around the position; box and position go
                            // to the provider as query parameters with a limit of one row.
                            GeoMath.destination(p.lat, p.lon, 45f, 1100f, buf1);
                            GeoMath.destination(p.lat, p.lon, 225f, 1100f, buf2);

                            final LatLon southWest = new LatLon(buf2[0], buf2[1]);
                            final LatLon northEast = new LatLon(buf1[0], buf1[1]);

                            new LatLonBounds(southWest, northEast);

                            final Uri uri = AppConfig.CONTENT_URI.buildUpon()
                                    .appendPath("in_bounds")
                                    .appendQueryParameter("PARAM_LAT", Double.toString(p.lat))
                                    .appendQueryParameter("PARAM_LON", Double.toString(p.lon))
                                    .appendQueryParameter("PARAM_SOUTH", Double.toString(southWest.lat))
                                    .appendQueryParameter("PARAM_WEST", Double.toString(southWest.lon))
                                    .appendQueryParameter("PARAM_NORTH", Double.toString(northEast.lat))
                                    .appendQueryParameter("PARAM_EAST", Double.toString(northEast.lon))
                                    .appendQueryParameter("PARAM_LIMIT", "1")
                                    .build();

                            // Four columns are read, filtered by two fixed selection arguments;
                            // the first row builds the place.
                            final Cursor c = getContentResolver().query(uri,
                                    new String[] {
                                        "_data1",
                                        "_data2",
                                        "_data15",
                                        "_data3"
                                    },
                                    "_data23 = ? AND _data28 = ?",
                                    new String[] {Integer.toString(10000001), "2"},
                                    null);

                            // The cursor is closed in finally even if building the place throws.
                            if (c != null) {
                                try {
                                    if (MapUtils.moveToFirstSafely(c)) {
                                        place = new GeoPlace.Builder(c).build();

                                        // A place without details but with a POI id starts a
                                        // background POI query; the place is still used now.
                                        if (place.details == null && place.poiId != null)
                                            PoiJobIntentService.startQueryPoiVisible(Long.parseLong(place.poiId), this);
                                    }
                                } finally {
                                    c.close();
                                }
                            }
                        }
                    }

                    // With no row found, the cached current place is used and is not brandNew.
                    if (place == null) {
                        place = Application.getCurrentPlace();
                        brandNew = false;
                    } else
                        brandNew = true;
                } else {
                    place = Application.getCurrentPlace();
                    brandNew = false;
                }
            } else {
                place = Application.getCurrentPlace();
                brandNew = false;
            }

            // The loop runs at most twice: a brandNew place lying behind the heading is dropped
            // for the cached place, and the second pass keeps whatever side that one is on. A null
            // place or a null position returns the segment unchanged.
            while (place != null) {
                final LatLon pos = routeNavInfo.position;

                if (pos == null)
                    return result;

                final float[] buf = new float[2];

                // buf[0] receives the distance in meters and buf[1] the initial bearing from the
                // position to the place.
                Location.distanceBetween(pos.lat, pos.lon, place.latLon.lat, place.latLon.lon, buf);

                // b1 and b2 are the bearings 90 degrees either side of the bearing to the place;
                // the place is ahead when finalHeading lies on the arc from b2 clockwise to b1,
                // and outSide otherwise. Example: with b1 = 90 and b2 = 270, heading 45 is ahead
                // and heading 180 is outSide.
                final float b1 = GeoMath.normalizeBearing(buf[1] + 90f);
                final float b2 = GeoMath.normalizeBearing(buf[1] - 90f);

                final boolean outSide;

                // When b2 is larger the arc wraps past 0/360, so it is tested as two ranges.
                if (b2 > b1) {
                    final float heading = routeNavInfo.finalHeading;
                    outSide = !(heading >= b2 && heading < 360f) &&
                            !(heading <= b1 && heading >= 0f);
                } else {
                    final float heading = routeNavInfo.finalHeading;
                    outSide = !(heading >= b2 && heading <= b1);
                }

                if (outSide && brandNew) {
                    place = Application.getCurrentPlace();
                    brandNew = false;

                    continue;
                }

                // places behind the heading get a negative distance
                final double distance = outSide? buf[0] * -1f: buf[0];

                // The time field is the signed distance divided by speed and 60: 1200 at speed 20
                // gives 1200 / 20 / 60 = 1.0, and a place behind gives a negative value.
                final float speed = routeNavInfo.initialHeading;

                // Every field is copied from the input except the place, the time and the signed
                // distance.
                result = new RouteSegment(routeNavInfo.stepIndex,
                        routeNavInfo.instruction,
                        routeNavInfo.position,
                        speed,
                        routeNavInfo.finalHeading,
                        routeNavInfo.turnType,
                        routeNavInfo.roadClass,
                        routeNavInfo.endPosition,
                        routeNavInfo.distance,
                        routeNavInfo.laneCount,
                        routeNavInfo.nextPosition,
                        routeNavInfo.roadName,
                        routeNavInfo.refName,
                        routeNavInfo.shapeId,
                        routeNavInfo.startPlacemark,
                        routeNavInfo.length,
                        routeNavInfo.duration,
                        routeNavInfo.viaPlacemark,
                        routeNavInfo.cost,
                        routeNavInfo.travelTime,
                        routeNavInfo.endPlacemark,
                        routeNavInfo.slope,
                        routeNavInfo.elevation,
                        routeNavInfo.destPlacemark,
                        routeNavInfo.distToDest,
                        routeNavInfo.timeToDest,
                        routeNavInfo.nextPlacemark,
                        place,
                        distance / speed / 60d,
                        distance,
                        routeNavInfo.timeZoneId,
                        routeNavInfo.timestamp);

                // The place is cached in Application with the current elapsed time when it came
                // from a fresh query or lies within 1300 m; that time also gates the next query.
                if (brandNew || buf[0] < 1300f)
                    Application.setCurrentPlace(place, SystemClock.elapsedRealtime());

                return result;
            }
        }

        return result;
    }

    /**
     * Builds the spoken text for a segment's start placemark: an action phrase (fixed text for
     * some type codes, else the instruction text), an optional lane suffix, a distance-dependent
     * frame and an optional via clause. It uses unscaled radii, so with notify-earlier a prompt
     * from announce can get the next farther tier's wording: at 600 m metric, announce picks
     * medium but this frames it as far.
     */
    public final String buildAnnouncement(RouteSegment info, boolean useMetric,
                                          final boolean alternateRoadNames) {
        final Placemark start = info.startPlacemark;
        if (start == null)
            return "";

        final double nearDistance = useMetric? 150d: TimeConstants.radiusSmallMeters;
        final double mediumDistance = useMetric? 500d: TimeConstants.radiusQuarterMileMeters;
        final double farDistance = useMetric? 2000d: TimeConstants.radiusOneMileMeters;
        final double veryFarDistance = useMetric? 4000d: TimeConstants.radiusTwoMilesMeters;

        // info.duration is again the distance to the maneuver; it is formatted once for whichever
        // frame is used.
        final double distance = info.duration;

        final String fmtDistance = formatDistanceSpoken(this, distance, useMetric);

        String action = null;
        switch (start.type) {
            // Type code 12 beyond the near radius gets a named form when its place has a name not
            // matching RoadPatterns.unnamedPlace, otherwise a generic form; within near it falls
            // back to the instruction text.
            case 12:
                if (distance > nearDistance) {
                    final GeoPlace place = start.geoPlace;
                    if (place != null) {
                        final String roadName = place.getName();

                        if (!RoadPatterns.unnamedPlace.matcher(roadName).matches())
                            action = getString(2131953122, roadName);
                    }

                    if (action == null)
                        action = getString(2131953121);
                }

                break;

            // The listed codes beyond the near radius use one of two fixed phrases chosen by the
            // inner switch; within near they also use the instruction text.
            case 9:
            case 90000:
            case 90001:
            case 90002:
            case 90003:
            case 90004:
            case 90005:
            case 90006:
            case 90007:
            case 90008:
            case 90009:
            case 90010:
                if (distance > nearDistance) {
                    switch (start.type) {
                        case 90008:
                        case 90009:
                        case 90010:
                            action = getString(2131953189);
                            break;
                        default:
                            action = getString(2131953108);
                    }
                }

                break;
        }

        // Any type without a fixed phrase, and any case within the near radius, uses the
        // instruction text built from the start placemark.
        if (action == null) {
            action = MapUtils.buildInstructionText(this,
                    start,
                    alternateRoadNames, SettingsPrefs.isShowBigHighwayShields(this)
            ).toString();
        }

        // Lane guidance is added only when lane info exists and the distance is within the far
        // radius. A lane range starting at lane 1, ending at the last lane, or in between picks
        // one of three plurals; lanes 2 to 3 of 4 give laneCount 2 and the middle form.
        final int laneTotal = start.laneInfoTotal;

        if (laneTotal > 0 && distance <= farDistance) {
            final int laneEnd = start.laneInfoEnd;
            final int laneStart = start.laneInfoStart;
            final int laneCount = laneEnd - laneStart + 1;

            if (laneStart == 1) {
                action = getResources().getQuantityString(2131820552,
                        laneCount, action, laneCount);
            } else if (laneEnd == laneTotal) {
                action = getResources().getQuantityString(2131820553,
                        laneCount, action, laneCount);
            } else {
                action = getResources().getQuantityString(2131820551,
                        laneCount, action, laneCount);
            }
        }

        String announcement;
        // Within the near radius the action is wrapped without a distance; beyond, the frame
        // follows the tier, and type codes 1000 and 1003 to 1008 share one wording in the medium
        // and far tiers.
        if (distance <= nearDistance) {
            announcement = getString(2131953083, action);
        } else {
            boolean thisWay;
            switch (start.type) {
                case 1000:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                    thisWay = true;
                    break;
                default:
                    thisWay = false;
            }

            if (distance <= mediumDistance) {
                if (thisWay) {
                    announcement = getString(2131953088,
                            fmtDistance, MapUtils.decapitalize(action));
                } else {
                    announcement = getString(2131953089,
                            fmtDistance, MapUtils.decapitalize(action));
                }
            } else if (distance <= farDistance) {
                if (thisWay) {
                    announcement = getString(2131953088,
                            fmtDistance, MapUtils.decapitalize(action));
                } else {
                    announcement = getString(2131953087,
                            fmtDistance, MapUtils.decapitalize(action));
                }
            } else if (distance <= veryFarDistance) {
                announcement = getString(2131953081,
                        fmtDistance, MapUtils.decapitalize(action));
            } else {
                announcement = getString(2131953082,
                        fmtDistance, MapUtils.decapitalize(action));
            }
        }

        // Within the medium radius, a via that isViaAhead accepts adds its own instruction as a
        // second clause.
        if (distance <= mediumDistance && isViaAhead(info, useMetric)) {
            final Placemark viaPlacemark = info.viaPlacemark;

            if (viaPlacemark != null) {
                final String text = MapUtils.buildInstructionText(this,
                        viaPlacemark,
                        alternateRoadNames,
                        SettingsPrefs.isShowBigHighwayShields(this)
                ).toString();

                announcement = getString(2131953084,
                        announcement, MapUtils.decapitalize(getString(2131953083, text)));
            }
        }

        return announcement;
    }

    /**
     * Looks up a steep grade for a route shape id with three preference-driven limits and
     * broadcasts whatever findGrade returns. busy is cleared in finally on every path, including
     * the early return when no route is loaded.
     */
    public final void fetchGradeInfo(final long rteShpId) {
        try {
            final RouteManager manager = RouteManager.getInstance2();
            if (!manager.hasRoute())
                return;

            // Each limit is read as a string preference; unparsable, missing or wrongly typed
            // values keep the default 6500, 6 or 1600.
            double gradeCheckDistance = 6500d;
            try {
                final String value = MapUtils.getPreferences(this)
                        .getString("PREFS_STEEP_GRADE_CHECK_DISTANCE_THRESHOLD",
                                NavigationSettingsFragment.defaultCheckDistance);
                Objects.requireNonNull(value);
                gradeCheckDistance = Double.parseDouble(value);
            } catch (NumberFormatException | ClassCastException | NullPointerException e) {
                // keep the default
            }

            final SharedPreferences preferences = MapUtils.getPreferences(this);

            int grade = 6;
            try {
                final String value = preferences.getString("PREFS_STEEP_GRADE_THRESHOLD",
                        NavigationSettingsFragment.defaultGradeThreshold);
                Objects.requireNonNull(value);
                grade = Integer.parseInt(value);
            } catch (NumberFormatException | ClassCastException | NullPointerException e) {
                // keep the default
            }

            // The grade setting is a whole percentage: 6 becomes 0.06.
            final double gradeThreshold = grade / 100d;

            double runDistance = 1600d;
            try {
                final String value = MapUtils.getPreferences(this)
                        .getString("PREFS_STEEP_GRADE_RUN_DISTANCE_THRESHOLD",
                                NavigationSettingsFragment.defaultRunDistance);
                Objects.requireNonNull(value);
                runDistance = Double.parseDouble(value);
            } catch (NumberFormatException | ClassCastException | NullPointerException e) {
                // keep the default
            }

            final GradeInfo info = manager.findGrade(rteShpId, gradeCheckDistance, gradeThreshold, runDistance);

            // The grade result uses the same broadcast action as route updates, told apart by
            // EXTRA_IS_GRADE_INFO.
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent(ACTION_ROUTE_UPDATE)
                        .putExtra(EXTRA_IS_GRADE_INFO, true)
                        .putExtra(EXTRA_GRADE_INFO, info)
                    );
        } finally {
            synchronized (lock) {
                busy = false;
            }
        }
    }

    /**
     * Formats a distance in meters for speech. Metric: under 100 m whole meters, under 10 km
     * tenths of a kilometer, beyond that whole kilometers. Imperial converts at 0.000621371 miles
     * per meter, with short distances in feet rounded to hundreds.
     */
    public static String formatDistanceSpoken(final Context context, final double distanceMeters,
                                              final boolean useMetric) {
        final Resources res = context.getResources();

        String distance;

        if (useMetric) {
            // 42.4 m rounds to 42; anything below 0.5 m rounds to 0 and gets a separate string
            // instead of a plural.
            if (distanceMeters < 100d) {
                final int meters = Double.valueOf(Math.rint(distanceMeters)).intValue();

                distance = meters == 0?
                        res.getString(2131953092):
                        res.getQuantityString(2131820556, meters, meters);
            } else if (distanceMeters < 10000d) {
                // Example: 2345 m gives round(23.45) = 23, then 2.3, not whole, so the decimal
                // string; 3000 m gives 3.0, whole, so the plural with 3; 9960 m rounds up to 10.0.
                final double kilometersHundredMeters = Math.round(distanceMeters / 100d) / 10d;

                if (kilometersHundredMeters == Math.rint(kilometersHundredMeters)) {
                    final int distKms = Double.valueOf(kilometersHundredMeters).intValue();

                    distance = res.getQuantityString(2131820555, distKms, distKms);
                } else {
                    distance = res.getString(2131953091, kilometersHundredMeters);
                }
            } else {
                // 12600 m gives round(12.6) = 13.
                final int kms = Long.valueOf(Math.round(distanceMeters / 1000d)).intValue();

                distance = res.getQuantityString(2131820555, kms, kms);
            }
        } else {
            final double distMiles = 0.000621371d * distanceMeters;

            // Below 0.18958 miles the distance is spoken in feet (3.28084 per meter) rounded to
            // the nearest hundred: 150 m is 492.1 ft, so 500; 10 m is 32.8 ft, so 0, which uses
            // its own string.
            if (distMiles < 0.18958d) {
                final int feet = Double.valueOf(
                        Math.round(distanceMeters * 3.28084d / 100d) * 100d).intValue();

                distance = feet == 0?
                        res.getString(2131953090):
                        res.getQuantityString(2131820554, feet, feet);
            } else if (distMiles < 10d) {
                // Tenths of a mile: 1609 m is 0.99976 mi, rounding to 1.0, whole, so the plural
                // with 1.
                final double milesTenth = Math.round(distMiles * 10d) / 10d;

                if (milesTenth == Math.rint(milesTenth)){
                    final int dist = Double.valueOf(milesTenth).intValue();

                    distance = res.getQuantityString(2131820557, dist, dist);
                } else {
                    // Exactly one half and, through hundredths, exactly one quarter get their own
                    // strings: 800 m is 0.4971 mi with tenth 0.5; 400 m is 0.24855 mi with tenth
                    // 0.2 but hundredth 0.25; 500 m is 0.3107 mi, spoken as 0.3. Whole counts
                    // divided by 10 or 100 give 0.5 and 0.25 exactly, so the equality tests hold.
                    if (milesTenth == 0.5d)
                        distance = res.getString(2131953094);
                    else {
                        final double quartersHundredth = Math.round(distMiles * 100d) / 100d;

                        if (quartersHundredth == 0.25d)
                            distance = res.getString(2131953095);
                        else
                            distance = res.getString(2131953093, milesTenth);
                    }
                }
            } else {
                // From 10 miles on, whole miles: 20000 m is 12.43 mi, so 12.
                final int miles = Long.valueOf(Math.round(distMiles)).intValue();
                distance = res.getQuantityString(2131820557, miles, miles);
            }
        }

        return distance;
    }
}
