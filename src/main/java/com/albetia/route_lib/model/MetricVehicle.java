/*
 * Defines the metric variant of Vehicle: getUnitSystem reports 1, and its Builder rejects JSON
 * whose "unitSystem" is not 1. After loading JSON through the base builder, it fills missing
 * weights according to the trailer count. build then applies the common defaults and passes 0 for
 * any trailer weight still unset.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricVehicle extends Vehicle {
    public static final Parcelable.Creator<MetricVehicle> CREATOR = new Parcelable.Creator<MetricVehicle>() {
        @Override
        public MetricVehicle createFromParcel(final Parcel source) {
            return new MetricVehicle(source);
        }

        @Override
        public MetricVehicle[] newArray(final int size) {
            return new MetricVehicle[size];
        }
    };

    public MetricVehicle(final int height, final int width, final int length, final int weight, final int weight2, final int weight3, final int axles, final int trailers, final int hazmat, final boolean fifthWheel)
    {
        super(height, width, length, weight, weight2, weight3, axles, trailers, hazmat, fifthWheel);
    }

    public MetricVehicle(final Parcel in) {
       super(in);
    }

    @Override
    public final int getUnitSystem() {
        // The JSON builder accepts only input whose "unitSystem" parses to this same value.
        return 1;
    }

    public static final class Builder extends Vehicle.Builder {
        public Builder()
        {}

        public Builder(final int trailers) {
            super(trailers);
        }

        public Builder(@NonNull final Vehicle other) {
            super(other);
        }

        public Builder(@NonNull final JSONObject json) throws JSONException {
            // The base builder reads the JSON first, so the unit-system check runs on an already
            // populated builder, and a mismatch throws after parsing.
            super(json);
            try {
                // A missing key, a number other than 1, or text that does not parse as an integer
                // all end in the same IllegalArgumentException.
                if (!(json.has("unitSystem") && Integer.parseInt(json.getString("unitSystem")) == 1))
                    throw new IllegalArgumentException("wrong unit system");
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException("wrong unit system");
            }
            if (trailers != null) {
                // A negative trailer count is treated as 0. Counts above 2 take the default
                // branch. Only weights still null after reading JSON are filled, so values from
                // JSON are kept.
                if (trailers < 0)
                    trailers = 0;
                // fill in missing weights depending on the number of trailers
                switch (trailers) {
                    case 0:
                        break;
                    // Example: one trailer with no weight in the JSON gets weight 39500, while
                    // weight2 and weight3 stay null and build turns them into 0.
                    case 1:
                        if (weight == null) {
                            weight = 39500;
                        }
                        break;
                    // Two trailers default only weight2; weight3 stays null unless the JSON gave
                    // it.
                    case 2:
                        if (weight2 == null) {
                            weight2 = 15400;
                        }
                        break;
                    // Three or more trailers default both trailer weights but leave weight
                    // untouched.
                    default:
                        if (weight2 == null) {
                            weight2 = 15400;
                        }
                        if (weight3 == null) {
                            weight3 = 15400;
                        }
                        break;
                }
            }
        }

        @NonNull
        @Override
        public final MetricVehicle build() {
            // Trailer weights still null after addCommonDefaultValues are passed as 0.
            addCommonDefaultValues();
            // Arguments follow the constructor's order: three dimensions, three weights, axles,
            // trailers, hazmat, then fifthWheel.
            return new MetricVehicle(
                    height,
                    width,
                    length,
                    weight,
                    (weight2 == null) ? 0 : weight2,
                    (weight3 == null) ? 0 : weight3,
                    axles,
                    trailers,
                    hazmat,
                    fifthWheel
            );
        }
    }
}
