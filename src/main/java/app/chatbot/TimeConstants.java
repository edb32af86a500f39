/*
 * Shared constants: distances in meters and durations in milliseconds, all fixed when the class
 * loads.
 */
package app.chatbot;

import java.util.concurrent.TimeUnit;

public abstract class TimeConstants {
    /**
     * For example, 201.168 m is 660 ft, one eighth of 5,280 ft, at 0.3048 m per foot.
     */
    public static final double radiusEighthMileMeters = 201.168;
    public static final double radiusQuarterMileMeters = 402.335;
    public static final double radiusSmallMeters = 152.4;
    public static final double radiusOneMileMeters = 1609.34;
    public static final double radiusTwoMilesMeters = 3218.68;
    public static final double radius250FtMeters = 76.2;
    /**
     * 32 days is 2,764,800,000 ms, which exceeds the int maximum of 2,147,483,647; the durations
     * are therefore long.
     */
    public static final long cacheExpiryMillis;
    public static final long refreshIntervalMillis = TimeUnit.MINUTES.toMillis(10);
    public static final long requestTimeoutMillis;
    public static final long responseTimeoutMillis;
    public static final long retryDelayMillis;
    public static final long sessionTimeoutMillis = TimeUnit.HOURS.toMillis(4);
    public static final long staleAgeMillis = TimeUnit.DAYS.toMillis(5);
    public static final long pollIntervalMillis;

    static {
        cacheExpiryMillis = TimeUnit.DAYS.toMillis(32);
        requestTimeoutMillis = TimeUnit.SECONDS.toMillis(10);
        responseTimeoutMillis = TimeUnit.SECONDS.toMillis(10);
        retryDelayMillis = TimeUnit.SECONDS.toMillis(3);
        // Five seconds, written directly as 5,000 ms.
        pollIntervalMillis = 5 * 1000;
    }
}
