/*
 * Holds one place and converts it among the forms the app moves it in: a Parcel for intents,
 * ContentValues and Cursor rows for the place tables, JSON, and spreadsheet rows under a fixed
 * header. The Parcel, table and JSON writers each have a matching reader here, either the Parcel
 * constructor or a Builder constructor. Each pair must agree on the field order (Parcel) or on the
 * key and column names (JSON, tables). The text getters turn the optional name and address parts
 * into display strings, falling back from name to address to coordinates. Builder is the mutable
 * side: it is filled from a source, changed field by field and turned into an immutable place by
 * build().
 */
package com.albetia.route_lib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable place: a position with its name, address parts and ids. It travels in intents, is
 * stored in the place tables (the same "_dataN" columns as the POI table) and in JSON (favorites,
 * itineraries, routes). Every field but type, databaseId and latLon may be null; a place without a
 * position has an invalid latLon (LatLon.valid false), as the code that reads places checks.
 */
public final class GeoPlace implements Parcelable {
    /**
     * Column titles of toRow, in the same order. The favorites spreadsheet import reads its
     * columns by these positions.
     */
    private static final String[] HEADER = {"name", "address", "houseNumber", "street", "postalBox",
            "subLocality", "locality", "adminArea", "postalCode", "country", "phone", "placeId",
            "poiId", "attributions", "lat", "lon", "roadLat", "roadLon", "url"};

    /**
     * The platform uses this to rebuild places from a Parcel. It delegates to the Parcel
     * constructor.
     */
    public static final Creator<GeoPlace> CREATOR = new Creator<GeoPlace>() {
        @Override
        public GeoPlace createFromParcel(final Parcel source) {
            return new GeoPlace(source);
        }

        @Override
        public GeoPlace[] newArray(final int size) {
            return new GeoPlace[size];
        }
    };

    public final int type;
    /**
     * The "_id" of the row the place was read from, -1 when it was not read from a table.
     */
    private final long databaseId;
    public final String name;
    public final String address;
    public final String houseNumber;
    public final String street;
    public final String postalBox;
    public final String subLocality;
    public final String locality;
    public final String adminArea;
    public final String postalCode;
    public final String country;
    public final String phone;
    public final String placeId;
    public final String poiId;
    public final String sourceId;
    public final String attributions;
    public final LatLon latLon;
    /**
     * Point on the road (or the chosen entrance) that a route is planned to instead of latLon.
     */
    public final LatLon roadLatLon;
    public final Uri url;
    public final LatLonBounds bounds;
    /**
     * Marks stand-in places such as "!@YOUR_LOCATION@!".
     */
    public final String keyword;
    /**
     * JSON text with extra data (notes, layover times, favorite id, ...).
     */
    public final String extras;
    /**
     * JSON text with the review summary of a POI, null until the POI details are known.
     */
    public final String details;

