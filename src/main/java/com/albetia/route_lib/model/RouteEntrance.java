/*
 * Immutable value that pairs a category string with two LatLon points, a roof-top position and an
 * entrance position, with field-by-field equality and Android parcel support. writeToParcel and
 * the Parcel constructor use the same order: category, roofTop, entrance.
 */
package com.albetia.route_lib.model;

import app.billing.ParcelCreator;

import android.os.Parcel;
import android.os.Parcelable;

public final class RouteEntrance implements Parcelable {

    public final String category;
    public final LatLon roofTop;
    public final LatLon entrance;

    public RouteEntrance(final String category, final LatLon roofTop, final LatLon entrance) {
        super();
        this.category = category;
        this.roofTop = roofTop;
        this.entrance = entrance;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass())
            return false;
        final RouteEntrance that = (RouteEntrance) o;
        // equals and hashCode dereference all three fields, so they need non-null values. The
        // Parcel constructor ensures that, while the public constructor does not check.
        return category.equals(that.category) && roofTop.equals(that.roofTop) && entrance.equals(that.entrance);
    }

    @Override
    public final int hashCode() {
        int result = category.hashCode();
        result = 31 * result + roofTop.hashCode();
        result = 31 * result + entrance.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "RouteEntrance{category='" + category + "', roof_top=" + roofTop + ", entrance=" + entrance + '}';
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(category);
        dest.writeParcelable(roofTop, flags);
        dest.writeParcelable(entrance, flags);
    }

    /**
     * A null category becomes an empty string and a null point becomes a new LatLon, so instances
     * read from a parcel always have non-null fields.
     */
    public RouteEntrance(final Parcel in) {
        String str = in.readString();
        category = (str == null) ? "" : str;
        LatLon hllPosition = (LatLon) in.readParcelable(LatLon.class.getClassLoader());
        roofTop = (hllPosition == null) ? new LatLon() : hllPosition;
        hllPosition = (LatLon) in.readParcelable(LatLon.class.getClassLoader());
        entrance = (hllPosition == null) ? new LatLon() : hllPosition;
    }

    public static final Parcelable.Creator<RouteEntrance> CREATOR = new ParcelCreator(20);

}
