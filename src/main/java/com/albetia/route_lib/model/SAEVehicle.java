package com.albetia.route_lib.model;

import app.billing.ParcelCreator;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class SAEVehicle extends Vehicle {

    /**
     * Unit system 2. Builder(JSONObject) rejects JSON with any other value.
     */
    @Override
    public final int getUnitSystem() {
        return 2;
    }

    public SAEVehicle(final int height, final int width, final int length, final int weight, final int weight2, final int weight3, final int axles, final int trailers, final int hazmat, final boolean fifthWheel) {
        super(height, width, length, weight, weight2, weight3, axles, trailers, hazmat, fifthWheel);
    }

    public static final class Builder extends Vehicle.Builder {

        public Builder() {
            super();
        }

        public Builder(final int trailers) {
            super(trailers);
        }

        public Builder(final Vehicle vehicle) {
            super(vehicle);
        }

        public Builder(final JSONObject jSONObj) throws JSONException {
            super(jSONObj);
            try {
                // A missing, non-numeric or different unitSystem raises IllegalArgumentException,
                // not JSONException.
                if (!(jSONObj.has("unitSystem") && Integer.parseInt(jSONObj.getString("unitSystem")) == 2))
                    throw new IllegalArgumentException("wrong unit system");
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("wrong unit system");
            }
            // A negative trailer count is clamped to 0, and 0 fills no defaults. Defaults only
            // replace nulls, so values read from the JSON win. One trailer sets weight 80000; two
            // set weight2 34000; any other positive count sets weight2 and weight3 to 34000.
            if (trailers != null) {
                if (trailers < 0)
                    trailers = 0;
                if (trailers != 0) {
                    // fill in defaults that depend on the number of trailers
                    switch (trailers) {
                        case 1:
                            if (weight == null)
                                weight = 80000;
                            break;
                        case 2:
                            if (weight2 == null)
                                weight2 = 34000;
                            break;
                        default:
                            if (weight2 == null) {
                                weight2 = 34000;
                            }
                            if (weight3 == null) {
                                weight3 = 34000;
                            }
                    }
                }
            }
        }

        @Override
        public final SAEVehicle build() {
            addCommonDefaultValues();
            // addCommonDefaultValues() runs first. Only weight2 and weight3 get a null-to-0
            // fallback here.
            return new SAEVehicle(height, width, length, weight, (weight2 == null ? 0 : weight2), (weight3 == null ? 0 : weight3), axles, trailers, hazmat, fifthWheel);
        }
    }

    public static final Parcelable.Creator<SAEVehicle> CREATOR = new ParcelCreator(21);

    /**
     * The whole parcel layout is read by Vehicle.
     */
    public SAEVehicle(final Parcel in) {
        super(in);
    }

}
