/*
 * Holds an immutable latitude/longitude pair that can be passed through an Android Parcel. The
 * double constructor clamps latitude to [-90, 90], wraps longitude into [-180, 180) and rounds
 * both to six decimals. The int constructor feeds millionths of a degree into it. The no-argument
 * constructor and every failed parse give an invalid point whose coordinates hold INVALID_POINT.
 * toString writes "lat,lon" in a form parse reads back.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Locale;

public final class LatLon implements Parcelable {
    /**
     * Integer.MAX_VALUE lies far outside both coordinate ranges, so it cannot be mistaken for a
     * normalized coordinate.
     */
    public static final double INVALID_POINT = Integer.MAX_VALUE;
    public static final Creator<LatLon> CREATOR = new Creator <LatLon>() {
        @Override
        public LatLon createFromParcel(Parcel in) {
            return new LatLon(in);
        }

        @Override
        public LatLon[] newArray(int size) {
            return new LatLon[size];
        }
    };
    public final double lat;
    public final double lon;
    public final boolean valid;

    public LatLon()
    {
        lat = INVALID_POINT;
        lon = INVALID_POINT;
        valid = false;
    }

    /**
     * Creates a LatLon from latitude and longitude given in millionths of a degree.
     *
     * @param lat2E6 latitude in millionths of a degree
     * @param lon2E6 longitude in millionths of a degree
     */
    public LatLon(int lat2E6, int lon2E6) {
        // Example: (52520000, 13405000) becomes 52.52, 13.405 before normalization.
        this(((long) lat2E6) / 1E6, ((long) lon2E6) / 1E6);
    }

    public LatLon(double lat, double lon) {
        this.lat = Math.round(Math.max(-90, Math.min(lat, 90)) * 1E6) / 1E6;

        // Java's % keeps the sign of the dividend, so x starts in (-360, 360). Examples: 190 gives
        // -170, -190 gives 170, and 540 gives 180, which becomes -180; -180 itself is kept.
        double x = lon % 360.0;
        if (x == 180.0) {
            x = -180.0;
        } else if (x > 180.0) {
            x -= 360.0;
        } else if (x < -180.0) {
            x += 360.0;
        }
        this.lon = Math.round(x * 1E6) / 1E6;
        this.valid = true;
    }

    public static LatLon parse(final String input) {
        // Input of two characters or less, or input without a comma, yields an invalid point.
        // Fields after the second are ignored, and out-of-range values are normalized rather than
        // rejected.
        if (input == null || input.length() <= 2)
            return new LatLon();
        final String[] fields = input.split(",");
        if (fields.length <= 1)
            return new LatLon();
        try {
            return new LatLon(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]));
        } catch (final NumberFormatException e) {
            return new LatLon();
        }
    }

    public LatLon(Parcel in) {
        // Values are read as written, without normalization; the order must match writeToParcel.
        double[] data = new double[2];
        in.readDoubleArray(data);
        lat = data[0];
        lon = data[1];
        valid = in.readInt() != 0;
    }

    public final String toFormattedString(final Locale forLocale) {
        // Uses four decimals in the caller's locale, so the decimal separator may differ from the
        // US form that toString produces.
        return String.format(forLocale, "%.4f,%.4f", lat, lon);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final LatLon latLon = (LatLon) o;

        // Double.compare treats 0.0 and -0.0 as different, which matches the bit-based hashCode.
        if (Double.compare(latLon.lat, lat) != 0) return false;
        if (Double.compare(latLon.lon, lon) != 0) return false;
        return valid == latLon.valid;
    }

    @Override
    public final int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (valid ? 1 : 0);
        return result;
    }

    @NonNull
    @Override
    public final String toString() {
        // Locale.US keeps '.' as the decimal separator, so LatLon.parse and LatLonBounds.parse can
        // read the text back.
        return String.format(Locale.US, "%.6f,%.6f", lat, lon);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeDoubleArray(new double[] {lat, lon});
        dest.writeInt(valid ? 1 : 0);
    }
}
