/*
 * Updates a navigation panel fragment from broadcasts sent by the trip-stats, POI and
 * location-update services, and from system time changes. Every broadcast is dropped while the
 * host activity is gone. The fields `lastLocation` and `satsWithFix` carry state between location
 * broadcasts, so the GPS status line always joins the latest fix with the latest satellite count.
 * A trip-stats broadcast formats a distance into an odometer view, tracks the via and next-stop
 * names, and can announce name changes by speech and on-screen notice. A POI broadcast sets or
 * clears the lane prompt, or caches route places in `markerCache`; a time broadcast refreshes the
 * two ETA texts.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;

import androidx.fragment.app.FragmentActivity;

import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.NavPanelFragment;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;

public final class NavBroadcastReceiver extends BroadcastReceiver {
    public final NavPanelFragment fragment;
    /**
     * Last location taken from an event-18 broadcast; an event-21 broadcast reuses it, and it
     * stays null until the first location arrives.
     */
    public Location lastLocation;
    /**
     * Satellite count with fix from the last event-21 broadcast; event 18 reuses it, and it is 0
     * before any status broadcast.
     */
    public int satsWithFix;

    public NavBroadcastReceiver(NavPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        FragmentActivity hostRef = fragment.getActivity();
        // Later branches call `hostRef.getString`, so the method stops here when the activity is
        // gone.
        if (MapUtils.isActivityGone(hostRef)) {
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service": {
                // Trip-stats broadcasts that carry no distance sum change nothing.
                if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra_result_dist_sum")) {
                    double distMeters = intent.getDoubleExtra("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra_result_dist_sum", 0.0);
                    String distStr;
                    // meters to kilometers or to miles
                    if (fragment.metricUnits) {
                        // `%08.1f` pads with zeros to eight characters, counting the point: 12345
                        // m gives 12.345 km, shown as "000012.3"; in miles, 12345 × 0.000621371 ≈
                        // 7.67, shown as "000007.7".
                        distStr = String.format(Locale.US, "%08.1f", distMeters / 1000.0);
                    } else {
                        distStr = String.format(Locale.US, "%08.1f", distMeters * 0.000621371);
                    }
                    final String region = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra_result_region");
                    final String country = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra_result_country");
                    // The "_TRIP" marker on both names means a whole-trip total; it updates only
                    // `odometerText` and breaks before the name tracking and announcements.
                    if ("_TRIP".equals(region) && "_TRIP".equals(country)) {
                        // The view is rebuilt only when the formatted text has changed, so
                        // repeated equal totals do no span work.
                        if (TextUtils.isEmpty(fragment.originText) || !fragment.originText.equals(distStr)) {
                            fragment.originText = distStr;
                            // When the pattern matches, group 1 gets the size span and the
                            // normal-colour span, group 2 gets only the size span, and group 3
                            // stays plain; an empty group 1 adds nothing.
                            Matcher m = NavPanelFragment.decimalPattern.matcher(distStr);
                            if (m.matches()) {
                                String whole = m.group(1);
                                String point = m.group(2);
                                String decimal = m.group(3);
                                CharSequence wholeSpan = TextUtils.isEmpty(whole) ? "" : MapUtils.applyStyleToText(whole, whole, fragment.relativeSizeSpan, fragment.normalColorSpan);
                                CharSequence pointSpan = MapUtils.applyStyleToText(point, point, fragment.relativeSizeSpan);
                                fragment.odometerText.setText(TextUtils.concat(wholeSpan, pointSpan, decimal));
                            } else {
                                // Text that does not match the pattern is shown whole, with only
                                // the size span.
                                String destText = fragment.originText;
                                fragment.odometerText.setText(MapUtils.applyStyleToText(destText, destText, fragment.relativeSizeSpan));
                            }
                        }
                        break;
                    }
                    // Any other region or country means this distance is the regional odometer,
                    // shown in `stateOdometerValue`.
                    if (TextUtils.isEmpty(fragment.destinationText) || !fragment.destinationText.equals(distStr)) {
                        fragment.destinationText = distStr;
                        Matcher m = NavPanelFragment.decimalPattern.matcher(distStr);
                        if (m.matches()) {
                            String whole = m.group(1);
                            String point = m.group(2);
                            String decimal = m.group(3);
                            CharSequence wholeSpan = TextUtils.isEmpty(whole) ? "" : MapUtils.applyStyleToText(whole, whole, fragment.relativeSizeSpan, fragment.normalColorSpan);
                            CharSequence pointSpan = MapUtils.applyStyleToText(point, point, fragment.relativeSizeSpan);
                            fragment.stateOdometerValue.setText(TextUtils.concat(wholeSpan, pointSpan, decimal));
                        } else {
                            String destText = fragment.destinationText;
                            fragment.stateOdometerValue.setText(MapUtils.applyStyleToText(destText, destText, fragment.relativeSizeSpan));
                        }
                    }
                    // By default the service's region and country become the via name and the
                    // next-stop name.
                    String viaName = region;
                    String stopName = country;
                    // Prefer the route's own names when they are recent and close, or the service could not tell
                    if (fragment.routeStats != null && ((SystemClock.elapsedRealtime() - fragment.routeStats.timestamp < 10000L && fragment.routeStats.distance <= 150.0)
                            || "???".equals(region) || "???".equals(country))
                            && !TextUtils.isEmpty(fragment.routeStats.roadName) && !TextUtils.isEmpty(fragment.routeStats.refName)) {
                        // For example, route stats 4 s old and 100 m away use the route's names;
                        // stats 12 s old still do when the region is "???". Either way both route
                        // names must be non-empty.
                        viaName = fragment.routeStats.roadName;
                        stopName = fragment.routeStats.refName;
                    }
                    String oldVia = null;
                    boolean viaChanged = false;
                    // `oldVia` is recorded only when an earlier value existed, so the first
                    // broadcast sets the text without counting as a change to announce.
                    if (TextUtils.isEmpty(fragment.viaText) || !fragment.viaText.equals(viaName)) {
                        if (fragment.viaText != null) {
                            oldVia = fragment.viaText;
                            viaChanged = true;
                        }
                        fragment.viaText = viaName;
                        // The odometer title is rebuilt only when the via name changes.
                        fragment.stateOdometerText.setText(hostRef.getString(R.string.route_odometer_title_adadv, viaName));
                    }
                    String oldStop = null;
                    boolean stopChanged = false;
                    if (TextUtils.isEmpty(fragment.nextStopText) || !fragment.nextStopText.equals(stopName)) {
                        if (fragment.nextStopText != null) {
                            oldStop = fragment.nextStopText;
                            stopChanged = true;
                        }
                        fragment.nextStopText = stopName;
                    }
                    // Announcements happen only with `warnBorderCrossing` on; a changed next stop
                    // takes priority, so one message covers a change of both names.
                    if (fragment.warnBorderCrossing) {
                        String speechText;
                        if (stopChanged) {
                            // Index 0 of the returned array is read as the via abbreviation and
                            // index 1 as the stop abbreviation; a null entry falls back to the
                            // full name.
                            String[] abbrevsNew = TextToSpeechService.lookupAbbreviations(fragment.viaText, fragment.nextStopText);
                            // A null `oldVia` means the via name did not change in this broadcast,
                            // or had no earlier value, so the "now entering" text uses the old
                            // stop, the via and the new stop.
                            if (oldVia == null) {
                                String oldStopAbbrev = TextToSpeechService.lookupAbbreviations(oldStop, null)[0];
                                if (oldStopAbbrev != null) {
                                    oldStop = oldStopAbbrev;
                                }
                                String newViaAbbrev = abbrevsNew[0];
                                String s = newViaAbbrev != null ? newViaAbbrev : fragment.viaText;
                                String newStopAbbrev = abbrevsNew[1];
                                speechText = hostRef.getString(R.string.speech_now_entering_fmt, oldStop, s, newStopAbbrev != null ? newStopAbbrev : fragment.nextStopText);
                            } else {
                                String[] abbrevsOld = TextToSpeechService.lookupAbbreviations(oldVia, oldStop);
                                String oldViaAbbrev = abbrevsOld[0];
                                if (oldViaAbbrev != null) {
                                    oldVia = oldViaAbbrev;
                                }
                                String oldStopAbbrev1 = abbrevsOld[1];
                                if (oldStopAbbrev1 != null) {
                                    oldStop = oldStopAbbrev1;
                                }
                                String newViaAbbrev = abbrevsNew[0];
                                String s2 = newViaAbbrev != null ? newViaAbbrev : fragment.viaText;
                                String newStopAbbrev = abbrevsNew[1];
                                speechText = hostRef.getString(R.string.speech_leaving_entering_fmt, oldVia, oldStop, s2, newStopAbbrev != null ? newStopAbbrev : fragment.nextStopText);
                            }
                            // `QUEUE_ADD` places the message after any speech already playing
                            // instead of cutting it off; the same text is also shown as a notice.
                            TextToSpeechService.speak(context, speechText, TextToSpeech.QUEUE_ADD);
                            fragment.showNotice(speechText);
                        } else if (viaChanged) {
                            String[] abbrevsNew = TextToSpeechService.lookupAbbreviations(fragment.viaText, null);
                            String oldViaAbbrevSolo = TextToSpeechService.lookupAbbreviations(oldVia, null)[0];
                            if (oldViaAbbrevSolo == null) {
                                oldViaAbbrevSolo = oldVia;
                            }
                            String newViaAbbrev1 = abbrevsNew[0];
                            String speech = hostRef.getString(R.string.speech_leaving_fmt, oldViaAbbrevSolo, newViaAbbrev1 != null ? newViaAbbrev1 : fragment.viaText);
                            TextToSpeechService.speak(context, speech, TextToSpeech.QUEUE_ADD);
                            fragment.showNotice(speech);
                        }
                    }
                }
                break;
            }
            case "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service": {
                if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_category_update")) {
                    int category = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_category_update", 0);
                    // A missing progress value defaults to -2, which clears the prompt; a label is
                    // shown only for a non-zero category with progress from 0 to 99, so progress
                    // 100 also clears it.
                    int fraction = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_category_update_progress", -2);
                    if (category != 0 && fraction >= 0 && fraction < 100) {
                        CharSequence exitText = MapUtils.getPoiCategoryLabel(hostRef, category, fraction, fragment.nightModeEnabled || fragment.satelliteMode);
                        fragment.lanePromptText.setText(exitText);
                    } else {
                        fragment.lanePromptText.setText(null);
                    }
                    break;
                }
                // Corridor start shows the place-icon label, and the corridor result below clears
                // it; each of these cases ends the handling of the broadcast.
                if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_corridor_start")) {
                    fragment.lanePromptText.setText(MapUtils.getPlaceIconLabel(hostRef, fragment.nightModeEnabled || fragment.satelliteMode));
                    break;
                }
                if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_corridor")) {
                    fragment.lanePromptText.setText(null);
                    break;
                }
                if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_pois_on_route")) {
                    ArrayList<Bundle> places = MapUtils.getParcelableArrayListExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_pois_on_route", Bundle.class);
                    if (places == null) {
                        break;
                    }
                    for (Bundle bd : places) {
                        int resultType = bd.getInt("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_type", -1);
                        // Only entries whose result type equals 9710 are cached; all others are
                        // skipped.
                        if (9710 != resultType) {
                            continue;
                        }
                        GeoPlace destination = (GeoPlace)MapUtils.getParcelableFromBundle(bd, "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_geoplace", GeoPlace.class);
                        if (destination != null) {
                            String infoCode = destination.poiId;
                            // The POI id is the cache key, so an id that does not parse as an
                            // integer skips that entry through the catch.
                            if (!TextUtils.isEmpty(infoCode)) {
                                try {
                                    int exitId = Integer.parseInt(infoCode);
                                    // Only the first entry seen for an id is stored, and later
                                    // duplicates are ignored. A fresh bundle keeps the place, the
                                    // type, the heading (default -1) and the chain id (default
                                    // -1).
                                    if (fragment.markerCache.get(exitId) == null) {
                                        Bundle more = new Bundle();
                                        more.putParcelable("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_geoplace", destination);
                                        more.putInt("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_type", 9710);
                                        float heading = bd.getFloat("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_heading", -1.0f);
                                        more.putFloat("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_heading", heading);
                                        int chainId = bd.getInt("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_chain_id", -1);
                                        more.putInt("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_chain_id", chainId);
                                        fragment.markerCache.put(exitId, more);
                                    }
                                } catch (NumberFormatException exc) {
                                    continue;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case "com.albetia.smarttruckroute4.services.broadcast.location_update_service": {
                // A missing event extra gives -1, which matches no case, so the broadcast is
                // ignored.
                int status = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", -1);
                // 18: new location, 21: GPS status change
                switch (status) {
                    case 18: {
                        lastLocation = (Location) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_location", Location.class);
                        // `lastLocation` is overwritten before this check, so a location skipped
                        // here, or a null one, is still what the next event-21 broadcast uses.
                        if (lastLocation == null || (!lastLocation.hasAccuracy() && !lastLocation.hasAltitude())) {
                            break;
                        }
                        fragment.instructionText.setText(MapUtils.getGpsStatusText(hostRef, satsWithFix, lastLocation, fragment.nightModeEnabled || fragment.satelliteMode));
                        // Lets links inside the status text respond to taps.
                        fragment.instructionText.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    }
                    case 21: {
                        // Stored so that the next event-18 broadcast shows the same count.
                        satsWithFix = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_fix", 0);
                        int satsWithSignal = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_gps_status_sats_has_signal", 0);
                        fragment.instructionText.setText(MapUtils.getGpsStatusText(hostRef, satsWithFix, lastLocation, fragment.nightModeEnabled || fragment.satelliteMode));
                        fragment.instructionText.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    }
                }
                break;
            }
            // `ACTION_TIME_TICK` arrives every minute, and the clock or time-zone changes shift
            // displayed times, so both ETA texts are rebuilt; nothing happens without route stats.
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_TIME_TICK: {
                if (fragment.routeStats != null) {
                    // The first text comes from `distToDest` and `destPlacemark`, the second from
                    // `slope` and `endPlacemark`.
                    fragment.etaDisplayText.setText(fragment.formatEta(fragment.routeStats.distToDest, fragment.routeStats.destPlacemark));
                    fragment.etaDestinationTime.setText(fragment.formatEta(fragment.routeStats.slope, fragment.routeStats.endPlacemark));
                }
                break;
            }
        }
    }
}
