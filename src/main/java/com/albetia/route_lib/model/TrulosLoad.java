/*
 * Holds one load offered on the load board and carries it between Android components through a
 * Parcel. The Parcel constructor reads the fifteen fields in exactly the order writeToParcel
 * writes them: text, long, doubles and text, interleaved as declared. Builder gathers the values
 * in public mutable fields and build() passes them positionally to the main constructor. The
 * pickup and delivery points are plain doubles, not LatLon objects, so there is no null or invalid
 * marker for a missing position.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A load offered on the load board: its id, when the offer expires (epoch milliseconds), the
 * pickup and delivery points with their names, the equipment wanted and the board's other text
 * columns as stored.
 */
public final class TrulosLoad implements Parcelable {
    /**
     * The platform uses this to rebuild loads from a Parcel. It delegates to the Parcel
     * constructor, so it stays in step with writeToParcel.
     */
    public static final Creator<TrulosLoad> CREATOR = new Creator<TrulosLoad>() {
        @Override
        public TrulosLoad createFromParcel(final Parcel source) {
            return new TrulosLoad(source);
        }

        @Override
        public TrulosLoad[] newArray(final int size) {
            return new TrulosLoad[size];
        }
    };

    public final String loadId;
    public final long expireTime;
    public final double pickupLat;
    public final double pickupLon;
    public final String pickupName;
    public final double deliveryLat;
    public final double deliveryLon;
    public final String deliveryName;
    public final String equipment;
    public final String data301;
    public final String data302;
    public final String data303;
    public final String data304;
    public final String data13;
    public final String data305;

    /**
     * The arguments are positional and several share a type: nine Strings and four doubles.
     * Swapping two of them, such as pickupLat and pickupLon, compiles without error, so Builder is
     * the safer way to call this.
     */
    public TrulosLoad(final String loadId, final long expireTime, final double pickupLat, final double pickupLon,
                      final String pickupName, final double deliveryLat, final double deliveryLon,
                      final String deliveryName, final String equipment, final String data301, final String data302,
                      final String data303, final String data304, final String data13, final String data305) {
        this.loadId = loadId;
        this.expireTime = expireTime;
        this.pickupLat = pickupLat;
        this.pickupLon = pickupLon;
        this.pickupName = pickupName;
        this.deliveryLat = deliveryLat;
        this.deliveryLon = deliveryLon;
        this.deliveryName = deliveryName;
        this.equipment = equipment;
        this.data301 = data301;
        this.data302 = data302;
        this.data303 = data303;
        this.data304 = data304;
        this.data13 = data13;
        this.data305 = data305;
    }

    /**
     * This must read in the same order as writeToParcel. A field added or moved on only one side
     * shifts every later value, and a double read where a String was written corrupts the whole
     * rest of the load.
     */
    public TrulosLoad(final Parcel in) {
        loadId = in.readString();
        expireTime = in.readLong();
        pickupLat = in.readDouble();
        pickupLon = in.readDouble();
        pickupName = in.readString();
        deliveryLat = in.readDouble();
        deliveryLon = in.readDouble();
        deliveryName = in.readString();
        equipment = in.readString();
        data301 = in.readString();
        data302 = in.readString();
        data303 = in.readString();
        data304 = in.readString();
        data13 = in.readString();
        data305 = in.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Every field is written, including the stored text columns. Their order here is the contract
     * with the Parcel constructor above.
     */
    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(loadId);
        dest.writeLong(expireTime);
        dest.writeDouble(pickupLat);
        dest.writeDouble(pickupLon);
        dest.writeString(pickupName);
        dest.writeDouble(deliveryLat);
        dest.writeDouble(deliveryLon);
        dest.writeString(deliveryName);
        dest.writeString(equipment);
        dest.writeString(data301);
        dest.writeString(data302);
        dest.writeString(data303);
        dest.writeString(data304);
        dest.writeString(data13);
        dest.writeString(data305);
    }

    /**
     * Unset fields keep Java defaults: null for the texts, 0 for expireTime and 0.0 for the
     * coordinates. A load built without coordinates therefore carries points at 0.0, 0.0, which
     * cannot be told apart from real ones.
     */
    public static final class Builder {
        public String loadId;
        public long expireTime;
        public double pickupLat;
        public double pickupLon;
        public String pickupName;
        public double deliveryLat;
        public double deliveryLon;
        public String deliveryName;
        public String equipment;
        public String data301;
        public String data302;
        public String data303;
        public String data304;
        public String data13;
        public String data305;

        public Builder() {
        }

        /**
         * Each call makes a new load from the builder's current fields, so the builder can be
         * changed and built again.
         */
        public final TrulosLoad build() {
            return new TrulosLoad(loadId, expireTime, pickupLat, pickupLon, pickupName, deliveryLat, deliveryLon,
                    deliveryName, equipment, data301, data302, data303, data304, data13, data305);
        }
    }
}