    /**
     * A null latLon is replaced with new LatLon(), so latLon is never null after this constructor.
     * Callers can test latLon.valid without a null check. roadLatLon, url and bounds are not
     * defaulted and may stay null.
     */
    public GeoPlace(final int type, final long databaseId, final String name, final String address, final String houseNumber,
                    final String street, final String postalBox, final String subLocality, final String locality,
                    final String adminArea, final String postalCode, final String country, final String phone,
                    final String placeId, final String poiId, final String sourceId, final String attributions,
                    final LatLon latLon, final LatLon roadLatLon, final Uri url, final LatLonBounds bounds,
                    final String keyword, final String extras, final String details) {
        this.type = type;
        this.databaseId = databaseId;
        this.name = name;
        this.address = address;
        this.houseNumber = houseNumber;
        this.street = street;
        this.postalBox = postalBox;
        this.subLocality = subLocality;
        this.locality = locality;
        this.adminArea = adminArea;
        this.postalCode = postalCode;
        this.country = country;
        this.phone = phone;
        this.placeId = placeId;
        this.poiId = poiId;
        this.sourceId = sourceId;
        this.attributions = attributions;
        this.latLon = latLon != null ? latLon : new LatLon();
        this.roadLatLon = roadLatLon;
        this.url = url;
        this.bounds = bounds;
        this.keyword = keyword;
        this.extras = extras;
        this.details = details;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public GeoPlace(final Parcel in) {
        type = in.readInt();
        databaseId = in.readLong();
        name = in.readString();
        address = in.readString();
        houseNumber = in.readString();
        street = in.readString();
        postalBox = in.readString();
        subLocality = in.readString();
        locality = in.readString();
        adminArea = in.readString();
        postalCode = in.readString();
        country = in.readString();
        phone = in.readString();
        placeId = in.readString();
        poiId = in.readString();
        sourceId = in.readString();
        attributions = in.readString();
        latLon = in.readParcelable(LatLon.class.getClassLoader());
        roadLatLon = in.readParcelable(LatLon.class.getClassLoader());
        url = in.readParcelable(Uri.class.getClassLoader());
        bounds = in.readParcelable(LatLonBounds.class.getClassLoader());
        keyword = in.readString();
        extras = in.readString();
        details = in.readString();
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(type);
        dest.writeLong(databaseId);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(houseNumber);
        dest.writeString(street);
        dest.writeString(postalBox);
        dest.writeString(subLocality);
        dest.writeString(locality);
        dest.writeString(adminArea);
        dest.writeString(postalCode);
        dest.writeString(country);
        dest.writeString(phone);
        dest.writeString(placeId);
        dest.writeString(poiId);
        dest.writeString(sourceId);
        dest.writeString(attributions);
        dest.writeParcelable(latLon, flags);
        dest.writeParcelable(roadLatLon, flags);
        dest.writeParcelable(url, flags);
        dest.writeParcelable(bounds, flags);
        dest.writeString(keyword);
        dest.writeString(extras);
        dest.writeString(details);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Whitespace-only text counts as none: hasText("  ") is false, and so is hasText(null).
     */
    public static boolean hasText(final String text) {
        return text != null && !text.trim().isEmpty();
    }

    public final long getDatabaseId() {
        return databaseId;
    }

    public final String getName() {
        return name;
    }

    /**
     * The name; a place without one is named by its address when orAddress is true.
     */
    public final String getName(final boolean orAddress) {
        // Example: name "  " and address "1 Oak Rd" give "1 Oak Rd". When neither has text, the
        // blank or null name is returned as it is.
        if (!hasText(name) && orAddress && hasText(address)) {
            return address;
        }
        return name;
    }

    /**
     * The address, or the coordinates when there is none.
     */
    public final String getDescription() {
        // This returns null when there is no address and latLon is not valid, so callers must
        // allow for null.
        return hasText(address) ? address : getCoordinatesText();
    }

    /**
     * getDescription, led by the name and a comma when withName is true and there is a name.
     */
    public final String getDescription(final boolean withName) {
        final String description = getDescription();
        // A name equal to the description is not repeated. Example: name "Depot" and address "5
        // Oak Rd" give "Depot, 5 Oak Rd". If the description is null, only the name is returned.
        if (withName && hasText(name) && !name.equals(description)) {
            return description == null ? name : name + ", " + description;
        }
        return description;
    }

    /**
     * The formatted address. With withName, the place as the lists show it: the name and a comma
     * before the address, which without one joins the parts ("12 Main St, Town, ST 12345,
     * Country"), or else is the coordinates.
     */
    public final String getAddress(final boolean withName) {
        if (!withName) {
            return address;
        }
        final StringBuilder sb = new StringBuilder();
        // The parts are built in order; append skips blank ones and puts ", " between the rest.
        // Example: houseNumber "12", street "Main St", locality "Town", adminArea "ST", postalCode
        // "12345", country "Country" give "12 Main St, Town, ST 12345, Country".
        append(sb, join(houseNumber, street, " "));
        // locality is preferred, and subLocality is used only when locality is blank, so at most
        // one of them appears.
        append(sb, hasText(locality) ? locality : subLocality);
        append(sb, join(adminArea, postalCode, " "));
        append(sb, country);
        // A stored address always wins over the joined parts. The parts are used only when address
        // is blank, and the coordinates only when both are empty. The coordinates may themselves
        // be null.
        final String description = hasText(address) ? address : sb.length() == 0 ? getCoordinatesText() : sb.toString();
        if (hasText(name) && !name.equals(description)) {
            return description == null ? name : name + ", " + description;
        }
        return description;
    }

    /**
     * Both parts are trimmed only when both have text: join(" 12", "Main St ", " ") gives "12 Main
     * St". When first is blank, second is returned untrimmed and possibly null or blank; append
     * then trims it or skips it.
     */
    private static String join(final String first, final String second, final String separator) {
        if (!hasText(first)) {
            return second;
        }
        return hasText(second) ? first.trim() + separator + second.trim() : first;
    }

    /**
     * The separator goes only between parts, never before the first. Blank or null parts add
     * nothing.
     */
    private static void append(final StringBuilder sb, final String part) {
        if (hasText(part)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(part.trim());
        }
    }

    /**
     * "lat,lon" as LatLon.toString writes it, null without a position.
     */
    public final String getCoordinatesText() {
        return latLon.valid ? latLon.toString() : null;
    }

    /**
     * Identifies the place among stored favorites and in requests: its place id, or else its
     * coordinates.
     */
    public final String getKey() {
        // latLon is never null, so this is its toString output. For a place with neither a place
        // id nor a valid position, that output comes from an invalid LatLon, so such places may
        // share one key.
        return hasText(placeId) ? placeId : String.valueOf(latLon);
    }

    /**
     * Key, value pairs for the place tables. favoriteJson goes to "_data20" (null for a history
     * row); "_data21" gets the time of writing, which orders the rows.
     */
    public final ContentValues toContentValues(final String favoriteJson) {
        // The position columns are put only when the position exists. An update through these
        // values therefore leaves stored coordinates as they were, while every other null field is
        // written as an explicit NULL. databaseId is not written; "_id" is left to the table.
        final ContentValues values = new ContentValues();
        if (latLon.valid) {
            values.put("_data1", latLon.lat);
            values.put("_data2", latLon.lon);
        }
        if (roadLatLon != null) {
            values.put("_data1b", roadLatLon.lat);
            values.put("_data2b", roadLatLon.lon);
        }
        values.put("_data3", name);
        values.put("_data4", houseNumber);
        values.put("_data5", street);
        values.put("_data6", address);
        values.put("_data7", postalBox);
        values.put("_data8", subLocality);
        values.put("_data9", locality);
        values.put("_data10", adminArea);
        values.put("_data11", postalCode);
        values.put("_data12", country);
        values.put("_data13", phone);
        values.put("_data14", placeId);
        values.put("_data15", poiId);
        values.put("_data16", attributions);
        values.put("_data17", url == null ? null : url.toString());
        values.put("_data18", bounds == null ? null : bounds.toString());
        values.put("_data19", keyword);
        values.put("_data20", favoriteJson);
        values.put("_data21", System.currentTimeMillis());
        values.put("_data23", type);
        values.put("_data26", extras);
        values.put("_data30", sourceId);
        values.put("_data31", details);
        return values;
    }

    /**
     * A new list is returned on each call, so callers may add to it or change it without touching
     * HEADER.
     */
    public static ArrayList headerRow() {
        return new ArrayList<Object>(Arrays.asList((Object[]) HEADER));
    }

    /**
     * One spreadsheet row under headerRow.
     */
    public final ArrayList toRow() {
        // This yields 19 values in HEADER order; a new column must go in at the same position in
        // both. type, sourceId, bounds, keyword, extras and details are not exported. lat and lon
        // are null when there is no valid position, and the road point is null when roadLatLon is.
        return new ArrayList<Object>(Arrays.asList(name, address, houseNumber, street, postalBox,
                subLocality, locality, adminArea, postalCode, country, phone, placeId, poiId, attributions,
                latLon.valid ? latLon.lat : null, latLon.valid ? latLon.lon : null,
                roadLatLon == null ? null : roadLatLon.lat, roadLatLon == null ? null : roadLatLon.lon,
                url == null ? null : url.toString()));
    }

    /**
     * Null fields are left out; Builder(JSONObject) reads the same keys back.
     */
    public final JSONObject toJson() throws JSONException {
        // databaseId is not part of the JSON. A place read back through Builder(JSONObject)
        // therefore has -1 and will not equal the stored original.
        final JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("name", name);
        json.put("address", address);
        json.put("houseNumber", houseNumber);
        json.put("street", street);
        json.put("postalBox", postalBox);
        json.put("subLocality", subLocality);
        json.put("locality", locality);
        json.put("adminArea", adminArea);
        json.put("postalCode", postalCode);
        json.put("country", country);
        json.put("phone", phone);
        json.put("placeId", placeId);
        json.put("poiId", poiId);
        json.put("sourceId", sourceId);
        json.put("attributions", attributions);
        if (latLon.valid) {
            // The position is stored as its toString text. Builder(JSONObject) reads it back with
            // LatLon.parse, so the two formats must stay compatible; bounds follows the same
            // pattern.
            json.put("latLon", latLon.toString());
        }
        if (roadLatLon != null) {
            json.put("roadLatLon", roadLatLon.toString());
        }
        if (url != null) {
            json.put("url", url.toString());
        }
        if (bounds != null) {
            json.put("bounds", bounds.toString());
        }
        json.put("keyword", keyword);
        json.put("extras", extras);
        json.put("details", details);
        return json;
    }

    /**
     * Every field, databaseId included, takes part in the comparison. The same place read from two
     * rows, or copied through JSON (databaseId -1), is not equal to its source. hashCode hashes
     * the same fields, so the two stay consistent.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final GeoPlace that = (GeoPlace) o;
        return type == that.type && databaseId == that.databaseId
                && Objects.equals(name, that.name) && Objects.equals(address, that.address)
                && Objects.equals(houseNumber, that.houseNumber) && Objects.equals(street, that.street)
                && Objects.equals(postalBox, that.postalBox) && Objects.equals(subLocality, that.subLocality)
                && Objects.equals(locality, that.locality) && Objects.equals(adminArea, that.adminArea)
                && Objects.equals(postalCode, that.postalCode) && Objects.equals(country, that.country)
                && Objects.equals(phone, that.phone) && Objects.equals(placeId, that.placeId)
                && Objects.equals(poiId, that.poiId) && Objects.equals(sourceId, that.sourceId)
                && Objects.equals(attributions, that.attributions) && Objects.equals(latLon, that.latLon)
                && Objects.equals(roadLatLon, that.roadLatLon) && Objects.equals(url, that.url)
                && Objects.equals(bounds, that.bounds) && Objects.equals(keyword, that.keyword)
                && Objects.equals(extras, that.extras) && Objects.equals(details, that.details);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(type, databaseId, name, address, houseNumber, street, postalBox, subLocality,
                locality, adminArea, postalCode, country, phone, placeId, poiId, sourceId, attributions,
                latLon, roadLatLon, url, bounds, keyword, extras, details);
    }

    @Override
    public final String toString() {
        // Only type, name, address, both positions and the two ids are printed. Two unequal places
        // can therefore print the same text.
        return "GeoPlace{type=" + type + ", name='" + name + "', address='" + address + "', latLon=" + latLon
                + ", roadLatLon=" + roadLatLon + ", poiId='" + poiId + "', placeId='" + placeId + "'}";
    }

    /**
     * Mutable staging area for a GeoPlace; build() may be called again after further changes.
     */
    public static final class Builder {
        public int type;
        /**
         * -1 matches the "not read from a table" value of GeoPlace.databaseId. Builders that are
         * not filled from a Cursor or a place keep it.
         */
        public long databaseId = -1L;
        public String name;
        public String address;
        public String houseNumber;
        public String street;
        public String postalBox;
        public String subLocality;
        public String locality;
        public String adminArea;
        public String postalCode;
        public String country;
        public String phone;
        public String placeId;
        public String poiId;
        public String sourceId;
        public String attributions;
        public LatLon latLon;
        public LatLon roadLatLon;
        public Uri url;
        public LatLonBounds bounds;
        public String keyword;
        public String extras;
        public String details;

        public Builder() {
        }

        public Builder(final int type) {
            this.type = type;
        }

        /**
         * A place at the fix's position.
         */
        public Builder(final Location location) {
            // Only latLon is set; every other field keeps its default. location must not be null.
            latLon = new LatLon(location.getLatitude(), location.getLongitude());
        }

        /**
         * The builder copies the field references, so a place can be edited through this builder
         * and rebuilt while the original stays unchanged.
         */
        public Builder(final GeoPlace place) {
            type = place.type;
            databaseId = place.databaseId;
            name = place.name;
            address = place.address;
            houseNumber = place.houseNumber;
            street = place.street;
            postalBox = place.postalBox;
            subLocality = place.subLocality;
            locality = place.locality;
            adminArea = place.adminArea;
            postalCode = place.postalCode;
            country = place.country;
            phone = place.phone;
            placeId = place.placeId;
            poiId = place.poiId;
            sourceId = place.sourceId;
            attributions = place.attributions;
            latLon = place.latLon;
            roadLatLon = place.roadLatLon;
            url = place.url;
            bounds = place.bounds;
            keyword = place.keyword;
            extras = place.extras;
            details = place.details;
        }

        /**
         * Reads the keys toJson writes; missing keys stay null.
         */
        public Builder(final JSONObject json) throws JSONException {
            // A missing type gives 0, the same default as Builder(). A type that is present but
            // not a number makes getInt throw JSONException.
            type = json.has("type") ? json.getInt("type") : 0;
            name = optText(json, "name");
            address = optText(json, "address");
            houseNumber = optText(json, "houseNumber");
            street = optText(json, "street");
            postalBox = optText(json, "postalBox");
            subLocality = optText(json, "subLocality");
            locality = optText(json, "locality");
            adminArea = optText(json, "adminArea");
            postalCode = optText(json, "postalCode");
            country = optText(json, "country");
            phone = optText(json, "phone");
            placeId = optText(json, "placeId");
            poiId = optText(json, "poiId");
            sourceId = optText(json, "sourceId");
            attributions = optText(json, "attributions");
            // A missing key leaves latLon null, and the GeoPlace constructor turns that into an
            // invalid LatLon.
            latLon = json.has("latLon") ? LatLon.parse(json.getString("latLon")) : null;
            roadLatLon = json.has("roadLatLon") ? LatLon.parse(json.getString("roadLatLon")) : null;
            // setUrl turns an absent or empty url into null instead of an empty Uri.
            setUrl(optText(json, "url"));
            bounds = json.has("bounds") ? LatLonBounds.parse(json.getString("bounds")) : null;
            keyword = optText(json, "keyword");
            extras = optText(json, "extras");
            details = optText(json, "details");
        }

        /**
         * The isNull check matters because getString on a JSON null would return the text "null".
         * Non-string values are returned as their text; a numeric phone 5551234 becomes "5551234".
         */
        private static String optText(final JSONObject json, final String key) throws JSONException {
            return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
        }

        /**
         * Reads the columns toContentValues writes (and the POI table's, which share them) by
         * name; columns that are missing or SQL NULL leave their field unset.
         */
        public Builder(final Cursor cursor) {
            // All columns of the cursor are scanned by name, so any projection works. Unknown
            // columns, and ones this does not map such as "_data20" and "_data21", are ignored.
            // The coordinates are collected first and combined after the loop.
            Double lat = null, lon = null, roadLat = null, roadLon = null;
            final String[] columns = cursor.getColumnNames();
            for (int i = 0; i < columns.length; i++) {
                // SQL NULLs are skipped so that a NULL coordinate or type is not read as 0. The
                // field keeps its builder default instead.
                if (cursor.isNull(i)) {
                    continue;
                }
                switch (columns[i]) {
                    case "_id":
                        databaseId = cursor.getLong(i);
                        break;
                    case "_data1":
                        lat = cursor.getDouble(i);
                        break;
                    case "_data2":
                        lon = cursor.getDouble(i);
                        break;
                    case "_data1b":
                        roadLat = cursor.getDouble(i);
                        break;
                    case "_data2b":
                        roadLon = cursor.getDouble(i);
                        break;
                    case "_data3":
                        name = cursor.getString(i);
                        break;
                    case "_data4":
                        houseNumber = cursor.getString(i);
                        break;
                    case "_data5":
                        street = cursor.getString(i);
                        break;
                    case "_data6":
                        address = cursor.getString(i);
                        break;
                    case "_data7":
                        postalBox = cursor.getString(i);
                        break;
                    case "_data8":
                        subLocality = cursor.getString(i);
                        break;
                    case "_data9":
                        locality = cursor.getString(i);
                        break;
                    case "_data10":
                        adminArea = cursor.getString(i);
                        break;
                    case "_data11":
                        postalCode = cursor.getString(i);
                        break;
                    case "_data12":
                        country = cursor.getString(i);
                        break;
                    case "_data13":
                        phone = cursor.getString(i);
                        break;
                    case "_data14":
                        placeId = cursor.getString(i);
                        break;
                    case "_data15":
                        poiId = cursor.getString(i);
                        break;
                    case "_data16":
                        attributions = cursor.getString(i);
                        break;
                    case "_data17":
                        setUrl(cursor.getString(i));
                        break;
                    case "_data18":
                        // The column holds the text bounds.toString wrote in toContentValues, and
                        // LatLonBounds.parse reads it back.
                        bounds = LatLonBounds.parse(cursor.getString(i));
                        break;
                    case "_data19":
                        keyword = cursor.getString(i);
                        break;
                    case "_data23":
                        type = cursor.getInt(i);
                        break;
                    case "_data26":
                        extras = cursor.getString(i);
                        break;
                    case "_data30":
                        sourceId = cursor.getString(i);
                        break;
                    case "_data31":
                        details = cursor.getString(i);
                        break;
                }
            }
            // A position is set only when both columns had values. Example: "_data1" 45.5 with a
            // NULL "_data2" leaves latLon null, so the built place has no valid position. The road
            // point follows the same rule.
            if (lat != null && lon != null) {
                latLon = new LatLon(lat, lon);
            }
            if (roadLat != null && roadLon != null) {
                roadLatLon = new LatLon(roadLat, roadLon);
            }
        }

        /**
         * Null for either coordinate clears the position.
         */
        public final void setLatLon(final Double lat, final Double lon) {
            // Example: setLatLon(45.5, null) leaves latLon null, and build() then gives the place
            // an invalid LatLon.
            latLon = lat == null || lon == null ? null : new LatLon(lat, lon);
        }

        /**
         * Empty text clears the url.
         */
        public final void setUrl(final String url) {
            this.url = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        }

        /**
         * Each call makes a new place from the builder's current fields, so places built earlier
         * are unaffected by later changes.
         */
        public final GeoPlace build() {
            return new GeoPlace(type, databaseId, name, address, houseNumber, street, postalBox, subLocality,
                    locality, adminArea, postalCode, country, phone, placeId, poiId, sourceId, attributions,
                    latLon, roadLatLon, url, bounds, keyword, extras, details);
        }
    }
}
