/*
 * Pairs a route stop with the entrances known for it and carries both through a Parcel. Builder
 * exposes two empty lists that callers fill in step, so that the entry at the same index in each
 * belongs together. build() passes them to the constructor, which copies them. The Parcel
 * constructor reads back in the order writeToParcel writes: the place, then the names, then the
 * LatLon list.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A route stop with the entrances known for it: names.get(i) labels entranceLatLons.get(i).
 */
public final class GeoPlaceEntrances implements Parcelable {
    /**
     * The platform uses this to rebuild the object from a Parcel. It delegates to the Parcel
     * constructor.
     */
    public static final Creator<GeoPlaceEntrances> CREATOR = new Creator<GeoPlaceEntrances>() {
        @Override
        public GeoPlaceEntrances createFromParcel(final Parcel source) {
            return new GeoPlaceEntrances(source);
        }

        @Override
        public GeoPlaceEntrances[] newArray(final int size) {
            return new GeoPlaceEntrances[size];
        }
    };

    public final GeoPlace place;
    public final ArrayList<String> names;
    public final ArrayList<LatLon> entranceLatLons;

    /**
     * The lists are copied, so later changes to the caller's lists do not show here.
     */
    public GeoPlaceEntrances(final GeoPlace place, final ArrayList<String> names, final ArrayList<LatLon> entranceLatLons) {
        this.place = place;
        // The lengths of the two lists are not compared, so keeping them paired is up to the
        // caller. The copies are public and mutable.
        this.names = new ArrayList<>(names);
        this.entranceLatLons = new ArrayList<>(entranceLatLons);
    }

    public GeoPlaceEntrances(final Parcel in) {
        place = in.readParcelable(GeoPlace.class.getClassLoader());
        names = new ArrayList<>();
        in.readStringList(names);
        entranceLatLons = new ArrayList<>();
        // LatLon.CREATOR rebuilds each element, matching writeTypedList in writeToParcel.
        in.readTypedList(entranceLatLons, LatLon.CREATOR);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(place, flags);
        dest.writeStringList(names);
        dest.writeTypedList(entranceLatLons);
    }

    public static final class Builder {
        public final GeoPlace place;
        public final ArrayList<String> names = new ArrayList<>();
        public final ArrayList<LatLon> entranceLatLons = new ArrayList<>();

        public Builder(final GeoPlace place) {
            this.place = place;
        }

        /**
         * Because the constructor copies the lists, the builder can keep adding entries after
         * build() without changing the built object.
         */
        public final GeoPlaceEntrances build() {
            return new GeoPlaceEntrances(place, names, entranceLatLons);
        }
    }
}
