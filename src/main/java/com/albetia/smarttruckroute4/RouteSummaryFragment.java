/*
 * Shows a summary of the current route from the RouteManager singleton in three text views: a bold
 * destination title, a details line and a list of directions. onCreateView inflates the layout,
 * chooses compact or full wording, stores the three views in fields and calls updateSummary, which
 * refreshes them and can be called again later. updateSummary builds the details text from the
 * route type, the first placemark's remaining time and distance, the avoidance flags, the
 * speed-limit setting and the layover time. It then reads grouped rows from the routeshapes table
 * to build the directions. formatArrivalTime turns a number of minutes from now into a clock time,
 * using the destination's time zone when that zone is valid and differs from the device's.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import app.route.RouteManager;
import app.route.RouteSegment;
import app.route.Placemark;

import app.settings.SettingsPrefs;

import app.chatbot.MapUtils;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.albetia.route_lib.model.Route;

import java.util.Collections;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import com.albetia.route_lib.model.GeoPlace;

public class RouteSummaryFragment extends Fragment {
    public TextView detailsView;
    public TextView directionsView;
    /**
     * Set from outside this class; while it is null the arrival text stays "???", and otherwise
     * its distToDest value is what formatArrivalTime receives as minutes.
     */
    public RouteSegment estimate;
    public TextView titleView;
    /**
     * True when the inflated layout contains the compact_marker view; it selects the compact
     * string resources and the newline separator between directions.
     */
    public boolean useCompactLayout;

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_summary_fragment, container, false);
        // The marker view is read only as a flag, so a layout variant that includes it switches
        // every format choice in updateSummary to the compact strings.
        this.useCompactLayout = null != view.findViewById(R.id.compact_marker);
        this.titleView = (TextView) view.findViewById(R.id.title_info);
        this.detailsView = (TextView) view.findViewById(R.id.main_info);
        this.directionsView = (TextView) view.findViewById(R.id.directions);
        // The three fields must be assigned before this call because updateSummary writes to them.
        updateSummary(view.getContext());
        return view;
    }

    /**
     * With no route this returns without touching any view. If the route type is not one of the
     * listed codes, or there is no placemark at index 0, both details and directions are hidden
     * while the title is still set.
     */
    public final void updateSummary(Context context) {
        RouteManager rm = RouteManager.getInstance();
        Route route = rm.getRoute();
        if (route == null) {
            return;
        }
        String sPlaceShort = route.endPosition.getName(true);
        // The destination name is bolded only where it appears inside the formatted title;
        // StyleSpan(1) is Typeface.BOLD.
        this.titleView.setText(MapUtils.applyStyleToText(getString(R.string.direct_text_place_layout, new Object[]{sPlaceShort}), sPlaceShort, new StyleSpan(1)));
        String sRouteType = null;
        // Maps the numeric route type to a label, for example type 18 to the truck string; any
        // other code leaves sRouteType null, which hides the details below.
        int i = route.type;
        if (i == 2) {
            sRouteType = getString(R.string.fastest);
        } else if (i == 1) {
            sRouteType = getString(R.string.shortest);
        } else if (i == 18) {
            sRouteType = getString(R.string.truck);
        } else if (i == 23) {
            sRouteType = getString(R.string.auto);
        } else if (i == 21) {
            sRouteType = getString(R.string.motorcycle);
        } else if (i == 17) {
            sRouteType = getString(R.string.pedestrian);
        } else if (i == 16) {
            sRouteType = getString(R.string.bicycle);
        } else if (i == 13) {
            sRouteType = getString(R.string.simple);
        } else if (i == 14) {
            sRouteType = getString(R.string.mild);
        } else if (i == 22) {
            sRouteType = getString(R.string.height);
        } else if (i == 10) {
            sRouteType = getString(R.string.complex);
        } else if (i == 9) {
            sRouteType = getString(R.string.restricted);
        } else if (i == 8) {
            sRouteType = getString(R.string.safe);
        } else if (i == 7) {
            sRouteType = getString(R.string.length);
        } else if (i == 24) {
            sRouteType = getString(R.string.wildlife);
        }
        boolean bUseMetric = SettingsPrefs.isUseMetric(context);
        // The placemark at index 0 supplies the remaining time and distance for the details line
        // and the base for the layover total.
        Placemark plm = rm.getPlace(0, false);
        if (sRouteType != null && plm != null) {
            // 0 is View.VISIBLE.
            this.detailsView.setVisibility(0);
            String sRemaining = MapUtils.formatDurationMinutes(context, plm.timeToDest, false, new CharacterStyle[0]).toString();
            String sDistance = MapUtils.formatDistance(context, plm.distToDest, bUseMetric, true, false, new CharacterStyle[0]).toString();
            String sArrival = "???";
            if (this.estimate != null) {
                sArrival = formatArrivalTime(context, this.estimate.distToDest, rm.getLastPlace()).toString();
            }
            List<String> itemsToAvoid = new ArrayList<>();
            // The tolls entry depends on both flags: avoidTolls alone adds nothing, and with
            // minimizeTolls set it picks the "avoided" wording over "minimized".
            if (route.minimizeTolls) {
                itemsToAvoid.add(route.avoidTolls ? "tolls avoided" : "tolls minimized");
            }
            if (route.avoidTunnels) {
                itemsToAvoid.add("tunnels avoided");
            }
            if (route.avoidWeighStations) {
                itemsToAvoid.add("weigh stations avoided");
            }
            if (route.avoidBorderCrossings) {
                itemsToAvoid.add("border crossings avoided");
            }
            // Without avoidances the four-argument strings are used; otherwise the joined list is
            // passed as the second argument, e.g. tunnels and border crossings give "tunnels
            // avoided, border crossings avoided".
            if (itemsToAvoid.isEmpty()) {
                if (this.useCompactLayout) {
                    this.detailsView.setText(getString(R.string.direct_text_detail_layout_compact, new Object[]{sRouteType, sRemaining, sDistance, sArrival}));
                } else {
                    this.detailsView.setText(getString(R.string.direct_text_detail_layout, new Object[]{sRouteType, sRemaining, sDistance, sArrival}));
                }
            } else {
                StringBuilder avoidedBuilder = new StringBuilder();
                for (String str : itemsToAvoid) {
                    if (avoidedBuilder.length() > 0) {
                        avoidedBuilder.append(", ");
                    }
                    avoidedBuilder.append(str);
                }
                if (this.useCompactLayout) {
                    this.detailsView.setText(getString(R.string.direct_text_detail_layout_compact_avoided, new Object[]{sRouteType, avoidedBuilder, sRemaining, sDistance, sArrival}));
                } else {
                    this.detailsView.setText(getString(R.string.direct_text_detail_layout_avoided, new Object[]{sRouteType, avoidedBuilder, sRemaining, sDistance, sArrival}));
                }
            }
            // A limit of zero or less adds no footnote; otherwise a km/h or mph footnote, chosen
            // by the metric setting, is appended after the details text already set.
            int nSpeedLimit = SettingsPrefs.getMaxSpeedLimit(context);
            if (nSpeedLimit > 0) {
                if (bUseMetric) {
                    if (this.useCompactLayout) {
                        this.detailsView.append(getString(R.string.direct_text_speed_footnote_kphcompact, new Object[]{Integer.toString(nSpeedLimit)}));
                    } else {
                        this.detailsView.append(getString(R.string.direct_text_speed_footnote_kph, new Object[]{Integer.toString(nSpeedLimit)}));
                    }
                } else if (this.useCompactLayout) {
                    this.detailsView.append(getString(R.string.direct_text_speed_footnote_mphcompact, new Object[]{Integer.toString(nSpeedLimit)}));
                } else {
                    this.detailsView.append(getString(R.string.direct_text_speed_footnote_mph, new Object[]{Integer.toString(nSpeedLimit)}));
                }
            }
            int nLayoverTime = plm.layoverTime;
            // The footnote shows the layover and the remaining time plus layover, e.g. 90 minutes
            // left with a 30-minute layover reports 120, all tinted with the footnote color.
            if (nLayoverTime > 0) {
                this.detailsView.append("\n");
                String sLayoverTime = getString(R.string.direct_text_layover_time, new Object[]{MapUtils.formatDurationMinutes(context, nLayoverTime, true), MapUtils.formatDurationMinutes(context, plm.timeToDest + nLayoverTime, false)});
                this.detailsView.append(MapUtils.applyStyleToText(sLayoverTime, sLayoverTime, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.route_summary_footnote))));
            }
            List<Placemark> turns = new ArrayList<>();
            // Rows are grouped by one column and the summed column is aliased _rdata16, read below
            // as the distance; each group becomes one Placemark carrying only name, ref, type and
            // distance.
            Cursor cur = rm.dbHelper.getReadableDatabase().rawQuery("SELECT SUM(`_rdata4`) AS '_rdata16', `_rdata12`, `_rdata13`, `_rdata14` FROM `routeshapes` GROUP BY `_rdata13` ORDER BY `_id` ASC", null);
            if (cur != null) {
                try {
                    // An empty result skips the loop and leaves turns empty; the finally block
                    // closes the cursor even if a column lookup throws.
                    if (MapUtils.moveToFirstSafely(cur)) {
                        do {
                            int distIndex = cur.getColumnIndexOrThrow("_rdata16");
                            int nameIndex = cur.getColumnIndexOrThrow("_rdata12");
                            int refIndex = cur.getColumnIndexOrThrow("_rdata13");
                            int typeIndex = cur.getColumnIndexOrThrow("_rdata14");
                            // NULL values fall back to -1 for the numbers and an empty string for
                            // the text.
                            double dbDistToDest = cur.isNull(distIndex) ? -1.0d : cur.getDouble(distIndex);
                            String dbName = cur.isNull(nameIndex) ? "" : cur.getString(nameIndex);
                            String dbRef = cur.isNull(refIndex) ? "" : cur.getString(refIndex);
                            int dbType = cur.isNull(typeIndex) ? -1 : cur.getInt(typeIndex);
                            turns.add(new Placemark(dbName, dbRef, null, null, null, null, null, dbType, null, dbDistToDest, 0.0d, null, -1, 0.0f, 0.0f, null, -1, 0.0d, 0.0d, -1, 0.0d, 0.0d, -1, null, new Integer[]{null, null, null}, new String[]{null, null, null}, new String[]{null, null, null}, new String[]{null, null, null}, null, null, 0, null));
                        } while (cur.moveToNext());
                    }
                } finally {
                    cur.close();
                }
            }
            List<Placemark> turns2 = Collections.unmodifiableList(turns);
            // Directions appear only for two or more groups; with one or none the view is hidden,
            // 8 being View.GONE.
            if (turns2.size() > 1) {
                StringBuilder directionsBuilder = new StringBuilder();
                for (Placemark turn : turns2) {
                    if (directionsBuilder.length() > 0) {
                        directionsBuilder.append(this.useCompactLayout ? "\n" : "    ");
                    }
                    // Spaces become non-breaking spaces so each "name: distance" entry wraps as a
                    // unit; entries are separated by a newline in the compact layout or by four
                    // spaces otherwise.
                    directionsBuilder.append((turn.exitName + ": " + MapUtils.formatDistance(context, turn.distToDest, bUseMetric, true, false, new CharacterStyle[0]).toString()).replaceAll(" ", "\u00a0"));
                }
                this.directionsView.setText(directionsBuilder.toString());
                this.directionsView.setVisibility(0);
                return;
            }
            this.directionsView.setVisibility(8);
            return;
        }
        this.detailsView.setVisibility(8);
        this.directionsView.setVisibility(8);
    }

    /**
     * Rounds timeMinutes to whole minutes and adds them to the current time, e.g. 89.6 becomes 90
     * minutes from now. A time-only format is chosen when the ETA and now share Calendar field 6,
     * DAY_OF_YEAR, and a date-and-time format otherwise.
     */
    public static String formatArrivalTime(Context c, double timeMinutes, Placemark destination) {
        TimeZone tz;
        int etaMinutes = Long.valueOf(Math.round(timeMinutes)).intValue();
        Date etaDate = new Date();
        etaDate.setTime(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(etaMinutes));
        Calendar etaCal = Calendar.getInstance();
        etaCal.setTime(etaDate);
        Calendar todayCal = Calendar.getInstance();
        boolean bSameDay = etaCal.get(6) == todayCal.get(6);
        TimeZone tz2 = null;
        if (destination != null) {
            String sTimeZone = destination.timeZoneId;
            // An empty id, or one not listed by TimeZone.getAvailableIDs(), leaves no zone; an
            // unlisted id is also logged, so getTimeZone is called only with listed ids.
            if (!TextUtils.isEmpty(sTimeZone)) {
                if (Arrays.asList(TimeZone.getAvailableIDs()).contains(sTimeZone)) {
                    tz = TimeZone.getTimeZone(sTimeZone);
                } else {
                    Log.w("STR", "Invalid Time Zone Id: " + sTimeZone);
                    tz = null;
                }
                tz2 = tz;
            } else {
                tz2 = null;
            }
        }
        // A valid destination zone that differs from the device default formats the ETA in that
        // zone and passes true where the other branch passes the show-timezone setting; in every
        // other case the device zone is used.
        if (tz2 != null && !TimeZone.getDefault().equals(tz2)) {
            DateFormat df = bSameDay ? MapUtils.getTimeFormat(c, true) : MapUtils.getDateTimeFormat(c, true);
            df.setTimeZone(tz2);
            return df.format(etaDate);
        }
        boolean bShowTimeZone = SettingsPrefs.isShowTimezone(c);
        DateFormat df2 = bSameDay ? MapUtils.getTimeFormat(c, bShowTimeZone) : MapUtils.getDateTimeFormat(c, bShowTimeZone);
        return df2.format(etaDate);
    }
}
