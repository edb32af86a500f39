package app.core;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.maplayers.FcmLayerMapFragment;
import app.route.FirebaseMessagingContract;
import app.solar.SunEvent;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset times, and the map's message loader. PanelHelper(lat, lon) is a place;
 * PanelHelper(1, place, timeZone) computes the times of that place's sun events in the time zone,
 * by the almanac method (accurate to about a minute between the polar circles).
 * PanelHelper(fragment, context, 6, false) loads the unread push messages into the message
 * layer's cursor.
 */
public final class PanelHelper implements LoaderManager.LoaderCallbacks<Cursor> {
    public final int kind;
    public final double lat;
    public final double lon;
    public final PanelHelper location;
    public final TimeZone timeZone;
    public final Object owner;
    public final Context context;

    public PanelHelper(double lat, double lon) {
        this.kind = 0;
        this.lat = lat;
        this.lon = lon;
        this.location = null;
        this.timeZone = null;
        this.owner = null;
        this.context = null;
    }

    public PanelHelper(int kind, PanelHelper location, TimeZone timeZone) {
        this.kind = kind;
        this.lat = location.lat;
        this.lon = location.lon;
        this.location = location;
        this.timeZone = timeZone;
        this.owner = null;
        this.context = null;
    }

    /**
     * The boolean only tells this form apart.
     */
    public PanelHelper(Object owner, Context context, int kind, boolean unused) {
        this.kind = kind;
        this.lat = 0d;
        this.lon = 0d;
        this.location = null;
        this.timeZone = null;
        this.owner = owner;
        this.context = context;
    }

    /**
     * The ids of the messages not read yet, newest first; the message service marks a message
     * read (_data96) when it is opened.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(context, FirebaseMessagingContract.CONTENT_URI, new String[]{"_id"},
                "_data96 IS NULL", null, "_data93 DESC");
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        FcmLayerMapFragment fragment = (FcmLayerMapFragment) owner;
        fragment.cursor = data;
        if (fragment.listener2 != null) {
            fragment.listener2.updateInfoPanel();
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        ((FcmLayerMapFragment) owner).cursor = null;
    }

    /**
     * The calendar of the given day at the local time in hours: 6.5 gives 06:30:00.000. NaN (no
     * such event that day) gives null.
     */
    public static Calendar hoursToCalendar(double hours, Calendar date) {
        if (Double.isNaN(hours)) {
            return null;
        }
        Calendar calendar = (Calendar) date.clone();
        long millis = Math.round(hours * 3600000.0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MILLISECOND, (int) millis);
        return calendar;
    }

    /**
     * The local time in hours, in [0, 24), of the sunrise (or sunset) on the date's day; NaN
     * when the sun stays above or below the zenith all that day.
     */
    public final double computeSunTime(SunEvent zenith, Calendar date, boolean sunrise) {
        int dayOfYear = date.get(Calendar.DAY_OF_YEAR);
        double lngHour = lon / 15.0;
        double t = dayOfYear + ((sunrise ? 6.0 : 18.0) - lngHour) / 24.0;
        // the sun's mean anomaly and true longitude
        double meanAnomaly = 0.9856 * t - 3.289;
        double trueLongitude = normalize(meanAnomaly + 1.916 * sinDeg(meanAnomaly)
                + 0.020 * sinDeg(2 * meanAnomaly) + 282.634, 360.0);
        // right ascension, in the same quadrant as the longitude, in hours
        double rightAscension = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(trueLongitude)))), 360.0);
        rightAscension += Math.floor(trueLongitude / 90.0) * 90.0 - Math.floor(rightAscension / 90.0) * 90.0;
        rightAscension /= 15.0;
        double sinDeclination = 0.39782 * sinDeg(trueLongitude);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double cosHourAngle = (Math.cos(Math.toRadians(zenith.zenithDegrees)) - sinDeclination * sinDeg(lat))
                / (cosDeclination * Math.cos(Math.toRadians(lat)));
        if (cosHourAngle > 1.0 || cosHourAngle < -1.0) {
            return Double.NaN;
        }
        double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
        if (sunrise) {
            hourAngle = 360.0 - hourAngle;
        }
        double localMeanTime = hourAngle / 15.0 + rightAscension - 0.06571 * t - 6.622;
        double universalTime = normalize(localMeanTime - lngHour, 24.0);
        double offsetHours = timeZone.getOffset(date.getTimeInMillis()) / 3600000.0;
        return normalize(universalTime + offsetHours, 24.0);
    }

    private static double sinDeg(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double normalize(double value, double range) {
        double result = value % range;
        return result < 0 ? result + range : result;
    }
}
