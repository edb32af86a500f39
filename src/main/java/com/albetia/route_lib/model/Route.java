/*
 * Immutable description of a route request: start and end places, a numeric route type, a set of
 * preference flags, a speed cap, and ordered lists of via and avoid places. Instances are made
 * through the nested Builder. It can start empty, from an existing Route, or from the JSON that
 * toJson writes, and its build() checks the three required values before calling the constructor.
 * The same data also travels through Android parcels in a fixed order that writeToParcel and the
 * Parcel constructor must keep in step. Both constructors force avoidTolls to false unless
 * minimizeTolls is true, so every instance keeps that rule.
 */
package com.albetia.route_lib.model;

import app.billing.ParcelCreator;

import app.core.ParcelUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Route implements Parcelable {

    /**
     * Route type codes. The values are not contiguous, and Builder.setType accepts exactly the
     * fifteen codes declared here and rejects any other int.
     */
    public static final int TYPE_CAR_QUICKEST = 1;
    public static final int TYPE_CAR_SHORTEST = 2;

    public static final int TYPE_TRUCK_FREEWAY = 7;
    public static final int TYPE_TRUCK_QUICKEST = 8;
    public static final int TYPE_TRUCK_FERRY = 9;
    public static final int TYPE_TRUCK_SHORTEST = 10;

    public static final int TYPE_RV_FERRY = 22;
    public static final int TYPE_RV_SHORTEST = 14;
    public static final int TYPE_RV_QUICKEST = 13;

    public static final int TYPE_BUS_SHORTEST = 17;
    public static final int TYPE_BUS_QUICKEST = 16;
    public static final int TYPE_BUS_FREEWAY = 18;
    public static final int TYPE_BUS_FERRY = 23;

    public static final int TYPE_CAR_FERRY = 21;

    public static final int TYPE_TRUCK_AVOID_FREEWAY = 24;

    public final GeoPlace startPosition;
    public final GeoPlace endPosition;
    public final int type;
    public final boolean minimizeTolls;
    public final boolean avoidTolls;
    public final boolean avoidTunnels;
    public final boolean avoidWeighStations;
    public final boolean avoidBorderCrossings;
    public final boolean simplifiedInstructions;
    public final boolean dropAvoidPoints;
    public final boolean preserveStart;
    public final boolean showAlternate;
    /**
     * Each Route has its own list instances. The constructor copies the given elements in rather
     * than keeping the caller's list. avoidPlaces is raw-typed, but toJson and writeToParcel cast
     * its elements to GeoPlace.
     */
    public final ArrayList<GeoPlace> viaPlaces = new ArrayList();
    public final ArrayList avoidPlaces = new ArrayList();
    public final int maxSpeed;

    /**
     * Stores the values as given, except avoidTolls, which is kept only when minimizeTolls is
     * true: minimizeTolls false with avoidTolls true stores avoidTolls false. Null or empty via
     * and avoid lists leave the fields as empty lists. Start, end and type are not checked here;
     * Builder.build() does that before calling in.
     */
    public Route(GeoPlace startPosition, GeoPlace endPosition, int type, boolean minimizeTolls, boolean avoidTolls, boolean avoidTunnels, boolean avoidWeighStations, boolean avoidBorderCrossings, boolean simplifiedInstructions, boolean dropAvoidPoints, boolean preserveStart, boolean showAlternate, List viaPlaces, List avoidPlaces, int maxSpeed) {
        super();
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.type = type;
        this.minimizeTolls = minimizeTolls;
        this.avoidTolls = minimizeTolls ? avoidTolls : false;
        this.avoidTunnels = avoidTunnels;
        this.avoidWeighStations = avoidWeighStations;
        this.avoidBorderCrossings = avoidBorderCrossings;
        this.simplifiedInstructions = simplifiedInstructions;
        this.dropAvoidPoints = dropAvoidPoints;
        this.preserveStart = preserveStart;
        this.showAlternate = showAlternate;
        this.maxSpeed = maxSpeed;
        if (viaPlaces != null && !viaPlaces.isEmpty())
            this.viaPlaces.addAll(viaPlaces);
        if (avoidPlaces != null && !avoidPlaces.isEmpty())
            this.avoidPlaces.addAll(avoidPlaces);
    }

    public final boolean hasVia() {
        return !viaPlaces.isEmpty();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Writes every scalar field under its key, with booleans under is-prefixed names, and nests
     * start, end and each list element through GeoPlace.toJson. The via and avoid arrays are left
     * out when empty. Builder(JSONObject) reads a missing key as an empty list, so the round trip
     * still gives the same lists.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject jSONObj = new JSONObject();
        jSONObj.put("startPosition", startPosition.toJson());
        jSONObj.put("endPosition", endPosition.toJson());
        jSONObj.put("type", type);
        jSONObj.put("isMinimizeTolls", minimizeTolls);
        jSONObj.put("isAvoidTolls", avoidTolls);
        jSONObj.put("isAvoidTunnels", avoidTunnels);
        jSONObj.put("isAvoidWeighStations", avoidWeighStations);
        jSONObj.put("isAvoidBorderCrossings", avoidBorderCrossings);
        jSONObj.put("isSimplifiedInstructions", simplifiedInstructions);
        jSONObj.put("isDropAvoidPoints", dropAvoidPoints);
        jSONObj.put("isPreserveStart", preserveStart);
        jSONObj.put("isShowAlternate", showAlternate);
        jSONObj.put("maxSpeed", maxSpeed);
        if (!viaPlaces.isEmpty()) {
            JSONArray jSONArr = new JSONArray();
            Iterator it = viaPlaces.iterator();
            while (it.hasNext()) {
                jSONArr.put(((GeoPlace) it.next()).toJson());
            }
            jSONObj.put("via", jSONArr);
        }
        if (!avoidPlaces.isEmpty()) {
            JSONArray jSONArr = new JSONArray();
            Iterator it = avoidPlaces.iterator();
            while (it.hasNext()) {
                jSONArr.put(((GeoPlace) it.next()).toJson());
            }
            jSONObj.put("avoid", jSONArr);
        }
        return jSONObj;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Route route = (Route) obj;
        // The int and boolean fields are compared first, so a mismatch returns before the place
        // and list comparisons. List equality depends on order, so the same via places in a
        // different order make two routes unequal.
        if (type != route.type || minimizeTolls != route.minimizeTolls || avoidTolls != route.avoidTolls || avoidTunnels != route.avoidTunnels || avoidWeighStations != route.avoidWeighStations || avoidBorderCrossings != route.avoidBorderCrossings || simplifiedInstructions != route.simplifiedInstructions || dropAvoidPoints != route.dropAvoidPoints || preserveStart != route.preserveStart || showAlternate != route.showAlternate) {
            return false;
        }
        return (maxSpeed == route.maxSpeed && startPosition.equals(route.startPosition) && endPosition.equals(route.endPosition) && viaPlaces.equals(route.viaPlaces) && avoidPlaces.equals(route.avoidPlaces));
    }

    @Override
    public final int hashCode() {
        // Folds the same fields that equals compares, in a fixed order, by multiplying by 31 and
        // adding, with each boolean counted as 1 or 0; int overflow simply wraps. A field added to
        // equals must also be added here to keep equal routes hashing alike.
        return (((((((((((((((((((((((((((startPosition.hashCode() * 31) + endPosition.hashCode()) * 31) + type) * 31) + (minimizeTolls ? 1 : 0)) * 31) + (avoidTolls ? 1 : 0)) * 31) + (avoidTunnels ? 1 : 0)) * 31) + (avoidWeighStations ? 1 : 0)) * 31) + (avoidBorderCrossings ? 1 : 0)) * 31) + (simplifiedInstructions ? 1 : 0)) * 31) + (dropAvoidPoints ? 1 : 0)) * 31) + (preserveStart ? 1 : 0)) * 31) + (showAlternate ? 1 : 0)) * 31) + maxSpeed) * 31) + viaPlaces.hashCode()) * 31) + avoidPlaces.hashCode();
    }

    @Override
    public final String toString() {
        return "Route{startPosition=" + startPosition + ", endPosition=" + endPosition + ", type=" + type + ", isMinimizeTolls=" + minimizeTolls + ", isAvoidTolls=" + avoidTolls + ", isAvoidTunnels=" + avoidTunnels + ", isAvoidWeighStations=" + avoidWeighStations + ", isAvoidBorderCrossings=" + avoidBorderCrossings + ", isSimplifiedInstructions=" + simplifiedInstructions + ", isDropAvoidPoints=" + dropAvoidPoints + ", isPreserveStart=" + preserveStart + ", isShowAlternate=" + showAlternate + ", maxSpeed=" + maxSpeed + ", mVia=" + viaPlaces + ", mAvoid=" + avoidPlaces + '}';
    }

    /**
     * Mutable setup for a Route. All fields are public and can be set directly, while setType,
     * setAvoidTolls and setMinimizeTolls add checks. Every constructor first sets the same
     * defaults: all flags false, maxSpeed 0 and empty lists. Start, end and type stay null until a
     * source or a setter fills them.
     */
    public static class Builder {
        public boolean avoidBorderCrossings;
        public boolean avoidTolls;
        public boolean avoidTunnels;
        public boolean avoidWeighStations;
        public GeoPlace endPosition;
        public boolean minimizeTolls;
        public boolean dropAvoidPoints;
        public boolean preserveStart;
        public boolean showAlternate;
        public int maxSpeed;
        public boolean simplifiedInstructions;
        public GeoPlace startPosition;
        /**
         * Boxed so that null means unset; build() throws when it is still null.
         */
        public Integer type;
        public ArrayList viaPlaces;
        public final ArrayList avoidPlaces;

        /**
         * Copies every field of route. The lists are copied element by element into this builder's
         * new lists, so adding via or avoid places here does not change route.
         */
        public Builder(Route route) {
            viaPlaces = new ArrayList();
            avoidPlaces = new ArrayList();
            minimizeTolls = false;
            avoidTolls = false;
            avoidTunnels = false;
            avoidWeighStations = false;
            avoidBorderCrossings = false;
            simplifiedInstructions = false;
            dropAvoidPoints = false;
            preserveStart = false;
            showAlternate = false;
            maxSpeed = 0;
            startPosition = route.startPosition;
            endPosition = route.endPosition;
            type = route.type;
            minimizeTolls = route.minimizeTolls;
            avoidTolls = route.avoidTolls;
            avoidTunnels = route.avoidTunnels;
            avoidWeighStations = route.avoidWeighStations;
            avoidBorderCrossings = route.avoidBorderCrossings;
            simplifiedInstructions = route.simplifiedInstructions;
            dropAvoidPoints = route.dropAvoidPoints;
            preserveStart = route.preserveStart;
            showAlternate = route.showAlternate;
            maxSpeed = route.maxSpeed;
            viaPlaces.addAll(route.viaPlaces);
            avoidPlaces.addAll(route.avoidPlaces);
        }

        /**
         * Every key is optional. A missing boolean reads as false and a missing maxSpeed as 0,
         * while a missing start, end or type stays null for build() to reject.
         */
        public Builder(JSONObject jSONObj) throws JSONException {
            viaPlaces = new ArrayList();
            avoidPlaces = new ArrayList();
            minimizeTolls = false;
            avoidTolls = false;
            avoidTunnels = false;
            avoidWeighStations = false;
            avoidBorderCrossings = false;
            simplifiedInstructions = false;
            dropAvoidPoints = false;
            preserveStart = false;
            showAlternate = false;
            maxSpeed = 0;

            startPosition = jSONObj.has("startPosition") ? new GeoPlace.Builder(jSONObj.getJSONObject("startPosition")).build() : null;
            endPosition = jSONObj.has("endPosition") ? new GeoPlace.Builder(jSONObj.getJSONObject("endPosition")).build() : null;
            // type and maxSpeed are read as strings and parsed. A non-numeric type is caught and
            // leaves type null, so the failure shows up later as "type not set" from build(). A
            // non-numeric maxSpeed is not caught and throws NumberFormatException out of this
            // constructor.
            try {
                type = jSONObj.has("type") ? Integer.valueOf(Integer.parseInt(jSONObj.getString("type"))) : null;
            } catch (NumberFormatException nfe) {
                ;
            }
            minimizeTolls = jSONObj.has("isMinimizeTolls") && jSONObj.getBoolean("isMinimizeTolls");
            // isAvoidTolls counts only when isMinimizeTolls is true: isMinimizeTolls false with
            // isAvoidTolls true gives avoidTolls false.
            avoidTolls = minimizeTolls ? (jSONObj.has("isAvoidTolls") && jSONObj.getBoolean("isAvoidTolls")) : false;
            avoidTunnels = jSONObj.has("isAvoidTunnels") && jSONObj.getBoolean("isAvoidTunnels");
            avoidWeighStations = jSONObj.has("isAvoidWeighStations") && jSONObj.getBoolean("isAvoidWeighStations");
            avoidBorderCrossings = jSONObj.has("isAvoidBorderCrossings") && jSONObj.getBoolean("isAvoidBorderCrossings");
            simplifiedInstructions = jSONObj.has("isSimplifiedInstructions") && jSONObj.getBoolean("isSimplifiedInstructions");
            dropAvoidPoints = jSONObj.has("isDropAvoidPoints") && jSONObj.getBoolean("isDropAvoidPoints");
            preserveStart = jSONObj.has("isPreserveStart") && jSONObj.getBoolean("isPreserveStart");
            showAlternate = jSONObj.has("isShowAlternate") && jSONObj.getBoolean("isShowAlternate");
            maxSpeed = jSONObj.has("maxSpeed") ? Integer.parseInt(jSONObj.getString("maxSpeed")) : 0;
            // Elements become GeoPlace through GeoPlace.Builder in array order, so list order
            // matches what toJson wrote.
            if (jSONObj.has("via")) {
                JSONArray jSONArr = jSONObj.getJSONArray("via");
                for (int i = 0; i < jSONArr.length(); ++i) {
                    viaPlaces.add(new GeoPlace.Builder(jSONArr.getJSONObject(i)).build());
                }
            }
            if (jSONObj.has("avoid")) {
                JSONArray jSONArr = jSONObj.getJSONArray("avoid");
                for (int i = 0; i < jSONArr.length(); ++i) {
                    avoidPlaces.add(new GeoPlace.Builder(jSONArr.getJSONObject(i)).build());
                }
            }
        }

        public Builder() {
            viaPlaces = new ArrayList();
            avoidPlaces = new ArrayList();
            minimizeTolls = false;
            avoidTolls = false;
            avoidTunnels = false;
            avoidWeighStations = false;
            avoidBorderCrossings = false;
            simplifiedInstructions = false;
            dropAvoidPoints = false;
            preserveStart = false;
            showAlternate = false;
            maxSpeed = 0;
        }

        /**
         * Appends in call order; duplicates are not filtered here.
         */
        public final void addViaPlace(final GeoPlace hllPosition) {
            viaPlaces.add(hllPosition);
        }

        public final void addAvoidPlace(final GeoPlace hllPosition) {
            avoidPlaces.add(hllPosition);
        }

        /**
         * Turning avoidTolls on also turns minimizeTolls on, so the pair reaches build() in a
         * state the Route constructor keeps. Turning it off leaves minimizeTolls as it was.
         */
        public final void setAvoidTolls(final boolean avoidTolls) {
            this.avoidTolls = avoidTolls;
            if (avoidTolls) {
                minimizeTolls = true;
            }
        }

        /**
         * Turning minimizeTolls off also clears avoidTolls. For example, setAvoidTolls(true)
         * followed by setMinimizeTolls(false) leaves both false.
         */
        public final void setMinimizeTolls(final boolean minimizeTolls) {
            this.minimizeTolls = minimizeTolls;
            if (!minimizeTolls) {
                avoidTolls = false;
            }
        }

        /**
         * Any int that is not a declared type code throws IllegalArgumentException and leaves the
         * previous type in place; 3 or 11, for example, falls to default and throws.
         */
        public final void setType(final int type) {
            switch (type) {
                case TYPE_TRUCK_FREEWAY:
                case TYPE_TRUCK_FERRY:
                case TYPE_TRUCK_QUICKEST:
                case TYPE_TRUCK_SHORTEST:
                case TYPE_CAR_QUICKEST:
                case TYPE_CAR_SHORTEST:
                case TYPE_RV_QUICKEST:
                case TYPE_RV_SHORTEST:
                case TYPE_RV_FERRY:
                case TYPE_BUS_QUICKEST:
                case TYPE_BUS_SHORTEST:
                case TYPE_BUS_FERRY:
                case TYPE_BUS_FREEWAY:
                case TYPE_CAR_FERRY:
                case TYPE_TRUCK_AVOID_FREEWAY:
                    this.type = type;
                    return;
                default:
                    throw new IllegalArgumentException("invalid route type");
            }
        }

        /**
         * Checks start, then end, then type, so the message names the first one missing. Each call
         * makes a new Route that copies the current lists, so the builder can keep being used
         * after build().
         */
        public final Route build() {
            if (startPosition == null)
                throw new IllegalArgumentException("startPosition not set");
            if (endPosition == null)
                throw new IllegalArgumentException("endPosition not set");
            if (type == null)
                throw new IllegalArgumentException("type not set");
            return new Route(startPosition, endPosition, type, minimizeTolls, avoidTolls, avoidTunnels, avoidWeighStations, avoidBorderCrossings, simplifiedInstructions, dropAvoidPoints, preserveStart, showAlternate, viaPlaces, avoidPlaces, maxSpeed);
        }
    }

    /**
     * Reads back exactly what writeToParcel wrote, in this order: start, end, an array of 11 ints,
     * a count with that many via places, then a count with that many avoid places. A null start or
     * end is replaced by a place built from GeoPlace.Builder(0) with a new LatLon, so those fields
     * are never null after unparceling.
     */
    public Route(Parcel in) {
        GeoPlace hllPlace = (GeoPlace) ParcelUtils.readParcelable(in, GeoPlace.class.getClassLoader(), GeoPlace.class);
        if (hllPlace == null) {
            GeoPlace.Builder builder = new GeoPlace.Builder(0);
            builder.latLon = new LatLon();
            startPosition = builder.build();
        } else {
            startPosition = hllPlace;
        }
        hllPlace = (GeoPlace) ParcelUtils.readParcelable(in, GeoPlace.class.getClassLoader(), GeoPlace.class);
        if (hllPlace == null) {
            GeoPlace.Builder builder = new GeoPlace.Builder(0);
            builder.latLon = new LatLon();
            endPosition = builder.build();
        } else {
            endPosition = hllPlace;
        }
        // Slot 0 holds type, slots 1 to 9 hold the nine flags in declaration order from
        // minimizeTolls to showAlternate, and slot 10 holds maxSpeed. Only the value 1 reads as
        // true. The array size must match the eleven entries the writer puts in.
        int[] ints = new int[11];
        in.readIntArray(ints);
        type = ints[0];
        minimizeTolls = (ints[1] == 1);
        // avoidTolls is read only when minimizeTolls is true, so ints[1] of 0 with ints[2] of 1
        // gives avoidTolls false.
        avoidTolls = (!minimizeTolls ? minimizeTolls : (ints[2] == 1));
        avoidTunnels = (ints[3] == 1);
        avoidWeighStations = (ints[4] == 1);
        avoidBorderCrossings = (ints[5] == 1);
        simplifiedInstructions = (ints[6] == 1);
        dropAvoidPoints = (ints[7] == 1);
        preserveStart = (ints[8] == 1);
        showAlternate = (ints[9] == 1);
        maxSpeed = ints[10];
        // Each count comes before its elements. Reading exactly cnt places keeps the parcel
        // position aligned for the avoid count that follows.
        int cnt = in.readInt();
        for (int i = 0; i < cnt; ++i) {
            viaPlaces.add((GeoPlace) ParcelUtils.readParcelable(in, GeoPlace.class.getClassLoader(), GeoPlace.class));
        }
        cnt = in.readInt();
        for (int i = 0; i < cnt; ++i) {
            avoidPlaces.add((GeoPlace) ParcelUtils.readParcelable(in, GeoPlace.class.getClassLoader(), GeoPlace.class));
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(startPosition, flags);
        dest.writeParcelable(endPosition, flags);
        // avoidTolls is written as minimizeTolls && avoidTolls, which matches the rule applied on
        // read.
        dest.writeIntArray(new int[]{type, (minimizeTolls ? 1 : 0), (minimizeTolls && avoidTolls ? 1 : 0), (avoidTunnels ? 1 : 0), (avoidWeighStations ? 1 : 0), (avoidBorderCrossings ? 1 : 0), (simplifiedInstructions ? 1 : 0), (dropAvoidPoints ? 1 : 0), (preserveStart ? 1 : 0), (showAlternate ? 1 : 0), maxSpeed});
        dest.writeInt(viaPlaces.size());
        for (GeoPlace place : (ArrayList<GeoPlace>) viaPlaces) {
            dest.writeParcelable(place, flags);
        }
        dest.writeInt(avoidPlaces.size());
        for (GeoPlace place : (ArrayList<GeoPlace>) avoidPlaces) {
            dest.writeParcelable(place, flags);
        }
    }

    public static final Parcelable.Creator<Route> CREATOR = new ParcelCreator(19);

}
