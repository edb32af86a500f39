/*
 * Fragment that draws the navigation panel overlay: current speed and speed-limit signs with
 * overspeed colouring and spoken warnings, compass heading, ETA clock times, lane-assist arrows,
 * steep-grade warnings, timed notices, a POI strip and a colour theme. onCreate copies preferences
 * into fields, onViewCreated binds every view and registers one receiver for location, trip-stats,
 * POI and clock broadcasts, and onResume re-reads the preferences and reapplies theme, layout mode
 * and panel visibility. The public methods read shared state (routeStats, the preference flags,
 * the colours set by applyColorTheme) and write straight to the bound views, so they need
 * onViewCreated to have run first. Taps go through onClick and onLongClick; ids not handled here
 * are passed to the host activity through navListener.
 */
package com.albetia.smarttruckroute4;

import app.intents.IntentFactory;

import app.tasks.DelayedAction;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import listeners.PhotoFetchListener;

import app.route.RouteManager;
import app.route.GradeInfo;
import app.route.RouteSegment;
import app.route.Placemark;

import storage.DeferredRunnable;
import app.storage.GeoMath;

import app.ui.NavPanelClickListener;
import app.ui.HideOnLayoutListener;
import app.ui.NavPanelLayoutListener;
import app.ui.NavPanelRunnable;
import app.ui.NavBroadcastReceiver;
import app.ui.VisibilityAnimatorListener;
import app.ui.NavPanelClickListener2;
import app.ui.MainActivityClickListener;
import app.ui.SpacingItemDecoration2;
import app.ui.MarkerInterface2;
import app.ui.PoiAdapter;

import app.settings.PoiSettingsFragment;
import app.settings.SettingsPrefs;

import app.chatbot.MapUtils;
import app.chatbot.TimeConstants;

import app.core.PanelHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.skyfishjy.library.RippleBackground;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Acts as its own click, long-click and sensor listener, so one onClick switch handles every view
 * wired with setOnClickListener(this).
 */
