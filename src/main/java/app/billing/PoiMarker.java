/*
 * Immutable data for one map marker, with one constructor per marker family. Numeric-id
 * constructors also store the id as key, while string-key ones leave numericId null. weight,
 * restriction and amenities are set only by the constructor that takes them and are null
 * otherwise. maxHeight is -1 when not given.
 */
package app.billing;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Restriction;

public final class PoiMarker {
    public final String key;
    public final LatLng position;
    /**
     * Null for markers built from a string key; the weight and restriction constructors set both
     * key and id.
     */
    public final Long numericId;
    public final int kind;
    /**
     * Holds the sourceId argument; -1 for weight and restriction markers.
     */
    public final int sortOrder;
    public final Double weight;
    public final double maxHeight;
    public final Restriction restriction;
    public final PoiAmenities amenities;

    /**
     * E.g. id 42 gives key "42" and numericId 42.
     */
    public PoiMarker(double latitude, double longitude, long id, int sourceId, int kind, double maxHeight) {
        position = new LatLng(latitude, longitude);
        key = Long.toString(id);
        numericId = id;
        sortOrder = sourceId;
        this.kind = kind;
        weight = null;
        this.maxHeight = maxHeight;
        restriction = null;
        amenities = null;
    }

    /**
     * Same as above, plus amenities.
     */
    public PoiMarker(double latitude, double longitude, PoiAmenities amenities, long id, int sourceId, int kind,
                     double maxHeight) {
        position = new LatLng(latitude, longitude);
        key = Long.toString(id);
        numericId = id;
        sortOrder = sourceId;
        this.kind = kind;
        weight = null;
        this.maxHeight = maxHeight;
        restriction = null;
        this.amenities = amenities;
    }

    /**
     * Fixed kind 20000001, with no sourceId and no height.
     */
    public PoiMarker(double latitude, double longitude, double weight, long id, String key) {
        position = new LatLng(latitude, longitude);
        this.key = key;
        numericId = id;
        sortOrder = -1;
        kind = 20000001;
        this.weight = weight;
        maxHeight = -1;
        restriction = null;
        amenities = null;
    }

    /**
     * Fixed kind 20000002; the caller supplies key and id separately, so they need not match.
     */
    public PoiMarker(double latitude, double longitude, Restriction restriction, long id, String key) {
        position = new LatLng(latitude, longitude);
        this.key = key;
        numericId = id;
        sortOrder = -1;
        kind = 20000002;
        weight = null;
        maxHeight = -1;
        this.restriction = restriction;
        amenities = null;
    }

    /**
     * Like the one below, with a maxHeight: a load board marker whose id is no number.
     */
    public PoiMarker(double latitude, double longitude, String key, int sourceId, int kind, double maxHeight) {
        position = new LatLng(latitude, longitude);
        this.key = key;
        numericId = null;
        sortOrder = sourceId;
        this.kind = kind;
        weight = null;
        this.maxHeight = maxHeight;
        restriction = null;
        amenities = null;
    }

    /**
     * maxHeight becomes -1.
     */
    public PoiMarker(double latitude, double longitude, String key, int sourceId, int kind) {
        position = new LatLng(latitude, longitude);
        this.key = key;
        numericId = null;
        sortOrder = sourceId;
        this.kind = kind;
        weight = null;
        maxHeight = -1;
        restriction = null;
        amenities = null;
    }
}
