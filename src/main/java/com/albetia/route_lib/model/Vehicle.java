package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable vehicle for routing: its size, weights, axles, trailers, hazmat classes and fifth
 * wheel. The subclass gives the unit system of the numbers: MetricVehicle (1) holds centimetres
 * and kilograms, SAEVehicle (2) inches and pounds.
 */
public abstract class Vehicle implements Parcelable {
    public final int height;
    public final int width;
    public final int length;
    public final int weight;
    /**
     * Weights of the second and third trailer unit, 0 when unset.
     */
    public final int weight2;
    public final int weight3;
    public final int axles;
    public final int trailers;
    /**
     * Hazmat class flags, one bit per class as hazmatFlag gives it; 0 for none.
     */
    public final int hazmat;
    public final boolean fifthWheel;

    public Vehicle(final int height, final int width, final int length, final int weight, final int weight2, final int weight3, final int axles, final int trailers, final int hazmat, final boolean fifthWheel) {
        this.height = height;
        this.width = width;
        this.length = length;
        this.weight = weight;
        this.weight2 = weight2;
        this.weight3 = weight3;
        this.axles = axles;
        this.trailers = trailers;
        this.hazmat = hazmat;
        this.fifthWheel = fifthWheel;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public Vehicle(final Parcel in) {
        final int[] values = new int[9];
        in.readIntArray(values);
        height = values[0];
        width = values[1];
        length = values[2];
        weight = values[3];
        weight2 = values[4];
        weight3 = values[5];
        axles = values[6];
        trailers = values[7];
        hazmat = values[8];
        fifthWheel = in.readInt() != 0;
    }

    /**
     * 1 for metric, 2 for SAE.
     */
    public abstract int getUnitSystem();

    public final boolean isHazmat() {
        return hazmat != 0;
    }

    /**
     * The flag bit of hazmat class 1 to 9 (the bits of Restriction.CDMS39_CLASS1 to
     * CDMS39_CLASS9); 0 for any other number.
     */
    public static int hazmatFlag(final int hazmatClass) {
        return hazmatClass >= 1 && hazmatClass <= 9 ? 1 << (hazmatClass - 1) : 0;
    }

    /**
     * The built-in vehicles: 0 a car, 17 the US 53 ft semi-trailer truck (SAE), 18 to 21 the
     * metric semi-trailer trucks of the US and Canada, Great Britain, other countries and
     * Australia. Any other number throws IllegalArgumentException.
     */
    public static Vehicle preset(final int type) {
        switch (type) {
            case 0:
                return new SAEVehicle(72, 72, 192, 5000, 0, 0, 2, 0, 0, false);
            case 17:
                return new SAEVehicle(162, 102, 636, 80000, 0, 0, 5, 1, 0, true);
            case 18:
                return new MetricVehicle(411, 259, 1615, 36287, 0, 0, 5, 1, 0, true);
            case 19:
                return new MetricVehicle(495, 255, 1365, 44000, 0, 0, 6, 1, 0, true);
            case 20:
                return new MetricVehicle(400, 255, 1360, 40000, 0, 0, 5, 1, 0, true);
            case 21:
                return new MetricVehicle(430, 250, 1480, 42500, 0, 0, 6, 1, 0, true);
            default:
                throw new IllegalArgumentException("unknown vehicle preset " + type);
        }
    }

    /**
     * The builder of the unit system the JSON names; toJson's form. Other unit systems throw
     * IllegalArgumentException.
     */
    public static Builder fromJson(@NonNull final JSONObject json) throws JSONException {
        final int unitSystem = json.optInt("unitSystem", 0);
        if (unitSystem == 1) {
            return new MetricVehicle.Builder(json);
        } else if (unitSystem == 2) {
            return new SAEVehicle.Builder(json);
        }
        throw new IllegalArgumentException("wrong unit system");
    }

    public final JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("unitSystem", getUnitSystem());
        json.put("height", height);
        json.put("width", width);
        json.put("length", length);
        json.put("weight", weight);
        json.put("weight2", weight2);
        json.put("weight3", weight3);
        json.put("axles", axles);
        json.put("trailers", trailers);
        json.put("hazmat", hazmat);
        json.put("fifthWheel", fifthWheel);
        return json;
    }