public class NavPanelFragment
        extends Fragment
        implements View.OnClickListener, View.OnLongClickListener, MarkerInterface2, SensorEventListener {

    /**
     * Matches optional leading zeros, an integer part and exactly one decimal digit, for example
     * "007.5" (groups "00", "7", ".5"); "12.34" does not match because only one digit may follow
     * the point.
     */
    public static final Pattern decimalPattern = Pattern.compile("^(0*)(\\d+|0)(\\.\\d)$");
    /**
     * 30 seconds expressed in milliseconds, 30000.
     */
    public static final long pollIntervalMillis = TimeUnit.SECONDS.toMillis(30L);

    /**
     * Cleared in resetPanel, so nothing cached here outlives a route reset.
     */
    public final SparseArray markerCache              = new SparseArray<>();
    /**
     * Non-null once a first-run coachmark sequence has been started; handleBackPress reports the
     * back press as handled while it is set, and onDestroyView clears it.
     */
    public MaterialShowcaseSequence coachmarkTour     = null;
    /**
     * Wall-clock time of the last settings or voice tap forwarded to the host, used for the
     * 8-second debounce in onClick.
     */
    public long lastAlertTime                         = 0L;
    /**
     * Main-thread handler for the two delayed tasks below; since the same Runnable instances are
     * removed and posted again, each repost restarts that task's countdown instead of queueing a
     * second one.
     */
    public final Handler mainHandler                  = new Handler(Looper.getMainLooper());
    /**
     * Posted 8 seconds after a notice is shown; removed whenever notices are cleared or the panel
     * is reset.
     */
    public final NavPanelRunnable clearNoticeTask     = new NavPanelRunnable(this, 0);
    /**
     * Posted 30 seconds after the POI list is revealed; removed when the list is revealed again or
     * the panel is reset.
     */
    public final NavPanelRunnable hideListTask        = new NavPanelRunnable(this, 1);
    /**
     * Registered twice in onViewCreated, with the context and with LocalBroadcastManager, and
     * unregistered from both in onDestroyView, so the two registrations must stay paired.
     */
    public final NavBroadcastReceiver broadcastReceiver = new NavBroadcastReceiver(this);

    public Route route;
    /**
     * Latest route statistics; null before the first update and after resetPanel, and every click
     * path that refreshes text checks it first. buildSpeedText treats initialHeading as a speed in
     * metres per second, roadClass as the metric limit and turnType as the imperial limit.
     */
    public RouteSegment routeStats;
    /**
     * Set only while a grade card is shown during navigation and cleared by hideGradeWarning.
     */
    public GradeInfo currentGradeInfo;
    public String originText, destinationText, viaText, nextStopText;

    // PoiAdapter.
    public RecyclerView routeList;
    /**
     * Its items, colours and background are replaced by updateRouteList and applyColorTheme, each
     * followed by notifyDataSetChanged.
     */
    public PoiAdapter routeAdapter;

    // Pre-loaded properties.
    public ForegroundColorSpan normalColorSpan;
    /**
     * Spans are created once in onCreate and reused in every styled string instead of being
     * allocated per update.
     */
    public ForegroundColorSpan overSpeedSpan;
    public ForegroundColorSpan overSpeedLimitSpan;
    public ForegroundColorSpan speedWarnSpan;
    public StyleSpan boldStyleSpan;
    public RelativeSizeSpan relativeSizeSpan;
    /**
     * Reused by the pre-O branch of formatEta, which overwrites its time on each call instead of
     * creating a new Date.
     */
    public Date currentDate;
    /**
     * Placeholder text shown wherever speed, speed limit or heading is unknown.
     */
    public String unknownValue;
    /**
     * When showLocalTimezone is true, formatEta renders times in the destination placemark's zone,
     * as the toast in onClick announces; showTimezoneAlways forces the zone name even when it
     * matches the device zone.
     */
    public boolean showTimezoneAlways, showCurrentTarget, showFullTargetName, showLocalTimezone;
    public boolean showNavDistance, showSpeedSign;

    // Preferences.
    public boolean metricUnits, warnSteepGrades, warnGasStations, recordingActive;
    public boolean showStateOdometer, showBothOdometers;
    public boolean speedLimitEnabled, odometerTitle;
    public boolean warnTruckStopNearby, warnRetailOutlets, warnTollBooths, warnGeneralPois;
    public boolean warnBorderPatrol, warnCatScales, warnAgriInspection, warnTruckScales;
    public boolean warnTruckParking, warnSafeHaven, warnRestAreas, warnWashes, warnSpeedCameras;
    public boolean warnRedLight, warnFitness, warnBorderCrossing;
    /**
     * Turns spoken overspeed warnings on; when true the small and large speed-limit warning icons
     * are hidden.
     */
    public boolean overSpeedWarning;
    /**
     * speedWarnThreshold is the user's own maximum speed, used when there is no posted limit or
     * the posted limit is higher; speedWarnTolerance is the margin above a posted limit that
     * separates the mild band from the severe, spoken band.
     */
    public int speedWarnThreshold, speedWarnTolerance;
    /**
     * Minimum gap between spoken overspeed warnings, converted from seconds in onCreate and
     * onResume.
     */
    public long speechIntervalMillis;
    /**
     * elapsedRealtime of the last spoken overspeed warning; reset to 0 in onResume and when
     * warnings are toggled so the next overspeed can speak at once.
     */
    public long lastSpeechTime;
    /**
     * Alert distance in metres: 2000 with metric units, otherwise
     * TimeConstants.radiusOneMileMeters.
     */
    public double eventDistance;
    public double speedFactor;
    /**
     * Three states read by formatHeading: FALSE shows degrees only, null shows the compass
     * direction only, TRUE shows both, as "E (90°)".
     */
    public Boolean directionDegreesMode;

    /**
     * Night colour keys are used in applyColorTheme only when this is true and north-up is off.
     */
    public boolean nightModeEnabled;
    public boolean satelliteMode;

    /**
     * Set by applyColorTheme; showLaneAssist tints with the lane colours, so it relies on
     * applyColorTheme having run, which onResume does.
     */
    public int arrowColor;
    public int laneArrowColor, laneOffColor;

    // Views.
    public View headerBar, summaryPanel, panelBackground;
    public ImageView speedIcon;
    public TextView rightTitleText, tripTimeText;
    public ImageView etaIcon;
    public TextView etaText, etaTimeText;
    public View titleCard;
    public TextView titleText, subtitleText;
    public View mainCard;
    public TextView speedHeadingText;
    public ImageView zoneIcon;
    public CardView laneAssistCard;
    /**
     * Six lane views filled in onViewCreated; showLaneAssist rejects lane totals above this
     * length.
     */
    public ImageView[] laneIcons;
    public View volumeView;
    public ImageView volumeIcon, muteIcon;
    public View distanceCard;
    public TextView distanceText;
    public View satelliteCard;
    public ImageView satelliteIcon;
    public View zoomPanel, zoomInCard;
    public ImageView zoomInButton, zoomOutButton;
    public View noticeCard;
    public TextView noticeText;
    public View refreshCard;
    public ImageView refreshIcon;
    public View alertCard;
    public ProgressBar progressBar;
    public View listCard;
    public View alternateCard;
    public ImageView alternateIcon;
    public View favoriteCard;
    public ImageView favoriteIcon;
    public View reportCard;
    public ImageView reportIcon;
    public View settingsCard;
    public ImageView settingsIcon;
    public View dismissCard;
    public ImageView dismissIcon;
    public View voiceCard;
    public ImageView voiceIcon;
    public View leftPanelCard;
    public ImageView rightIcon;
    public View rightPanelCard;
    public View lowerCard;
    public TextView currentTargetText;
    public ImageView rightSpeedIcon;
    public TextView headingText;
    public View odometerPanel;
    public TextView odometerText;
    public View stateOdometerPanel;
    public TextView stateOdometerText, stateOdometerValue;
    public TextView speedLimitValueText, speedLimitSuffixText;
    public TextView zoomLabel, lanesText, etaDisplayText;
    public View speedPanel;
    public TextView speedSecondaryText, etaTitleLabel, etaDestinationTime;
    public View smallSpeedLimitPanel;
    public TextView speedLimitText;
    public ImageView speedLimitWarnIcon;
    public View largeSpeedLimitPanel;
    public TextView speedLimitLabel;
    public ImageView speedLimitIcon;
    /**
     * Whichever speed-limit panel onViewCreated or onResume chose from
     * PREFS_SHOW_SMALL_SPEED_LIMIT.
     */
    public View activeSpeedLimitView;
    public TextView lanePromptText, instructionText;
    public View gradeCard;
    public ImageView gradeIcon;
    public TextView gradeText, gradeDetailText;
    public View listContainer;
    public RippleBackground rippleBackground;
    public ImageView collapseButton;

    public HideOnLayoutListener headerAnimator;
    /**
     * Attached in onViewCreated and detached and nulled in onDestroyView so they don't outlive the
     * views.
     */
    public NavPanelLayoutListener leftAnimator, rightAnimator, lowerAnimator;
    /**
     * Set by those listeners: the left and right cards' widths with their side margins, and the
     * lower card's height. The map padding is made from them; 0 until measured.
     */
    public int pendingWarnDistance, lastRouteIndex, lastStateFlag;

    /**
     * Host activity, set in onAttach; onLongClick also casts it to MainActivity.
     */
    public NavPanelClickListener2 navListener;

    /** Reads a boolean preference, falling back to the default when the stored value has another type. */
    private static boolean readBooleanPref(Context context, String key, boolean defValue) {
        try {
            return MapUtils.getPreferences(context).getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    /** Reads a color preference, falling back to the given color resource when the stored value has another type. */
    private static int readColorPref(Context context, String key, int colorRes) {
        try {
            return MapUtils.getPreferences(context).getInt(key, ContextCompat.getColor(context, colorRes));
        } catch (ClassCastException e) {
            return ContextCompat.getColor(context, colorRes);
        }
    }

    /**
     * Runs only when the panel isn't already visible: it makes it visible at once, slides the
     * observer back to translationX 0 and fades the panel to full opacity, both over 500 ms.
     * hidePanel leaves alpha at 0, so a reveal fades in from transparent.
     */
    public static void revealPanel(final View panel, final View observer) {
        if (panel.getVisibility() == View.VISIBLE) {
            return;
        }
        panel.setVisibility(View.VISIBLE);
        observer.animate()
                .setDuration(500L)
                .translationX(0.0f)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new VisibilityAnimatorListener(panel, View.VISIBLE, 0));
        panel.animate()
                .setDuration(500L)
                .alpha(1.f)
                .setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Runs only while the panel is visible: it slides the observer right by its own width minus
     * the mover's width so the mover stays on screen, fades the panel out, and hands the target
     * visibility to the animator listener. For example, a 400 px observer with a 48 px mover moves
     * 352 px; a duration of 0, as in resetPanel, makes the change immediate.
     */
    public static void hidePanel(final View panel, final View mover, final View observer, final int visibility, final long duration) {
        if (panel.getVisibility() != View.VISIBLE) {
            return;
        }
        observer.animate()
                .setDuration(duration)
                .translationX(observer.getWidth() - (mover != null ? mover.getWidth() : 0))
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new VisibilityAnimatorListener(panel, visibility, 0));
        panel.animate()
                .setDuration(duration)
                .alpha(0.0f)
                .setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Returns two texts: [0] the current speed with units, [1] the styled speed-limit sign text,
     * which stays null when there is no warning and odometerTitle is off. It may also speak an
     * overspeed warning as a side effect, which is why onClick calls it after resetting
     * lastSpeechTime.
     */
    public final CharSequence[] buildSpeedText(RouteSegment stats) {
        Context context = getContext();
        // Both slots null without a context, since getString would need one.
        if (context == null) {
            return new CharSequence[]{null, null};
        }
        // Build string with speed limit in different font size.
        CharSequence[] dynamicSpeedLimit = new CharSequence[2];
        // -1 marks an unknown speed; it can never exceed a positive limit or threshold, so no
        // warning is produced.
        int currentSpeed = -1;
        String currentSpeedStr = unknownValue;
        // -1 is the no-speed sentinel. Metres per second times 3.6 gives km/h and times 2.23694
        // gives mph, so 25 m/s shows as 90 km/h or rounds from 55.92 to 56 mph.
        if (stats.initialHeading != -1.0f) {
            double speedInMetric  = stats.initialHeading * (metricUnits ? 3.6 : 2.23694);
            currentSpeed          = (int) Math.round(speedInMetric);
            currentSpeedStr       = getString(R.string.number_format_large, currentSpeed);
        }
        dynamicSpeedLimit[0] = MapUtils.applyStyleToText(getString((metricUnits ? R.string.unit_km : R.string.unit_mph), currentSpeedStr), currentSpeedStr, relativeSizeSpan);

        // Without a posted speed limit, the Speed Warning limit is shown instead.
        String speedLimitStr = unknownValue;
        int postedLimit = -1;
        // The posted limit comes from a different field per unit system: roadClass for km/h and
        // turnType for mph.
        int speedLimit    = (metricUnits ? stats.roadClass : stats.turnType);
        if (speedLimit > 0) {
            speedLimitStr = getString(R.string.number_format_large, speedLimit);
            postedLimit = speedLimit;
        } else {
            // The threshold is only displayed here; postedLimit stays -1, so the posted-limit
            // branch below is skipped and only the threshold branch can warn.
            if (speedWarnThreshold > 0) {
                speedLimitStr = getString(R.string.number_format_large, speedWarnThreshold);
            }
        }
        String decoratedSpeedLimit;
        decoratedSpeedLimit = getString((metricUnits ? R.string.speed_limit_km : R.string.speed_limit_mph), speedLimitStr);
        // Display and alert when OverSpeed is over the ToleranceLimit.
        if (postedLimit > 0 && currentSpeed > postedLimit) {
            if (currentSpeed < postedLimit + speedWarnTolerance) {
                // The colour span is applied across the whole decorated string, then bold and
                // enlargement are layered on just the number, which is why applyStyleToText runs
                // twice.
                dynamicSpeedLimit[1] = MapUtils.applyStyleToText(decoratedSpeedLimit, decoratedSpeedLimit, overSpeedLimitSpan);
                dynamicSpeedLimit[1] = MapUtils.applyStyleToText(dynamicSpeedLimit[1], speedLimitStr, boldStyleSpan, relativeSizeSpan);
            } else {
                dynamicSpeedLimit[1] = MapUtils.applyStyleToText(decoratedSpeedLimit, decoratedSpeedLimit, overSpeedSpan);
                dynamicSpeedLimit[1] = MapUtils.applyStyleToText(dynamicSpeedLimit[1], speedLimitStr, boldStyleSpan, relativeSizeSpan);
                // Speaks at most once per speechIntervalMillis, and only while
                // navigating. The mild band above never speaks.
                if (overSpeedWarning && Application.isNavigating() && (SystemClock.elapsedRealtime() - lastSpeechTime) > speechIntervalMillis) {
                    TextToSpeechService.speak(context, getString(R.string.warn_oversped_limit), TextToSpeech.QUEUE_ADD);
                    lastSpeechTime = SystemClock.elapsedRealtime();
                }
            }
            return dynamicSpeedLimit;
        }
        // Reached when there is no posted limit, or the speed is within the posted limit but above
        // the user's threshold; for example limit 75, threshold 65, speed 70 takes this branch.
        if (speedWarnThreshold > 0 && currentSpeed > speedWarnThreshold) {
            // Highlight warning even if there is no corresponding speed limit in the proper units.
            dynamicSpeedLimit[1] = MapUtils.applyStyleToText(decoratedSpeedLimit, decoratedSpeedLimit, speedWarnSpan);
            dynamicSpeedLimit[1] = MapUtils.applyStyleToText(dynamicSpeedLimit[1], speedLimitStr, boldStyleSpan, relativeSizeSpan);
            // Shares lastSpeechTime with the severe posted-limit branch, so the two spoken
            // warnings throttle each other.
            if (overSpeedWarning && Application.isNavigating() && (SystemClock.elapsedRealtime() - lastSpeechTime) > speechIntervalMillis) {
                TextToSpeechService.speak(context, getString(R.string.warn_oversped_warning), TextToSpeech.QUEUE_ADD);
                lastSpeechTime = SystemClock.elapsedRealtime();
            }
            return dynamicSpeedLimit;
        }
        // With no warning, the limit is still bolded and enlarged only when
        // PREFS_ALWAYS_SHOW_SPEED_LIMIT is on; otherwise slot 1 stays null.
        if (odometerTitle) {
            dynamicSpeedLimit[1] = MapUtils.applyStyleToText(decoratedSpeedLimit, speedLimitStr, boldStyleSpan, relativeSizeSpan);
        }
        return dynamicSpeedLimit;
    }

    /**
     * Shows, updates or hides the grade card and speaks it when needed. It hides the card when
     * there are no stats or grade info, when the grade is 0, or when the grade's minDistance is
     * below routeStats.laneCount; outside navigation it returns without touching the card.
     */
    public final void showGradeWarning(Context context, GradeInfo gradeInfo, boolean forceAlert) {
        if (routeStats == null || gradeInfo == null || gradeInfo.gradePercent == 0.0
                || gradeInfo.minDistance < routeStats.laneCount) {
            hideGradeWarning();
            return;
        }
        // In overview the card and currentGradeInfo are left as they were.
        if (!Application.isNavigating()) {
            return;
        }

        currentGradeInfo = gradeInfo;

        if (gradeInfo.gradePercent > 0.0) {
            // Uphill
            gradeIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_grade_uphill, null, PorterDuff.Mode.SRC_IN));
        } else {
            // downhill
            gradeIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_grade_downhill, null, PorterDuff.Mode.SRC_IN));
        }

        // Speak only when forced or when the warning isn't already showing.
        boolean doSpeak = !(gradeCard.getVisibility() == View.VISIBLE && !forceAlert);

        // Locale.US fixes the digits, %.0f rounds the magnitude and %% prints a literal percent
        // sign, so a grade of -6.4 gives "6% GRADE".
        String basicMessage = String.format(Locale.US, "%.0f%% GRADE", Math.abs(gradeInfo.gradePercent));

        // Before the grade starts, the card shows the distance to its start on a separate line and
        // speaks "in"; once on it, the grade length is merged into the main text after a newline,
        // the detail line is hidden and speech says "for".
        if (gradeInfo.distanceToStart > routeStats.laneCount) {
            gradeText.setText(basicMessage);
            CharSequence distanceMessage = MapUtils.formatDistance(context, gradeInfo.distanceToStartText, metricUnits, false, false);
            gradeDetailText.setText(distanceMessage);
            gradeDetailText.setVisibility(View.VISIBLE);

            if (doSpeak) {
                if (gradeInfo.gradePercent > 0.0) {
                    // Uphill
                    TextToSpeechService.speak(context, "Warning! " + basicMessage + " uphill in " + distanceMessage, TextToSpeech.QUEUE_ADD);
                } else {
                    // downhill
                    TextToSpeechService.speak(context, "Warning! " + basicMessage + " downhill in " + distanceMessage, TextToSpeech.QUEUE_ADD);
                }
            }
        } else {
            CharSequence distanceMessage = MapUtils.formatDistance(context, gradeInfo.gradeLength, metricUnits, false, false);
            String fullMessage = basicMessage + "\n" + distanceMessage;
            gradeText.setText(fullMessage);
            gradeDetailText.setVisibility(View.GONE);
            gradeDetailText.setText(null);

            if (doSpeak) {
                if (gradeInfo.gradePercent > 0.0) {
                    // Uphill
                    TextToSpeechService.speak(context, "Warning! " + basicMessage + " uphill for " + distanceMessage, TextToSpeech.QUEUE_ADD);
                } else {
                    // downhill
                    TextToSpeechService.speak(context, "Warning! " + basicMessage + " downhill for " + distanceMessage, TextToSpeech.QUEUE_ADD);
                }
            }
        }

        // Made visible last so that doSpeak above saw the visibility from before this call.
        gradeCard.setVisibility(View.VISIBLE);
    }

    /**
     * A null text clears the notice and cancels its timer. Any other text is appended on a new
     * line to what is shown and restarts the 8-second clear, so every line lives until 8 s after
     * the newest one: notices at 0 s and 5 s both vanish at 13 s.
     */
    public final void showNotice(CharSequence text) {
        if (text == null) {
            noticeText.setText(null);
            noticeCard.setVisibility(View.GONE);
            mainHandler.removeCallbacks(clearNoticeTask);
        } else {
            if (noticeText.getText().length() > 0) {
                noticeText.append("\n");
                noticeText.append(text);
            } else {
                noticeText.setText(text);
            }
            noticeCard.setVisibility(View.VISIBLE);
            // Make sure any existing callbacks are removed.
            mainHandler.removeCallbacks(clearNoticeTask);
            // Remove any currently posted notices after 8 seconds.
            mainHandler.postDelayed(clearNoticeTask, 8000);
        }
    }

    /** Show or hide the routeList. */
    public final void updateRouteList(ArrayList placemarks, boolean doReveal) {
        //noinspection ConstantConditions
        boolean isDataAnimating = (routeList.getItemAnimator() != null && routeList.getItemAnimator().isRunning());
        // Changing the adapter mid-animation is avoided by reposting this same call with the same
        // arguments 100 ms later, as many times as the animator is still running.
        if (isDataAnimating) {
            // Retry once the item animations are done.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new DeferredRunnable(this, placemarks, doReveal), 100L);
        } else {
            // The adapter is refreshed unless both the old and new lists are null; a null list is
            // stored as is.
            if (placemarks != null || routeAdapter.items != null) {
                routeAdapter.items = placemarks;
                routeAdapter.notifyDataSetChanged();
            }

            // Revealing cancels any pending hide before scheduling a fresh 30-second one, so
            // repeated reveals keep the list open.
            if (doReveal) {
                mainHandler.removeCallbacks(hideListTask);
                rippleBackground.stopRippleAnimation();
                revealPanel(routeList, listContainer);
                // Hide this after 30 seconds.
                mainHandler.postDelayed(hideListTask, 30_000L);
            } else {
                // Without a reveal, the ripple runs only while the list is hidden and has items,
                // and stops otherwise; onResume applies the same rule.
                if (routeList.getVisibility() == View.VISIBLE || routeAdapter.getItemCount() == 0) {
                    rippleBackground.stopRippleAnimation();
                } else if (!rippleBackground.isRippleAnimationRunning()) {
                    rippleBackground.startRippleAnimation();
                }
            }
        }
    }

    /**
     * Resets the grade state and views; used by showGradeWarning, by resetPanel and by onResume
     * when grade warnings are off.
     */
    public final void hideGradeWarning() {
        currentGradeInfo = null;
        gradeCard.setVisibility(View.GONE);
        gradeIcon.setImageDrawable(null);
        gradeText.setText(null);
        gradeDetailText.setVisibility(View.GONE);
        gradeDetailText.setText(null);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        String log = "onAccuracyChanged()\n"
                + sensor.toString()
                + "\nAccuracy: "
                + accuracy;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            navListener = (NavPanelClickListener2) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement NavPanelFragment.NavPanelFragmentListener");
        }
    }

    @Override
    public final void onClick(View v) {
        // Runs before every tap's own action: if the POI list card is showing, it is dismissed
        // first, and the tap still goes on to its case below.
        handleBackPress();

        final Context context = v.getContext();
        int id = v.getId();

        switch (id) {
            case R.id.panel_total_odometer_button:
            case R.id.panel_total_odometer_text:
            case R.id.panel_state_total_odometer_text:
            case R.id.panel_state_total_odometer_value:
                // Cycle: total only -> state only -> both -> total only.
                if (showStateOdometer) {
                    if (showBothOdometers) {
                        showBothOdometers = false;
                        // Each change is written to preferences at once, so onResume's read of
                        // PREFS_SHOW_STATE_ODOMETER and PREFS_SHOW_BOTH_ODOMETERS restores the
                        // same state.
                        IntentFactory.putBoolean(context, "PREFS_SHOW_BOTH_ODOMETERS", false);
                        showStateOdometer = false;
                        IntentFactory.putBoolean(context, "PREFS_SHOW_STATE_ODOMETER", false);
                    } else {
                        showBothOdometers = true;
                        IntentFactory.putBoolean(context, "PREFS_SHOW_BOTH_ODOMETERS", true);
                    }
                } else {
                    showBothOdometers = false;
                    IntentFactory.putBoolean(context, "PREFS_SHOW_BOTH_ODOMETERS", false);
                    showStateOdometer = true;
                    IntentFactory.putBoolean(context, "PREFS_SHOW_STATE_ODOMETER", true);
                }
                // Same visibility mapping as onResume: state only hides the total panel, both
                // shows the two, total only hides the state panel.
                if (showStateOdometer) {
                    odometerPanel.setVisibility(showBothOdometers ? View.VISIBLE : View.GONE);
                    stateOdometerPanel.setVisibility(View.VISIBLE);
                } else {
                    odometerPanel.setVisibility(View.VISIBLE);
                    stateOdometerPanel.setVisibility(View.GONE);
                }
                break;
            case R.id.text_report_timezone:
            case R.id.text_dest_timezone:
                // Alternate between local & dest time zones.
                showLocalTimezone = !showLocalTimezone;
                // Persisted so onCreate and onResume load the same choice.
                IntentFactory.putBoolean(context, "PREFS_SHOW_LOCAL_TIMEZONE", showLocalTimezone);
                if (showLocalTimezone) {
                    Toast.makeText(context, "ETA showing Destination's TimeZone", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "ETA showing your TimeZone", Toast.LENGTH_SHORT).show();
                }
                // Both ETA texts are rebuilt right away: distToDest with destPlacemark and slope
                // with endPlacemark, each passed to formatEta as minutes.
                if (routeStats != null) {
                    etaDisplayText.setText(formatEta(routeStats.distToDest, routeStats.destPlacemark));
                    etaDestinationTime.setText(formatEta(routeStats.slope, routeStats.endPlacemark));
                }
                break;
            case R.id.panel_settings:
            case R.id.panel_voice:
                // Ignore repeated taps within 8 seconds and while an alert is showing.
                if (System.currentTimeMillis() - lastAlertTime >= 8000L && alertCard.getVisibility() != View.VISIBLE) {
                    // The time is recorded only when the tap is forwarded, so ignored taps don't
                    // extend the 8-second window.
                    lastAlertTime = System.currentTimeMillis();
                    navListener.onNavPanelClick(v);
                }
                break;
            case R.id.panel_speed_limit:
            case R.id.panel_speed_limit_large:
                // The inverted value is written to preferences and read back through
                // SettingsPrefs, so the field follows whatever the stored preference yields.
                boolean warnOverSpeed = !overSpeedWarning;
                MapUtils.getPreferences(context).edit().putBoolean("PREFS_WARN_OVER_SPEED", warnOverSpeed).apply();

                overSpeedWarning = SettingsPrefs.isWarnOverSpeed(context);
                if (overSpeedWarning) {
                    speedLimitWarnIcon.setVisibility(View.GONE);
                    speedLimitIcon.setVisibility(View.GONE);
                    if (routeStats != null) {
                        // Clearing the throttle lets buildSpeedText speak at once if the driver is
                        // already over the limit; its returned texts are not applied here, only
                        // the sign backgrounds are refreshed.
                        lastSpeechTime = 0L;
                        buildSpeedText(routeStats);    // refresh speed warning
                        Drawable limitIcon = getSpeedLimitIcon(routeStats);
                        speedLimitText.setBackground(limitIcon);
                        speedLimitLabel.setBackground(limitIcon);
                    }
                } else {
                    speedLimitWarnIcon.setVisibility(View.VISIBLE);
                    speedLimitIcon.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.panel_volume:
                if (SettingsPrefs.isVolumeMute(context)) {
                    // Toggle voice prompts.
                    toggleRecording(context);
                    navListener.onNavPanelClick(v);
                } else {
                    // ADJUST_SAME with FLAG_SHOW_UI leaves the music stream's volume unchanged and
                    // only brings up the system volume slider; getSystemService can return null,
                    // which is shown as a toast.
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager == null) {
                        MapUtils.showToast(context, Toast.LENGTH_SHORT, "Unable to open volume controls.");
                    } else {
                        // Call System Volume Controls.
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    }
                }
                break;
            case R.id.panel_heading_directions:
            case R.id.panel_heading_icon:
                // Toggle between direction only and degrees only.
                directionDegreesMode = (directionDegreesMode == null ? Boolean.FALSE : null);
                if (directionDegreesMode == null) {
                    MapUtils.getPreferences(context).edit().remove("PREFS_SHOW_DIRECTION_AND_DEGREES").apply();
                } else if (directionDegreesMode) {
                    MapUtils.getPreferences(context).edit().putInt("PREFS_SHOW_DIRECTION_AND_DEGREES", 1).apply();
                } else {
                    MapUtils.getPreferences(context).edit().putInt("PREFS_SHOW_DIRECTION_AND_DEGREES", 0).apply();
                }
                // Without stats the heading is formatted from the -1 sentinel, which shows the
                // unknown placeholder.
                if (routeStats == null) {
                    headingText.setText(formatHeading(-1.0f));
                } else {
                    headingText.setText(formatHeading(routeStats.finalHeading));
                }
                break;
            case R.id.background_view:
                // A background tap closes the open POI list through the collapse button's own
                // listener instead of reaching the host.
                if (routeList.getVisibility() == View.VISIBLE) {
                    collapseButton.performClick();
                } else {
                    navListener.onNavPanelClick(v);
                }
                break;
            default:
                navListener.onNavPanelClick(v);
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        if (context == null) {
            return;
        }
        unknownValue = getString(R.string.unknown_value);

        showTimezoneAlways = SettingsPrefs.isShowTimezone(context);
        showLocalTimezone = SettingsPrefs.isShowLocalTimezone(context);
        showSpeedSign = SettingsPrefs.isShowHighwayShields(context);
        showNavDistance = SettingsPrefs.isShowBigHighwayShields(context);

        showCurrentTarget = readBooleanPref(context, "PREFS_SHOW_CURRENT_TARGET2", true);
        directionDegreesMode = SettingsPrefs.getShowDirectionAndDegrees(context);

        // Formatted Time
        currentDate = new Date();

        relativeSizeSpan = new RelativeSizeSpan(1.33f);
        // Colour resources are resolved once here; overSpeedSpan and speedWarnSpan use the same
        // resource id.
        normalColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, 2131099788));
        overSpeedSpan = new ForegroundColorSpan(ContextCompat.getColor(context, 2131099797));
        overSpeedLimitSpan = new ForegroundColorSpan(ContextCompat.getColor(context, 2131099712));
        speedWarnSpan = new ForegroundColorSpan(ContextCompat.getColor(context, 2131099797));
        boldStyleSpan = new StyleSpan(Typeface.BOLD);

        // User-defined speed limit settings
        metricUnits = SettingsPrefs.isUseMetric(context);
        speedLimitEnabled = SettingsPrefs.isShowSpeedLimit(context);
        odometerTitle = readBooleanPref(context, "PREFS_ALWAYS_SHOW_SPEED_LIMIT", true);
        speedWarnThreshold = SettingsPrefs.getMaxSpeedLimit(context);
        overSpeedWarning = SettingsPrefs.isWarnOverSpeed(context);
        speedWarnTolerance = SettingsPrefs.getOverSpeedThreshold(context);
        // The interval is stored in seconds, so 30 becomes 30000 ms.
        speechIntervalMillis = TimeUnit.SECONDS.toMillis(SettingsPrefs.getOverSpeedInterval(context));
        showFullTargetName = SettingsPrefs.isAlternateRoadNames(context);

        // Metric users get a 2 km event radius, others one mile in metres.
        eventDistance = (metricUnits ? 2_000 : TimeConstants.radiusOneMileMeters);

        speedFactor = GeoMath.getSpeedFactor(context);

        warnSteepGrades = readBooleanPref(context, "PREFS_WARN_STEEP_GRADES3", false);

        recordingActive = SettingsPrefs.isUseTts(context);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nav_panel, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
        if (leftAnimator != null) {
            leftAnimator.detach();
            leftAnimator = null;
        }
        if (rightAnimator != null) {
            rightAnimator.detach();
            rightAnimator = null;
        }
        if (lowerAnimator != null) {
            lowerAnimator.detach();
            lowerAnimator = null;
        }
        if (headerAnimator != null) {
            headerAnimator.detach();
            headerAnimator = null;
        }
        coachmarkTour = null;
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            FragmentActivity activity = getActivity();
            if (MapUtils.isActivityGone(activity)) {
                return;
            }

            MaterialShowcaseSequence tour = new MaterialShowcaseSequence(activity, "COACHMARKING_NAV_PANEL");
            if (!tour.hasFired()) {
                coachmarkTour = tour;
                ShowcaseConfig style = new ShowcaseConfig();
                style.setDelay(500L);
                style.setRenderOverNavigationBar(true);
                style.setDismissTextStyle(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                style.setMaskColor(ContextCompat.getColor(activity, 2131099781));
                style.setContentTextColor(ContextCompat.getColor(activity, 2131099797));
                style.setDismissTextColor(style.getContentTextColor());
                coachmarkTour.setConfig(style);

                // skip comes to 3 when the two zoom steps are added (four steps in all) and to 2
                // without them (two steps), and is handed to PhotoFetchListener with the dismiss
                // callback.
                int skip = 1;
                if (SettingsPrefs.isUseZoomControls(activity)) {
                    tour.addSequenceItem(zoomInCard, "These buttons will zoom in/out of the map.", "GOT IT");
                    tour.addSequenceItem(satelliteCard, "This button will toggle satellite view.", "GOT IT");
                } else {
                    skip = 0;
                }
                tour.addSequenceItem(refreshCard, "This button will refresh the route.", "GOT IT");
                skip += 2;
                tour.addSequenceItem(voiceCard, "Use this button to report a detailed road incident using your voice.", "GOT IT");
                coachmarkTour.setOnItemDismissedListener(new PhotoFetchListener(this, skip));
                // Skip the steps that were already shown.
                // Leading steps already seen are dropped. For example, status 2 with zoom
                // controls removes both zoom steps and leaves refresh and voice. Polling an
                // emptied list returns null without throwing.
                // When every step has been seen, the list is empty and nothing is shown.
                tour.start();
            }
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        final Context context = v.getContext();
        int id = v.getId();
        if (id == R.id.text_report_timezone || id == R.id.text_dest_timezone) {
            showTimezoneAlways = !showTimezoneAlways;
            IntentFactory.putBoolean(context, "PREFS_SHOW_TIMEZONE", showTimezoneAlways);
            if (showTimezoneAlways) {
                Toast.makeText(context, "Always show TimeZone", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Hide TimeZone if same as local", Toast.LENGTH_SHORT).show();
            }
            if (routeStats != null) {
                etaDisplayText.setText(formatEta(routeStats.distToDest, routeStats.destPlacemark));
                etaDestinationTime.setText(formatEta(routeStats.slope, routeStats.endPlacemark));
            }
            return true;
        }
        if (id == R.id.panel_volume) {
            toggleRecording(context);
        }
        // This cast requires the host to be MainActivity, which is stricter than the interface
        // checked in onAttach.
        MainActivity mainActivity = (MainActivity) navListener;
        int viewId = v.getId();
        if (viewId == R.id.panel_state_total_odometer_text || viewId == R.id.panel_state_total_odometer_value) {
            mainActivity.startActivity(new Intent(mainActivity, OdometerReportActivity.class));
        } else if (viewId == R.id.panel_total_odometer_button || viewId == R.id.panel_total_odometer_text) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
            // The confirmation's OK button runs MainActivityClickListener with mode 9 on the host;
            // cancel just closes the dialog.
            builder.setMessage(2131953324);
            builder.setPositiveButton(android.R.string.ok, new MainActivityClickListener(mainActivity, 9));
            builder.setNegativeButton(android.R.string.cancel, null);
            MapUtils.showDialog(builder.create());
        } else if (viewId == R.id.panel_volume) {
            // Show only the quick menu items that have a title set.
            Menu menu = mainActivity.navigationView.getMenu();
            // Three menu item ids, each shown with its stored shortcut label or hidden when the
            // label is empty.
            int[] itemIds = {2131361902, 2131361903, 2131361904};
            for (int i = 0; i < 3; i++) {
                int itemId = itemIds[i];
                String title = SettingsPrefs.getShortcutLabel(mainActivity, itemId);
                if (TextUtils.isEmpty(title)) {
                    menu.findItem(itemId).setVisible(false);
                } else {
                    menu.findItem(itemId).setTitle(title).setVisible(true);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }

        applyColorTheme();
        // On Android 12 and later the activity's picture-in-picture flag is used; on 8 to 11 the
        // mode last stored by applyOrientation in Application.placesReady is reapplied; below 8
        // the full layout is always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                applyOrientation(activity.isInPictureInPictureMode(), null);
            } else {
                applyOrientation(Application.placesReady, null);
            }
        } else {
            applyOrientation(false, null);
        }

        if (routeList.getVisibility() == View.VISIBLE || routeAdapter.getItemCount() == 0) {
            rippleBackground.stopRippleAnimation();
        } else if (!rippleBackground.isRippleAnimationRunning()) {
            rippleBackground.startRippleAnimation();
        }
        recordingActive = SettingsPrefs.isUseTts(activity);
        if (recordingActive) {
            muteIcon.setVisibility(View.GONE);
        } else {
            muteIcon.setVisibility(View.VISIBLE);
        }
        View view = volumeView;
        final boolean showVolumeOnMap = readBooleanPref(activity, "PREFS_SHOW_VOLUME", false);
        view.setVisibility(showVolumeOnMap ? View.VISIBLE : View.GONE);

        // Formatted Time
        showTimezoneAlways = SettingsPrefs.isShowTimezone(activity);
        showLocalTimezone = SettingsPrefs.isShowLocalTimezone(activity);
        showSpeedSign = SettingsPrefs.isShowHighwayShields(activity);
        showNavDistance = SettingsPrefs.isShowBigHighwayShields(activity);

        showCurrentTarget = readBooleanPref(activity, "PREFS_SHOW_CURRENT_TARGET2", true);

        // The chip shows routeStats.timeZoneId, whole or only the part before the slash;
        // showFullTargetName here still holds its earlier value because it is re-read further
        // down.
        if (showCurrentTarget) {
            if (routeStats != null && !TextUtils.isEmpty(routeStats.timeZoneId)) {
                String destTarget = (showFullTargetName ? routeStats.timeZoneId :
                        MapUtils.getBeforeSlash(routeStats.timeZoneId));
                currentTargetText.setText(destTarget);
            } else {
                currentTargetText.setText(R.string.label_unknown);
            }
            currentTargetText.setVisibility(View.VISIBLE);
        } else {
            currentTargetText.setVisibility(View.GONE);
            currentTargetText.setText(null);
        }

        directionDegreesMode = SettingsPrefs.getShowDirectionAndDegrees(activity);

        // User-defined speed limit settings.
        metricUnits = SettingsPrefs.isUseMetric(activity);
        speedLimitEnabled = SettingsPrefs.isShowSpeedLimit(activity);
        odometerTitle = readBooleanPref(activity, "PREFS_ALWAYS_SHOW_SPEED_LIMIT", true);
        speedWarnThreshold = SettingsPrefs.getMaxSpeedLimit(activity);
        overSpeedWarning = SettingsPrefs.isWarnOverSpeed(activity);

        // Reset so the first overspeed after resuming can be spoken at once.
        lastSpeechTime = 0L;

        speedWarnTolerance = SettingsPrefs.getOverSpeedThreshold(activity);
        speechIntervalMillis = TimeUnit.SECONDS.toMillis(SettingsPrefs.getOverSpeedInterval(activity));
        showFullTargetName = SettingsPrefs.isAlternateRoadNames(activity);

        // Nearby warnings apply only when the category is available.
        warnTruckStopNearby = PoiSettingsFragment.isPoiCategoryEnabled(activity, 9522, null)
                && readBooleanPref(activity, "PREFS_WARN_TRUCKSTOP_NEARBY", true);
        warnRetailOutlets = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000010, null)
                && readBooleanPref(activity, "PREFS_WARN_RETAIL_OUTLETS_NEARBY", false);
        warnTollBooths = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000021, null)
                && readBooleanPref(activity, "PREFS_WARN_TOLL_BOOTHS_NEARBY", false);
        // Weigh-station warnings are not gated by a POI category: either of these two settings
        // turns them on.
        warnGeneralPois = SettingsPrefs.shouldWarnWeighStationNearby(activity) ||
                SettingsPrefs.isSurveyWeighStationParticipation(activity);
        warnBorderPatrol = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000025, null)
                && readBooleanPref(activity, "PREFS_WARN_BORDER_PATROL_STATION_NEARBY", false);
        warnGasStations = PoiSettingsFragment.isPoiCategoryEnabled(activity, 5540, null)
                && readBooleanPref(activity, "PREFS_WARN_GAS_STATIONS_NEARBY", false);
        warnCatScales = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000002, null)
                && readBooleanPref(activity, "PREFS_WARN_CAT_SCALES_NEARBY", false);
        warnAgriInspection = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000017, null)
                && readBooleanPref(activity, "PREFS_WARN_AGRICULTURAL_INSPECTION_STATIONS_NEARBY", false);
        warnTruckScales = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000019, null)
                && readBooleanPref(activity, "PREFS_WARN_TRUCK_SCALES_NEARBY", false);
        warnTruckParking = PoiSettingsFragment.isPoiCategoryEnabled(activity, 9720, null)
                && readBooleanPref(activity, "PREFS_WARN_TRUCK_PARKING_NEARBY", false);
        warnSafeHaven = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000026, null)
                && readBooleanPref(activity, "PREFS_WARN_TRUCK_PARKING_SAFE_HAVEN_NEARBY", false);
        warnRestAreas = PoiSettingsFragment.isPoiCategoryEnabled(activity, 7897, null)
                && readBooleanPref(activity, "PREFS_WARN_REST_AREAS_NEARBY", false);
        warnWashes = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000003, null)
                && readBooleanPref(activity, "PREFS_WARN_TRUCK_WASHES_NEARBY", false);
        warnSpeedCameras = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000005, null)
                && readBooleanPref(activity, "PREFS_WARN_SPEED_CAMERAS_NEARBY", false);
        warnRedLight = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000009, null)
                && readBooleanPref(activity, "PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY", false);
        warnFitness = PoiSettingsFragment.isPoiCategoryEnabled(activity, 10000023, null)
                && readBooleanPref(activity, "PREFS_WARN_FITNESS_CENTERS_NEARBY", false);
        // Border-crossing warnings depend only on their preference, which defaults to on.
        warnBorderCrossing = readBooleanPref(activity, "PREFS_WARN_BORDER_CROSSING", true);

        eventDistance = metricUnits ? 2_000 : TimeConstants.radiusOneMileMeters;

        showStateOdometer = readBooleanPref(activity, "PREFS_SHOW_STATE_ODOMETER", false);
        showBothOdometers = readBooleanPref(activity, "PREFS_SHOW_BOTH_ODOMETERS", false);
        if (SettingsPrefs.isUseZoomControls(activity)) {
            zoomPanel.setVisibility(View.VISIBLE);
        } else {
            zoomPanel.setVisibility(View.GONE);
        }

        speedFactor = GeoMath.getSpeedFactor(activity);

        warnSteepGrades = readBooleanPref(activity, "PREFS_WARN_STEEP_GRADES3", false);
        if (!warnSteepGrades) {
            hideGradeWarning();
        }

        // Same choice as in onViewCreated: when PREFS_SHOW_SMALL_SPEED_LIMIT is true the small
        // panel is hidden and the large one becomes active. Only the unchosen panel's visibility
        // is changed here.
        boolean smallSignVisible = readBooleanPref(activity, "PREFS_SHOW_SMALL_SPEED_LIMIT", true);
        if (smallSignVisible) {
            smallSpeedLimitPanel.setVisibility(View.GONE);
            activeSpeedLimitView = largeSpeedLimitPanel;
        } else {
            largeSpeedLimitPanel.setVisibility(View.GONE);
            activeSpeedLimitView = smallSpeedLimitPanel;
        }
        if (showStateOdometer) {
            odometerPanel.setVisibility(showBothOdometers ? View.VISIBLE : View.GONE);
            stateOdometerPanel.setVisibility(View.VISIBLE);
        } else {
            odometerPanel.setVisibility(View.VISIBLE);
            stateOdometerPanel.setVisibility(View.GONE);
        }

        // The warning icons are shown only while spoken overspeed warnings are off, matching the
        // tap toggle in onClick.
        if (overSpeedWarning) {
            speedLimitWarnIcon.setVisibility(View.GONE);
            speedLimitIcon.setVisibility(View.GONE);
        } else {
            speedLimitWarnIcon.setVisibility(View.VISIBLE);
            speedLimitIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Activity activity = getActivity();
        if (MapUtils.isActivityGone(activity) || activity.isChangingConfigurations()) {
            if (instructionText != null) {
                instructionText.setText(null);
                instructionText.setMovementMethod(null);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        Location location = Application.getLastLocation();
        if (location != null && location.hasSpeed()) {
            float locSpeed = location.getSpeed();
            if (sensorEvent.values.length > 2 && sensorEvent.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                long nowNanos = SystemClock.elapsedRealtimeNanos();
                Locale locale = Locale.US;
                String log;
                log = String.format(locale, "%d  |  Speed: %.1f (%.1f MPH)", TimeUnit.NANOSECONDS.toMillis(nowNanos - location.getElapsedRealtimeNanos()), locSpeed, (locSpeed * 2.23694));
                log = String.format(locale, "%d  |  %.1f , %.1f , %.1f", TimeUnit.NANOSECONDS.toMillis(nowNanos - sensorEvent.timestamp), sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        final Context context = view.getContext();

        headerBar = view.findViewById(R.id.panel_summary);
        summaryPanel = view.findViewById(R.id.summary_panel);
        panelBackground = view.findViewById(R.id.background_view);
        panelBackground.setOnClickListener(this);
        speedIcon = view.findViewById(R.id.summary_speed_icon);
        rightTitleText = view.findViewById(R.id.summary_right_panel_title);
        tripTimeText = view.findViewById(R.id.summary_trip_time);
        etaIcon = view.findViewById(R.id.summary_eta_icon);
        etaText = view.findViewById(R.id.summary_eta);
        etaTimeText = view.findViewById(R.id.summary_eta_time);

        titleCard = view.findViewById(R.id.strip_eta);
        titleCard.setOnClickListener(this);

        titleText = view.findViewById(R.id.strip_roads_main);
        subtitleText = view.findViewById(R.id.strip_roads_second);
        mainCard = view.findViewById(R.id.panel_speed_target);
        speedHeadingText = view.findViewById(R.id.panel_speed_target_heading);
        zoneIcon = view.findViewById(R.id.panel_speed_target_zone_icon);
        mainCard.setOnClickListener(this);
        laneAssistCard = view.findViewById(R.id.panel_lane_assist);
        laneIcons = new ImageView[] {
                view.findViewById(R.id.panel_lane_assist_0),
                view.findViewById(R.id.panel_lane_assist_1),
                view.findViewById(R.id.panel_lane_assist_2),
                view.findViewById(R.id.panel_lane_assist_3),
                view.findViewById(R.id.panel_lane_assist_4),
                view.findViewById(R.id.panel_lane_assist_5),
        };
        laneAssistCard.setOnClickListener(this);
        volumeView = view.findViewById(R.id.panel_volume);
        volumeIcon = view.findViewById(R.id.panel_volume_icon);
        muteIcon = view.findViewById(R.id.panel_voice_muted);
        distanceCard = view.findViewById(R.id.panel_gas_distance);
        distanceText = view.findViewById(R.id.strip_gas_distance_text);
        // The fuel-gauge icon is tinted once here; a null drawable leaves the text without a
        // compound icon.
        Drawable drawable = MapUtils.getTintedDrawable(context, R.drawable.ic_fuel_gauge, ContextCompat.getColor(context, 2131099773), PorterDuff.Mode.SRC_IN);
        if (drawable != null) {
            distanceText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        satelliteCard = view.findViewById(R.id.panel_satellite);
        satelliteIcon = view.findViewById(R.id.panel_satellite_icon);
        zoomPanel = view.findViewById(R.id.panel_zoom);
        zoomInCard = view.findViewById(R.id.panel_zoom_in);
        zoomInButton = view.findViewById(R.id.panel_zoom_in_icon);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = view.findViewById(R.id.panel_zoom_out);
        zoomOutButton.setOnClickListener(this);

        noticeCard = view.findViewById(R.id.panel_notices);
        noticeText = view.findViewById(R.id.notice_description);

        refreshCard = view.findViewById(R.id.panel_refresh);
        refreshIcon = view.findViewById(R.id.panel_refresh_icon);
        refreshIcon.setOnClickListener(this);
        alertCard = view.findViewById(R.id.panel_alert);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setMax(100);

        listCard = view.findViewById(R.id.card_panel_list);
        // The list card gets its own listener object, detached in onDestroyView alongside the
        // other three.
        headerAnimator = new HideOnLayoutListener(listCard);

        alternateCard = view.findViewById(R.id.panel_alternate_route);
        alternateCard.setOnClickListener(this);
        alternateIcon = view.findViewById(R.id.panel_alternate_route_icon);

        favoriteCard = view.findViewById(R.id.panel_favorite);
        favoriteCard.setOnClickListener(this);
        favoriteIcon = view.findViewById(R.id.panel_favorite_icon);

        reportCard = view.findViewById(R.id.panel_report);
        reportCard.setOnClickListener(this);
        reportIcon = view.findViewById(R.id.panel_report_icon);

        settingsCard = view.findViewById(R.id.panel_settings);
        settingsCard.setOnClickListener(this);
        settingsIcon = view.findViewById(R.id.panel_settings_icon);

        dismissCard = view.findViewById(R.id.panel_dismiss);
        // The dismiss card, grade card and collapse button get NavPanelClickListener with modes 0,
        // 1 and 2 instead of this fragment's onClick.
        dismissCard.setOnClickListener(new NavPanelClickListener(this, 0));
        dismissIcon = view.findViewById(R.id.panel_dismiss_icon);

        voiceCard = view.findViewById(R.id.panel_voice);
        voiceCard.setOnClickListener(this);
        voiceIcon = view.findViewById(R.id.panel_voice_icon);

        leftPanelCard = view.findViewById(R.id.card_panel_left);
        leftPanelCard.setOnClickListener(this);
        // Indices 0, 1 and 2 mark the left, right and lower cards for the shared layout listener
        // type.
        leftAnimator = new NavPanelLayoutListener(this, leftPanelCard, 0);

        rightIcon = view.findViewById(R.id.panel_right_icon);
        rightIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_route_options, null, PorterDuff.Mode.SRC_IN));
        rightIcon.setTag(null);
        rightPanelCard = view.findViewById(R.id.card_panel_right);
        rightPanelCard.setOnClickListener(this);
        rightAnimator = new NavPanelLayoutListener(this, rightPanelCard, 1);

        lowerCard = view.findViewById(R.id.card_panel_bottom);
        lowerCard.setOnClickListener(this);
        lowerAnimator = new NavPanelLayoutListener(this, lowerCard, 2);

        currentTargetText = view.findViewById(R.id.panel_current_location);
        currentTargetText.setOnClickListener(this);

        rightSpeedIcon = view.findViewById(R.id.panel_heading_icon);
        rightSpeedIcon.setOnClickListener(this);
        headingText = view.findViewById(R.id.panel_heading_directions);
        headingText.setOnClickListener(this);

        odometerPanel = view.findViewById(R.id.panel_total_odometer);
        View odometerButton = view.findViewById(R.id.panel_total_odometer_button);
        odometerText = view.findViewById(R.id.panel_total_odometer_text);

        stateOdometerPanel = view.findViewById(R.id.panel_state_total_odometer);
        stateOdometerText = view.findViewById(R.id.panel_state_total_odometer_text);
        stateOdometerValue = view.findViewById(R.id.panel_state_total_odometer_value);

        speedLimitValueText = view.findViewById(R.id.panel_speed_limit_value);
        speedLimitSuffixText = view.findViewById(R.id.panel_speed_limit_suffix);

        volumeView.setOnClickListener(this);
        volumeView.setOnLongClickListener(this);
        distanceCard.setOnClickListener(this);
        satelliteCard.setOnClickListener(this);

        // Both odometer panels respond to tap and long press, feeding the cycle in onClick and the
        // report or dialog in onLongClick.
        odometerButton.setOnClickListener(this);
        odometerText.setOnClickListener(this);
        odometerButton.setOnLongClickListener(this);
        odometerText.setOnLongClickListener(this);
        stateOdometerText.setOnClickListener(this);
        stateOdometerValue.setOnClickListener(this);
        stateOdometerText.setOnLongClickListener(this);
        stateOdometerValue.setOnLongClickListener(this);

        View dragHandle = view.findViewById(R.id.panel_drag_indicator);
        dragHandle.setOnClickListener(this);

        zoomLabel = view.findViewById(R.id.panel_zoom_label);
        lanesText = view.findViewById(R.id.panel_lanes_text);
        etaDisplayText = view.findViewById(R.id.text_report_timezone);
        etaDisplayText.setOnClickListener(this);
        etaDisplayText.setOnLongClickListener(this);
        speedPanel = view.findViewById(R.id.panel_speed_container);
        speedSecondaryText = view.findViewById(R.id.text_curr_speed);
        etaTitleLabel = view.findViewById(R.id.text_zoom_label);
        etaDestinationTime = view.findViewById(R.id.text_dest_timezone);
        etaDestinationTime.setOnClickListener(this);
        etaDestinationTime.setOnLongClickListener(this);

        smallSpeedLimitPanel = view.findViewById(R.id.panel_speed_limit);
        speedLimitText = view.findViewById(R.id.panel_speed_limit_text);
        speedLimitWarnIcon = view.findViewById(R.id.panel_speed_limit_warn_icon);

        largeSpeedLimitPanel = view.findViewById(R.id.panel_speed_limit_large);
        speedLimitLabel = view.findViewById(R.id.panel_speed_reported);
        speedLimitIcon = view.findViewById(R.id.panel_speed_limit_label);

        // Repeats onResume's panel choice so the views are right before the first resume.
        boolean smallSignVisible = readBooleanPref(context, "PREFS_SHOW_SMALL_SPEED_LIMIT", true);
        if (smallSignVisible) {
            smallSpeedLimitPanel.setVisibility(View.GONE);
            activeSpeedLimitView = largeSpeedLimitPanel;
        } else {
            largeSpeedLimitPanel.setVisibility(View.GONE);
            activeSpeedLimitView = smallSpeedLimitPanel;
        }

        smallSpeedLimitPanel.setOnClickListener(this);
        largeSpeedLimitPanel.setOnClickListener(this);

        // overSpeedWarning was already loaded in onCreate, so the icons match the preference from
        // the start.
        if (overSpeedWarning) {
            speedLimitWarnIcon.setVisibility(View.GONE);
            speedLimitIcon.setVisibility(View.GONE);
        } else {
            speedLimitWarnIcon.setVisibility(View.VISIBLE);
            speedLimitIcon.setVisibility(View.VISIBLE);
        }

        lanePromptText = view.findViewById(R.id.panel_lane_notification_text);
        instructionText = view.findViewById(R.id.text_manuever);
        routeList = view.findViewById(R.id.rv_placemarks);
        // A horizontal list; the layout manager is built with a null context.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(null, LinearLayoutManager.HORIZONTAL, false);
        routeList.setLayoutManager(layoutManager);
        routeAdapter = new PoiAdapter(this);
        int pad = getResources().getDimensionPixelOffset(R.dimen.poi_adapter_horizontal_spacing);
        // Half of the spacing dimension is passed to the decoration, for example 8 px from a 16 px
        // dimension.
        routeList.addItemDecoration(new SpacingItemDecoration2(pad / 2));
        routeList.setAdapter(routeAdapter);

        gradeCard = view.findViewById(R.id.panel_grade_warning);
        gradeCard.setOnClickListener(new NavPanelClickListener(this, 1));
        gradeIcon = view.findViewById(R.id.panel_grade_warning_icon);
        gradeText = view.findViewById(R.id.panel_grade_warning_desc);
        gradeDetailText = view.findViewById(R.id.panel_grade_warning_distance);

        listContainer = view.findViewById(R.id.container_poi_list);
        rippleBackground = view.findViewById(R.id.center);
        collapseButton = view.findViewById(R.id.shape_center);
        collapseButton.setOnClickListener(new NavPanelClickListener(this, 2));

        // Location, trip-stats and POI broadcasts plus the clock tick, time zone change and time
        // change all go to the same receiver.
        IntentFilter locationFilter = new IntentFilter();
        locationFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
        locationFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service");
        locationFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service");
        locationFilter.addAction(Intent.ACTION_TIME_TICK);
        locationFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        locationFilter.addAction(Intent.ACTION_TIME_CHANGED);
        // 4 = receiver not exported.
        ContextCompat.registerReceiver(context, broadcastReceiver, locationFilter, 4);
        // The same receiver and filter are also registered locally, so intents sent either
        // system-wide or in-process reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, locationFilter);
    }

    public final void toggleRecording(Context context) {
        // Flips voice prompts, shows or hides the mute badge and stores the new value with
        // SettingsPrefs.setUseTts so onResume reads it back.
        recordingActive = !recordingActive;
        if (recordingActive) {
            muteIcon.setVisibility(View.GONE);
            if (routeStats != null && Application.isNavigating()) {
                // When prompts are turned back on with a route while navigating,
                // AnalyzeJobIntentService.LOCK is called with the current stats.
                AnalyzeJobIntentService.enqueueAnnounce(context, routeStats);
            }
        } else {
            muteIcon.setVisibility(View.VISIBLE);
            // QUEUE_FLUSH with zero-length silence drops any speech still queued, so muting cuts
            // off pending prompts.
            TextToSpeechService.sendSilence(context, 0L, TextToSpeech.QUEUE_FLUSH);
        }
        SettingsPrefs.setUseTts(context, recordingActive);
    }

    /** Switches the summary between the full layout and the compact picture-in-picture layout. */
    public final void applyOrientation(boolean inPictureInPicture, Configuration configuration) {
        // The mode is stored before the view check, so onResume on Android 8 to 11 can reapply it
        // even when the views aren't ready yet.
        Application.placesReady = inPictureInPicture;
        View headerBar = this.headerBar;
        if (headerBar == null) {
            // Views not created yet; try again shortly.
            new Handler(Looper.getMainLooper()).postDelayed(new DeferredRunnable(this, inPictureInPicture, configuration), 500L);
            return;
        }
        if (inPictureInPicture) {
            headerBar.setVisibility(View.GONE);
            summaryPanel.setVisibility(View.GONE);
            rightTitleText.setVisibility(View.GONE);
            speedIcon.setVisibility(View.GONE);
            tripTimeText.setVisibility(View.GONE);
            etaText.setVisibility(View.VISIBLE);
            etaIcon.setVisibility(View.VISIBLE);
            etaTimeText.setVisibility(View.VISIBLE);
        } else {
            etaText.setVisibility(View.GONE);
            etaIcon.setVisibility(View.GONE);
            etaTimeText.setVisibility(View.GONE);
            this.headerBar.setVisibility(View.VISIBLE);
            summaryPanel.setVisibility(View.VISIBLE);
            rightTitleText.setVisibility(View.VISIBLE);
            speedIcon.setVisibility(View.VISIBLE);
            tripTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a minutes-to-go value into a clock time at arrival: it rounds the minutes, adds them
     * to now and formats with a full pattern, styling the time-only part inside it with
     * relativeSizeSpan. For example, 89.6 minutes becomes 90, that is now plus 5,400,000 ms.
     * Without a context it returns an empty string.
     */
    public final CharSequence formatEta(double minutes, Placemark dest) {
        CharSequence formattedTime = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Context context = getContext();
            if (context != null) {
                int etaMin = Long.valueOf(Math.round(minutes)).intValue();
                currentDate.setTime(TimeUnit.MINUTES.toMillis(etaMin) + System.currentTimeMillis());

                DateFormat formatter2 = MapUtils.getTimeOnlyFormat(context);
                DateFormat formatter;
                // The destination zone is used only when this flag is set, the placemark has a
                // valid id and that zone differs from the device zone; then the zone name is
                // always shown. In every other case the device zone is used and the zone name
                // follows showTimezoneAlways.
                if (showLocalTimezone) {
                    TimeZone destTimeZone = null;
                    if (dest != null) {
                        String tzId = dest.timeZoneId;
                        if (!TextUtils.isEmpty(tzId)) {
                            // TimeZone.getTimeZone returns GMT for unknown ids instead of failing,
                            // so the id is checked against the known list first and an unknown one
                            // falls back to the device zone.
                            if (Arrays.asList(TimeZone.getAvailableIDs()).contains(tzId)) {
                                destTimeZone = TimeZone.getTimeZone(tzId);
                            } else {
                                Log.w("STR", "Invalid Time Zone Id: " + tzId);
                            }
                        }
                    }
                    if (destTimeZone == null || TimeZone.getDefault().equals(destTimeZone)) {
                        formatter = MapUtils.getTimeFormat(context, showTimezoneAlways);
                    } else {
                        formatter = MapUtils.getTimeFormat(context, true);
                        formatter.setTimeZone(destTimeZone);
                        formatter2.setTimeZone(destTimeZone);
                    }
                } else {
                    formatter = MapUtils.getTimeFormat(context, showTimezoneAlways);
                }
                String primary = formatter.format(currentDate);
                String secondary = formatter2.format(currentDate);
                formattedTime = MapUtils.applyStyleToText(primary, secondary, relativeSizeSpan);
            }
        } else {
            Context context = getContext();
            if (context != null) {
                int etaMin = Long.valueOf(Math.round(minutes)).intValue();
                long etaMillis = TimeUnit.MINUTES.toMillis(etaMin) + System.currentTimeMillis();
                Instant instant = Instant.ofEpochMilli(etaMillis);

                DateTimeFormatter formatter, formatter2;
                ZonedDateTime zonedDateTime;

                final ZoneId localZoneId = ZoneId.systemDefault();

                if (showLocalTimezone) {
                    ZoneId destZoneId = null;
                    if (dest != null) {
                        String tzId = dest.timeZoneId;
                        if (!TextUtils.isEmpty(tzId)) {
                            try {
                                // ZoneId.of throws DateTimeException for malformed or unknown ids,
                                // which is caught so the device zone is used instead.
                                destZoneId = ZoneId.of(tzId);
                            } catch (DateTimeException e) {
                                Log.w("STR", "Invalid Time Zone Id: " + tzId);
                            }
                        }
                    }
                    if (destZoneId == null || localZoneId.equals(destZoneId)) {
                        zonedDateTime = ZonedDateTime.ofInstant(instant, localZoneId);
                        // The pattern strings come from the same MapUtils formats the pre-O branch
                        // uses, converted to DateTimeFormatter.
                        formatter = DateTimeFormatter.ofPattern(MapUtils.getTimeFormat(context, showTimezoneAlways).toPattern());
                        formatter2 = DateTimeFormatter.ofPattern(MapUtils.getTimeOnlyFormat(context).toPattern());
                    } else {
                        zonedDateTime = ZonedDateTime.ofInstant(instant, destZoneId);
                        formatter = DateTimeFormatter.ofPattern(MapUtils.getTimeFormat(context, true).toPattern());
                        formatter2 = DateTimeFormatter.ofPattern(MapUtils.getTimeOnlyFormat(context).toPattern());
                    }
                } else {
                    zonedDateTime = ZonedDateTime.ofInstant(instant, localZoneId);
                    formatter = DateTimeFormatter.ofPattern(MapUtils.getTimeFormat(context, showTimezoneAlways).toPattern());
                    formatter2 = DateTimeFormatter.ofPattern(MapUtils.getTimeOnlyFormat(context).toPattern());
                }

                String primary = zonedDateTime.format(formatter);
                String secondary = zonedDateTime.format(formatter2);
                formattedTime = MapUtils.applyStyleToText(primary, secondary, relativeSizeSpan);
            }
        }
        return formattedTime;
    }

    /**
     * Picks the sign background with the same speed conversion and bands as buildSpeedText but
     * without speech, and only when speed-limit display is on. With limit 55 and tolerance 5, 57
     * gives the warning drawable and 62 the severe one. Unknown speed or no overspeed gives
     * oversped_none; a null context gives null.
     */
    public final Drawable getSpeedLimitIcon(RouteSegment routeStats) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        if (speedLimitEnabled && routeStats.initialHeading != -1.0f) {
            double speedInMetric = routeStats.initialHeading * (metricUnits ? 3.6 : 2.23694);
            int currentSpeed = (int) Math.round(speedInMetric);
            int speedLimit = (metricUnits ? routeStats.roadClass : routeStats.turnType);
            // Display and alert when OverSpeed is over the ToleranceLimit.
            if (speedLimit > 0 && currentSpeed > speedLimit) {
                if (currentSpeed < speedLimit + speedWarnTolerance) {
                    return MapUtils.getTintedDrawable(context, R.drawable.oversped_warning, null, PorterDuff.Mode.SRC_IN);
                } else {
                    return MapUtils.getTintedDrawable(context, R.drawable.oversped_severe, null, PorterDuff.Mode.SRC_IN);
                }
            } else if (speedWarnThreshold > 0 && currentSpeed > speedWarnThreshold) {
                return MapUtils.getTintedDrawable(context, R.drawable.oversped_no_limit, null, PorterDuff.Mode.SRC_IN);
            }
        }
        return MapUtils.getTintedDrawable(context, R.drawable.oversped_none, null, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Degrees-only mode prints the rounded heading with the degree unit. Otherwise eight 45-degree
     * sectors are centred on the compass points, each inclusive at its upper edge: 22.5 is N, 22.6
     * is NE, 337.6 and 359 are N. Null shows just the direction and TRUE appends the degrees, as
     * "SE (135°)"; -1 prints the unknown placeholder.
     */
    public final CharSequence formatHeading(float hdg) {
        if (Boolean.FALSE.equals(directionDegreesMode)) {
            String direction;
            if (hdg == -1) {
                direction = unknownValue;
                direction += getString(R.string.units_degree);
            } else {
                direction = String.format(Locale.getDefault(), "%d%s", Math.round(hdg), getString(R.string.units_degree));
            }
            return MapUtils.applyStyleToText(direction, direction, relativeSizeSpan);
        } else {
            String direction;
            if (hdg == -1) {
                direction = unknownValue;
            } else if (hdg > 22.5f && hdg <= 67.5f) {
                direction = getString(R.string.dir_ne);
            } else if (hdg > 67.5f && hdg <= 112.5f) {
                direction = getString(R.string.dir_e);
            } else if (hdg > 112.5f && hdg <= 157.5f) {
                direction = getString(R.string.dir_se);
            } else if (hdg > 157.5f && hdg <= 202.5f) {
                direction = getString(R.string.dir_s);
            } else if (hdg > 202.5f && hdg <= 247.5f) {
                direction = getString(R.string.dir_sw);
            } else if (hdg > 247.5f && hdg <= 292.5f) {
                direction = getString(R.string.dir_w);
            } else if (hdg > 292.5f && hdg <= 337.5f) {
                direction = getString(R.string.dir_nw);
            } else {
                direction = getString(R.string.dir_n);
            }
            if (directionDegreesMode == null) {
                return MapUtils.applyStyleToText(direction, direction, relativeSizeSpan);
            } else {
                if (hdg == -1) {
                    direction += " (" + unknownValue + getString(R.string.units_degree) + ")";
                } else {
                    direction = String.format(Locale.getDefault(), "%s (%d%s)", direction, Math.round(hdg), getString(R.string.units_degree));
                }
                return MapUtils.applyStyleToText(direction, direction, relativeSizeSpan);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public final void applyColorTheme() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        boolean isNightMode = nightModeEnabled && !SettingsPrefs.isUseNorthUp(context);
        // NavPanel colors from preferences.
        int color1             = readColorPref(context, isNightMode ? "PREFS_COLOR_NAVPANEL_1_NIGHT" : "PREFS_COLOR_NAVPANEL_1", 2131099757);
        int color2             = readColorPref(context, isNightMode ? "PREFS_COLOR_NAVPANEL_2_NIGHT" : "PREFS_COLOR_NAVPANEL_2", 2131099756);
        int textColor          = readColorPref(context, isNightMode ? "PREFS_COLOR_NAVPANEL_TEXT_NIGHT" : "PREFS_COLOR_NAVPANEL_TEXT", 2131099797);
        arrowColor             = readColorPref(context, isNightMode ? "PREFS_COLOR_NAVPANEL_ARROW_NIGHT" : "PREFS_COLOR_NAVPANEL_ARROW", 2131099791);
        int laneAssistColor    = readColorPref(context, isNightMode ? "PREFS_COLOR_NAVPANEL_LANE_ASSIST_NIGHT" : "PREFS_COLOR_NAVPANEL_LANE_ASSIST", 2131099724);
        laneArrowColor         = readColorPref(context, isNightMode ? "PREFS_COLOR_NAVPANEL_LANE_ASSIST_ON_NIGHT" : "PREFS_COLOR_NAVPANEL_LANE_ASSIST_ON", 2131099743);
        laneOffColor           = readColorPref(context, isNightMode ? "PREFS_COLOR_NAVPANEL_LANE_ASSIST_OFF_NIGHT" : "PREFS_COLOR_NAVPANEL_LANE_ASSIST_OFF", 2131099744);
        // Apply colors.
        laneAssistCard.setCardBackgroundColor(laneAssistColor);
        // The panel background fades from color1 at the top to color2 at the bottom; the lower
        // card at 1447 uses the reverse.
        GradientDrawable backGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color2});
        panelBackground.setBackground(backGradient);

        tripTimeText.setTextColor(textColor);
        rightTitleText.setTextColor(textColor);
        etaTimeText.setTextColor(textColor);
        etaText.setTextColor(textColor);
        gradeDetailText.setTextColor(textColor);
        collapseButton.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_clear_white_24dp, textColor, PorterDuff.Mode.SRC_IN));

        // Change the routeAdapter colors dynamically so they'll apply themselves to bind views.
        if (routeAdapter.bottomColor != color1 || routeAdapter.topColor != color2 || routeAdapter.textColor != textColor) {
            routeAdapter.bottomColor = color1;
            routeAdapter.topColor = color2;
            routeAdapter.textColor = textColor;
            routeAdapter.background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{routeAdapter.topColor, routeAdapter.bottomColor});
            routeAdapter.textColor = textColor;
            routeAdapter.notifyDataSetChanged();
        }
        ((CardView) mainCard).setCardBackgroundColor(color2);
        speedHeadingText.setTextColor(textColor);
        ((CardView) rightPanelCard).setCardBackgroundColor(color2);
        ((CardView) leftPanelCard).setCardBackgroundColor(color2);
        ((CardView) noticeCard).setCardBackgroundColor(color2);
        noticeText.setTextColor(textColor);
        listCard.setBackgroundColor(color2);
        alternateIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_alternate_route, textColor, PorterDuff.Mode.SRC_IN));
        ((CardView) alternateCard).setCardBackgroundColor(color2);
        favoriteIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_heart, textColor, PorterDuff.Mode.SRC_IN));
        ((CardView) favoriteCard).setCardBackgroundColor(color2);
        reportIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_report, textColor, PorterDuff.Mode.SRC_IN));
        ((CardView) reportCard).setCardBackgroundColor(color2);
        settingsIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_route_settings, textColor, PorterDuff.Mode.SRC_IN));
        ((CardView) settingsCard).setCardBackgroundColor(color2);
        dismissIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_close, textColor, PorterDuff.Mode.SRC_IN));
        ((CardView) dismissCard).setCardBackgroundColor(color2);
        ((CardView) voiceCard).setCardBackgroundColor(color2);
        voiceIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_voice_icon, textColor, PorterDuff.Mode.SRC_IN));
        ((CardView) refreshCard).setCardBackgroundColor(color2);
        refreshIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_refresh, textColor, PorterDuff.Mode.SRC_IN));
        ((CardView) zoomInCard).setCardBackgroundColor(color2);
        zoomInButton.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_action_plus, textColor, PorterDuff.Mode.SRC_IN));
        zoomOutButton.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_action_minus, textColor, PorterDuff.Mode.SRC_IN));
        ((CardView) satelliteCard).setCardBackgroundColor(color2);
        ((CardView) volumeView).setCardBackgroundColor(color2);
        volumeIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_volume, textColor, PorterDuff.Mode.SRC_IN));
        muteIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_mute, null, PorterDuff.Mode.SRC_IN));
        ((CardView) distanceCard).setCardBackgroundColor(color2);
        distanceText.setTextColor(textColor);

        lowerCard.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color1}));
        currentTargetText.setTextColor(textColor);
        // The background must be a GradientDrawable; mutate gives this view its own copy so
        // recolouring doesn't change other users of the same drawable resource.
        GradientDrawable pill = (GradientDrawable) currentTargetText.getBackground();
        pill = (GradientDrawable) pill.mutate();
        pill.setColors(new int[]{color2, color1});
        currentTargetText.setBackground(pill);
        rightSpeedIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_compass, textColor, PorterDuff.Mode.SRC_IN));

        headingText.setTextColor(textColor);
        speedLimitValueText.setTextColor(textColor);
        if (speedLimitSuffixText != null) {
            speedLimitSuffixText.setTextColor(textColor);
        }
        speedSecondaryText.setTextColor(textColor);
        etaTitleLabel.setTextColor(textColor);
        etaDestinationTime.setTextColor(textColor);
        zoomLabel.setTextColor(textColor);
        lanesText.setTextColor(textColor);
        etaDisplayText.setTextColor(textColor);

        // The stroke is one dp truncated to whole pixels (density 2.75 gives 2 px) and the corners
        // are 6 dp; a single drawable instance backs both odometer panels.
        float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) scale;

        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(6.f * scale);
        d.setStroke(pixels, textColor);
        d.setColor(color2);
        odometerPanel.setBackground(d);
        stateOdometerPanel.setBackground(d);
        odometerText.setTextColor(textColor);
        stateOdometerText.setTextColor(textColor);
        stateOdometerValue.setTextColor(textColor);
    }

    public final void showLaneAssist(RouteSegment routeStats) {
        // Rebuilds the lane arrows from routeStats.startPlacemark. Every icon and the card are
        // cleared first, and the method returns early when there is no placemark or the lane total
        // is outside 1 to 6. laneInfoStart and laneInfoEnd are one-based and must not exceed
        // laneInfoTotal.
        final FragmentActivity activity = getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        laneAssistCard.setVisibility(View.GONE);
        for (ImageView laneIcon : laneIcons) {
            laneIcon.setVisibility(View.GONE);
            laneIcon.setImageDrawable(null);
        }
        Placemark segment = routeStats.startPlacemark;
        if (segment == null) {
            return;
        }
        int laneTotal = segment.laneInfoTotal;
        if (laneTotal <= 0 || laneTotal > laneIcons.length) {
            return;
        }
        int laneS = segment.laneInfoStart - 1;
        int laneE = segment.laneInfoEnd - 1;
        int laneInfoType = segment.type;

        // laneS of 0 is tested first, so a range covering every lane takes this branch. Example:
        // total 4, start 1, end 2 gives active arrows on lanes 0 and 1 and off arrows on 2 and 3.
        if (laneS == 0) {
            // Active lanes start at the leftmost lane.
            Drawable laneActive;
            Drawable laneOff = MapUtils.getTintedDrawable(activity, 2131231471, laneOffColor, PorterDuff.Mode.MULTIPLY);
            // The placemark type selects which active-arrow drawable to use; unlisted types use
            // the default arrow, which the middle case below also uses.
            switch (laneInfoType) {
                case 1:
                case 24:
                case 28:
                case 100:
                case 105:
                case 240000:
                    laneActive = MapUtils.getTintedDrawable(activity, 2131231474, laneArrowColor, PorterDuff.Mode.MULTIPLY);
                    break;
                case 2:
                case 5:
                case 25:
                case 29:
                case 32:
                case 37:
                    laneActive = MapUtils.getTintedDrawable(activity, 2131231480, laneArrowColor, PorterDuff.Mode.MULTIPLY);
                    break;
                case 10000:
                case 280000:
                    laneActive = MapUtils.getTintedDrawable(activity, 2131231475, laneArrowColor, PorterDuff.Mode.MULTIPLY);
                    break;
                default:
                    laneActive = MapUtils.getTintedDrawable(activity, 2131231472, laneArrowColor, PorterDuff.Mode.MULTIPLY);
                    break;
            }
            int i;
            for (i = 0; i <= laneE; i++) {
                laneIcons[i].setImageDrawable(laneActive);
                laneIcons[i].setVisibility(View.VISIBLE);
            }
            for (; i < laneTotal; i++) {
                laneIcons[i].setImageDrawable(laneOff);
                laneIcons[i].setVisibility(View.VISIBLE);
            }
        } else if (laneE == laneTotal - 1) {
            // Active lanes end at the rightmost lane.
            Drawable laneActive;
            Drawable laneOff = MapUtils.getTintedDrawable(activity, 2131231471, laneOffColor, PorterDuff.Mode.MULTIPLY);
            switch (laneInfoType) {
                case 3:
                case 26:
                case 30:
                case 101:
                case 104:
                case 260000:
                    laneActive = MapUtils.getTintedDrawable(activity, 2131231477, laneArrowColor, PorterDuff.Mode.MULTIPLY);
                    break;
                case 4:
                case 5:
                case 27:
                case 31:
                case 33:
                case 36:
                    laneActive = MapUtils.getTintedDrawable(activity, 2131231482, laneArrowColor, PorterDuff.Mode.MULTIPLY);
                    break;
                case 30000:
                case 300000:
                    laneActive = MapUtils.getTintedDrawable(activity, 2131231478, laneArrowColor, PorterDuff.Mode.MULTIPLY);
                    break;
                default:
                    laneActive = MapUtils.getTintedDrawable(activity, 2131231472, laneArrowColor, PorterDuff.Mode.MULTIPLY);
                    break;
            }
            int i;
            for (i = 0; i < laneS; i++) {
                laneIcons[i].setImageDrawable(laneOff);
                laneIcons[i].setVisibility(View.VISIBLE);
            }
            for (; i < laneTotal; i++) {
                laneIcons[i].setImageDrawable(laneActive);
                laneIcons[i].setVisibility(View.VISIBLE);
            }
        } else {
            // Active lanes in the middle.
            Drawable laneLeftOff = MapUtils.getTintedDrawable(activity, 2131231479, laneOffColor, PorterDuff.Mode.MULTIPLY);
            Drawable laneActive = MapUtils.getTintedDrawable(activity, 2131231472, laneArrowColor, PorterDuff.Mode.MULTIPLY);
            Drawable laneRightOff = MapUtils.getTintedDrawable(activity, 2131231481, laneOffColor, PorterDuff.Mode.MULTIPLY);
            int i;
            for (i = 0; i < laneS; i++) {
                laneIcons[i].setImageDrawable(laneLeftOff);
                laneIcons[i].setVisibility(View.VISIBLE);
            }
            for (; i <= laneE; i++) {
                laneIcons[i].setImageDrawable(laneActive);
                laneIcons[i].setVisibility(View.VISIBLE);
            }
            for (; i < laneTotal; i++) {
                laneIcons[i].setImageDrawable(laneRightOff);
                laneIcons[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true when it consumed the back press: a list card that is visible and laid out
     * (non-zero width) is closed through the dismiss card's listener. Otherwise the press counts
     * as handled only while a coachmark sequence is held.
     */
    public final boolean handleBackPress() {
        boolean handledBackPress = false;
        if (listCard != null && listCard.getVisibility() == View.VISIBLE && listCard.getWidth() != 0) {
            if (dismissCard != null) {
                dismissCard.performClick();
                return true;
            }
        }
        if (coachmarkTour != null) {
            handledBackPress = true;
        }
        return handledBackPress;
    }

    /**
     * Clears route state and every piece of route text and imagery, cancels both delayed tasks and
     * hides the POI list immediately. A DelayedAction with mode 12 is posted 10 ms later.
     * Afterwards route is taken again from RouteManager when one exists, so route can be non-null
     * while routeStats stays null.
     */
    public final void resetPanel() {
        route = null;
        routeStats = null;

        speedIcon.setImageDrawable(null);
        rightTitleText.setText(null);
        tripTimeText.setText(null);
        etaIcon.setImageDrawable(null);
        etaText.setText(null);
        etaTimeText.setText(null);

        mainCard.setVisibility(View.GONE);
        zoneIcon.setImageDrawable(null);

        laneAssistCard.setVisibility(View.GONE);
        for (ImageView laneIcon : laneIcons) {
            laneIcon.setVisibility(View.GONE);
            laneIcon.setImageDrawable(null);
        }

        mainHandler.removeCallbacks(clearNoticeTask);
        noticeCard.setVisibility(View.GONE);
        noticeText.setText(null);

        currentTargetText.setText(null);
        currentTargetText.setVisibility(View.GONE);
        headingText.setText(null);
        speedLimitValueText.setText(null);
        if (speedLimitSuffixText != null) {
            speedLimitSuffixText.setText(null);
        }
        zoomLabel.setText(null);
        lanesText.setText(null);
        etaDisplayText.setText(null);

        speedPanel.setVisibility(View.GONE);
        speedLimitValueText.setVisibility(View.VISIBLE);
        speedSecondaryText.setText(null);
        etaTitleLabel.setText(null);
        etaDestinationTime.setText(null);
        smallSpeedLimitPanel.setVisibility(View.GONE);
        speedLimitText.setText(null);
        largeSpeedLimitPanel.setVisibility(View.GONE);
        speedLimitLabel.setText(null);

        hideGradeWarning();

        mainHandler.removeCallbacks(hideListTask);
        rippleBackground.stopRippleAnimation();
        // A duration of 0 hides the list at once, and INVISIBLE keeps its layout space.
        hidePanel(routeList, collapseButton, listContainer, View.INVISIBLE, 0L);
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 12), 10L);

        markerCache.clear();

        Route route = RouteManager.getInstance2().getRoute();
        if (route != null) {
            this.route = route;
        }
    }

    public final void setSatelliteMode(boolean enable) {
        // The flag and the icon change together; the two drawable ids stand for the two modes.
        satelliteMode = enable;
        satelliteIcon.setImageResource((enable ? 2131755009 : 2131755010));
    }

    public final void setProgress(int newProgress) {
        // Any negative value hides the alert card and zeroes the bar; otherwise the card is shown,
        // and ProgressBar clamps values to the maximum of 100 set in onViewCreated.
        if (newProgress < 0) {
            alertCard.setVisibility(View.GONE);
            progressBar.setProgress(0);
        } else {
            alertCard.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        }
    }
}
