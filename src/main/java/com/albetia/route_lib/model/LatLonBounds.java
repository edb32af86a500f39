/*
 * Represents a latitude/longitude box by its southwest and northeast corners. A west longitude
 * greater than the east one means the box crosses the ±180 meridian, and contains, center and
 * extend all branch on that case. The Builder starts from one point and grows the box through
 * extend, which picks the shorter way around the globe for longitude. toString and parse use
 * "southwest|northeast", while the Parcel form writes northeast first.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public final class LatLonBounds implements Parcelable {
    public static final Creator<LatLonBounds> CREATOR = new Creator<LatLonBounds>() {
        @Override
        public LatLonBounds createFromParcel(final Parcel source) {
            return new LatLonBounds(source);
        }

        @Override
        public LatLonBounds[] newArray(final int size) {
            return new LatLonBounds[size];
        }
    };

    @NonNull
    public final LatLon northeast;
    @NonNull
    public final LatLon southwest;

    public LatLonBounds(@NonNull final LatLon southwest, @NonNull final LatLon northeast) {
        // Only latitudes are checked. Longitudes in either order are allowed because west > east
        // encodes a date-line crossing.
        if (northeast.lat < southwest.lat)
            throw new IllegalArgumentException(
                    "Latitude of the northeast corner is below the latitude of the southwest corner.");
        this.northeast = northeast;
        this.southwest = southwest;
    }

    /**
     * Returns null for null or empty input, a missing second part, fewer than two numbers per
     * corner, or unparsable numbers. Corners whose latitudes are out of order still throw
     * IllegalArgumentException from the constructor, since only NumberFormatException is caught.
     */
    @Nullable
    public static LatLonBounds parse(@Nullable final String input) {
        // "southwest|northeast" as string
        if (input == null || input.isEmpty())
            return null;
        final String[] fields = input.split("\\|");
        if (fields.length < 2)
            return null;

        final String[] latLonSw = fields[0].split(",");
        if (latLonSw.length < 2)
            return null;

        final String[] latLonNe = fields[1].split(",");
        if (latLonNe.length < 2)
            return null;
        try {
            final double swLat = Double.parseDouble(latLonSw[0]);
            final double swLon = Double.parseDouble(latLonSw[1]);
            final double neLat = Double.parseDouble(latLonNe[0]);
            final double neLon = Double.parseDouble(latLonNe[1]);
            return new LatLonBounds(new LatLon(swLat, swLon), new LatLon(neLat, neLon));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public LatLonBounds(final Parcel in) {
        // Reads northeast before southwest, matching writeToParcel. Each corner is rebuilt through
        // LatLon(double, double), so it is normalized again.
        northeast = new LatLon(in.readDouble(), in.readDouble());
        southwest = new LatLon(in.readDouble(), in.readDouble());
    }

    public final boolean contains(final LatLon location) {
        if (!(location.lat <= northeast.lat && location.lat >= southwest.lat)) {
            return false;
        }

        final double lng = location.lon;
        final double west = southwest.lon;
        final double east = northeast.lon;
        // Crossing-case example: west 170, east -170 holds 175 and -175 but not 0.
        return west <= east ?
                lng <= east && lng >= west :
                (lng >= west && lng < 180.0) || (lng >= -180.0 && lng <= east);
    }

    public final LatLon center() {
        double west = southwest.lon, east = northeast.lon;
        // when the bounds cross the date line, the middle lies half the total span west of the east edge
        final double lon = west <= east
                ? (east + west) / 2.0
                : east - (180 + east + (180 - west)) / 2.0;

        return new LatLon(
                (northeast.lat + southwest.lat) / 2.0,
                lon
        );
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o)
            return true;

        if (!(o instanceof LatLonBounds))
            return false;

        final LatLonBounds that = (LatLonBounds) o;

        return this.northeast.equals(that.northeast) &&
                this.southwest.equals(that.southwest);
    }

    @Override
    public final int hashCode() {
        int result = northeast.hashCode();
        result = 31 * result + southwest.hashCode();
        return result;
    }

    @NonNull
    @Override
    public final String toString() {
        return String.format(Locale.US, "%s|%s", southwest.toString(), northeast.toString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @NonNull
    public final LatLonBounds extend(@NonNull final LatLon latLon) {
        final double south = Math.min(latLon.lat, southwest.lat);
        double west = southwest.lon;

        final double north = Math.max(latLon.lat, northeast.lat);
        double east = northeast.lon;
        final double pointLon = latLon.lon;

        // Example with west 10, east 20: point 170 costs 200 degrees westward against 150
        // eastward, so east becomes 170. Point -170 costs 180 westward against 170 eastward, so
        // east becomes -170 and the box now crosses the date line.
        if (west <= east) {
            // = no international date line crossing
            if (pointLon > east) {
                // extend westwards across the IDL if that way is shorter
                if (((180 + west) + (180 - pointLon)) < (pointLon - east))
                    west = pointLon;
                else
                    east = pointLon;
            } else if (pointLon < west) {
                // extend eastwards across the IDL unless westwards is shorter
                if ((west - pointLon) < (180 - east + (pointLon + 180)))
                    west = pointLon;
                else
                    east = pointLon;
            }
        } else if (pointLon > east && pointLon < west) {
            // = we cross the international date line; extend towards the nearer edge
            if ((west - pointLon) < (pointLon - east))
                west = pointLon;
            else
                east = pointLon;
        }

        // North is at least the point's latitude and south at most, so the constructor's latitude
        // check passes here.
        return new LatLonBounds(new LatLon(south, west), new LatLon(north, east));
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        // Writes northeast then southwest, latitude before longitude, which is the order the
        // Parcel constructor reads.
        dest.writeDouble(northeast.lat);
        dest.writeDouble(northeast.lon);
        dest.writeDouble(southwest.lat);
        dest.writeDouble(southwest.lon);
    }

    public static final class Builder {
        /**
         * Stays null until the first include; it is public, so callers can also read or replace it
         * directly.
         */
        public LatLonBounds bounds;

        public Builder()
        {}

        public final void include(@NonNull final LatLon point) {
            // The first point becomes a zero-size box with both corners on it; later points go
            // through extend.
            if (bounds == null)
                bounds = new LatLonBounds(point, point);
            else {
                final LatLonBounds newBounds = bounds.extend(point);
                bounds = newBounds;
            }
        }

        @NonNull
        public final LatLonBounds build() {
            // With no points, build includes (0, 0), and that box stays in the builder for later
            // includes.
            if (bounds == null)
                include(new LatLon(0, 0));
            return bounds;
        }
    }
}