    /**
     * Equal vehicles have the same unit system and the same values.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Vehicle that = (Vehicle) o;
        return height == that.height && width == that.width && length == that.length && weight == that.weight
                && weight2 == that.weight2 && weight3 == that.weight3 && axles == that.axles
                && trailers == that.trailers && hazmat == that.hazmat && fifthWheel == that.fifthWheel;
    }

    @Override
    public final int hashCode() {
        int result = getUnitSystem();
        result = 31 * result + height;
        result = 31 * result + width;
        result = 31 * result + length;
        result = 31 * result + weight;
        result = 31 * result + weight2;
        result = 31 * result + weight3;
        result = 31 * result + axles;
        result = 31 * result + trailers;
        result = 31 * result + hazmat;
        result = 31 * result + (fifthWheel ? 1 : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{height=" + height + ", width=" + width + ", length=" + length
                + ", weight=" + weight + ", weight2=" + weight2 + ", weight3=" + weight3 + ", axles=" + axles
                + ", trailers=" + trailers + ", hazmat=" + hazmat + ", fifthWheel=" + fifthWheel + '}';
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeIntArray(new int[]{height, width, length, weight, weight2, weight3, axles, trailers, hazmat});
        dest.writeInt(fifthWheel ? 1 : 0);
    }

    /**
     * Mutable staging area; null means unset. The subclass's build() fills the common defaults,
     * so only the sizes and the weight must be set.
     */
    public abstract static class Builder {
        public Integer height;
        public Integer width;
        public Integer length;
        public Integer weight;
        public Integer weight2;
        public Integer weight3;
        public Integer axles;
        public Integer trailers;
        public Integer hazmat;
        public Boolean fifthWheel;

        public Builder() {
        }

        public Builder(final int trailers) {
            this.trailers = trailers;
        }

        public Builder(@NonNull final Vehicle other) {
            height = other.height;
            width = other.width;
            length = other.length;
            weight = other.weight;
            weight2 = other.weight2;
            weight3 = other.weight3;
            axles = other.axles;
            trailers = other.trailers;
            hazmat = other.hazmat;
            fifthWheel = other.fifthWheel;
        }

        /**
         * Reads the keys toJson writes; a missing key leaves its field unset, a value of the wrong
         * type throws JSONException. The unit system is checked by the subclass.
         */
        public Builder(@NonNull final JSONObject json) throws JSONException {
            height = json.has("height") ? json.getInt("height") : null;
            width = json.has("width") ? json.getInt("width") : null;
            length = json.has("length") ? json.getInt("length") : null;
            weight = json.has("weight") ? json.getInt("weight") : null;
            weight2 = json.has("weight2") ? json.getInt("weight2") : null;
            weight3 = json.has("weight3") ? json.getInt("weight3") : null;
            axles = json.has("axles") ? json.getInt("axles") : null;
            trailers = json.has("trailers") ? json.getInt("trailers") : null;
            hazmat = json.has("hazmat") ? json.getInt("hazmat") : null;
            fifthWheel = json.has("fifthWheel") ? json.getBoolean("fifthWheel") : null;
        }

        /**
         * Height, width, length and weight must be set (IllegalArgumentException otherwise). Unset
         * axles become 2, trailers and hazmat 0, fifth wheel false; the trailer weights are left
         * to build().
         */
        public final void addCommonDefaultValues() {
            if (height == null)
                throw new IllegalArgumentException("height not set");
            if (width == null)
                throw new IllegalArgumentException("width not set");
            if (length == null)
                throw new IllegalArgumentException("length not set");
            if (weight == null)
                throw new IllegalArgumentException("weight not set");
            if (axles == null)
                axles = 2;
            if (trailers == null)
                trailers = 0;
            if (hazmat == null)
                hazmat = 0;
            if (fifthWheel == null)
                fifthWheel = false;
        }

        @NonNull
        public abstract Vehicle build();
    }
}
