package app.tasks;

import android.os.Bundle;

/**
 * The weather service's last lookup (kind 1): the point and time (elapsedRealtime) of the query,
 * the result bundle (null when the query failed) and the count of failed queries in a row.
 */
public final class WeatherCache {
    public final int kind;
    public Double lastLat;
    public Double lastLon;
    public Long lastQueried;
    public Bundle bundle;
    public Integer failures;

    public WeatherCache(int kind) {
        this.kind = kind;
    }
}
