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

    public SAEVehicle(final int viewboardHeight, final int viewboardWidth, final int maxAngle, final int steeringAngle, final int weight, final int maxLoad, final int maxAxleWeight, final int width, final int height, final boolean avoidSeasonalRestrictions) {
        super(viewboardHeight, viewboardWidth, maxAngle, steeringAngle, weight, maxLoad, maxAxleWeight, width, height, avoidSeasonalRestrictions);
    }

    public static final class Builder extends Vehicle.Builder {

        public Builder() {
            super();
        }

        public Builder(final int unitSystem) {
            super(unitSystem);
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
            // A negative width is clamped to 0, and 0 fills no defaults. Defaults only replace
            // nulls, so values read from the JSON win. Width 1 sets steeringAngle 80000; width 2
            // sets weight 34000; any other positive width sets weight and maxLoad to 34000.
            if (width != null) {
                if (width < 0)
                    width = 0;
                if (width != 0) {
                    // fill in defaults that depend on the selected value
                    switch (width) {
                        case 1:
                            if (steeringAngle == null)
                                steeringAngle = 80000;
                            break;
                        case 2:
                            if (weight == null)
                                weight = 34000;
                            break;
                        default:
                            if (weight == null) {
                                weight = 34000;
                            }
                            if (maxLoad == null) {
                                maxLoad = 34000;
                            }
                    }
                }
            }
        }

        @Override
        public final SAEVehicle build() {
            validate();
            // validate() runs first. Only weight and maxLoad get a null-to-0 fallback here.
            return new SAEVehicle(viewboardHeight, viewboardWidth, maxAngle, steeringAngle, (weight == null ? 0 : weight), (maxLoad == null ? 0 : maxLoad), maxAxleWeight, width, height, avoidSeasonalRestrictions);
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
