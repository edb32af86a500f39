/*
 * Holds one span of the ELD log and carries it between Android components through a Parcel. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, and the
 * nullable status travels as an int with a sentinel. Builder collects the values in public fields,
 * and build() hands them to the main constructor.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One span of the ELD log: from and to in epoch milliseconds, where it was driven, its ELD status
 * (null when not recorded) and the distance driven.
 */
public final class EldStatusInfo implements Parcelable {
    /**
     * The platform uses this to rebuild spans from a Parcel. It delegates to the Parcel
     * constructor, so both stay in step with writeToParcel.
     */
    public static final Creator<EldStatusInfo> CREATOR = new Creator<EldStatusInfo>() {
        @Override
        public EldStatusInfo createFromParcel(final Parcel source) {
            return new EldStatusInfo(source);
        }

        @Override
        public EldStatusInfo[] newArray(final int size) {
            return new EldStatusInfo[size];
        }
    };

    public final long from;
    public final long to;
    public final String region;
    public final String country;
    public final Integer eld;
    public final double distance;

    public EldStatusInfo(final long from, final long to, final String region, final String country, final Integer eld, final double distance) {
        this.from = from;
        this.to = to;
        this.region = region;
        this.country = country;
        this.eld = eld;
        this.distance = distance;
    }

    /**
     * This must read in the same order as writeToParcel: long, long, String, String, int, double.
     * Adding, dropping or reordering a field on only one side shifts every later value.
     */
    public EldStatusInfo(final Parcel in) {
        from = in.readLong();
        to = in.readLong();
        region = in.readString();
        country = in.readString();
        // -1 stands for a null status
        final int status = in.readInt();
        eld = status == -1 ? null : status;
        distance = in.readDouble();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(from);
        dest.writeLong(to);
        dest.writeString(region);
        dest.writeString(country);
        // The nullable Integer cannot be written directly, so null is sent as -1. The Parcel
        // constructor maps -1 back to null, so -1 is never carried as a real status.
        dest.writeInt(eld == null ? -1 : eld);
        dest.writeDouble(distance);
    }

    /**
     * Unset builder fields keep Java defaults: 0 for from, to and distance, and null for region,
     * country and eld.
     */
    public static final class Builder {
        public long from;
        public long to;
        public String region;
        public String country;
        public Integer eld;
        public double distance;

        public Builder() {
        }

        public final EldStatusInfo build() {
            return new EldStatusInfo(from, to, region, country, eld, distance);
        }
    }
}
