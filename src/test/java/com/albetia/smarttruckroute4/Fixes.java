package com.albetia.smarttruckroute4;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/** Location fixes as a driving phone's GPS gives them: every reading the location service reports. */
public final class Fixes {

    public static Location driving(double lat, double lon, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setSpeed(20f);
        fix.setBearing(0f);
        fix.setAltitude(300.0);
        fix.setAccuracy(5f);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}
