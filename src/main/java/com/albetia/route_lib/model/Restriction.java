/*
 * Holds one route restriction record: about twenty nullable scalar and text attributes, the
 * polylines the restriction covers, and one derived angle per polyline. Builder reads the
 * attributes from a database Cursor by column name and decodes the packed polyline text, and
 * build() works out the angles before calling the main constructor. The constructor and the Parcel
 * constructor both expand each packed "a,b|c,d" text field into a list of integer Pairs with
 * parsePairs. writeToParcel and Restriction(Parcel) must keep exactly the same field order,
 * because the Parcel carries no field names.
 */
package com.albetia.route_lib.model;

import util.DialogBuilder;

import app.billing.ParcelCreator;

import app.storage.GeoMath;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.Collections;
import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * After either constructor, every list field is non-null, even when its source text or list was
 * null; only the scalar and raw text fields can be null.
 */
public final class Restriction implements Parcelable {
    /**
     * Each constant is a distinct single bit, so several can be OR-ed into one int and tested with
     * a mask; values jump from 0x100 straight to 0x10000.
     */
    public static final int CDMS39_CLASS1 = 0x1,
            CDMS39_CLASS2 = 0x2, CDMS39_CLASS3 = 0x4, CDMS39_CLASS4 = 0x8,
            CDMS39_CLASS5 = 0x10, CDMS39_CLASS6 = 0x20, CDMS39_CLASS7 = 0x40,
            CDMS39_CLASS8 = 0x80, CDMS39_CLASS9 = 0x100, CDMS39_CLASS20 = 0x10000,
            CDMS39_CLASS21 = 0x20000, CDMS39_CLASS22 = 0x40000, CDMS39_CLASS23 = 0x80000,
            CDMS39_CLASS24 = 0x100000, CDMS39_CLASS28 = 0x200000, CDMS39_CLASS32 = 0x400000,
            CDMS39_CLASS34 = 0x800000;

    /**
     * Bit flags like the series above, except the zero value, which has no bit set.
     */
    public static final int CDMSXX_VEHICLE_NO_RESTRICT = 0, CDMSXX_VEHICLE_CAR = 0x1,
            CDMSXX_VEHICLE_RV = 0x2, CDMSXX_VEHICLE_BUS = 0x4,
            CDMSXX_VEHICLE_TRUCK = 0x8;

    public static final int CDMS53_BEGIN_CUSTOM_VALUE = 1000;
    /**
     * Plain values rather than a bit series: 0x2 sits beside decimal 1000 and 10000, so they
     * cannot be combined with OR.
     */
    public final static int CDMS53_UNPAVED = 10000, CDMS53_TUNNEL = 0x2,
            CDMS53_TOLL = 1000;

    /**
     * Scalar and text attributes copied as-is from the source; a null means the column was absent
     * or NULL.
     */
    public final String label;
    public final Integer priority;
    public final Integer category;
    public final Integer vehicleClass;
    public final Integer minValue;
    public final Integer maxValue;
    public final Integer timeRule;
    public final Integer dayRule;
    public final Integer rangeStart;
    public final Integer rangeEnd;
    public final String routeText;
    public final Integer typeCode;
    public final Integer limit;
    public final String altText;
    public final String noteText;
    public final Integer speedA;
    public final Integer speedB;
    public final String classPairs;
    /**
     * Parsed form of classPairs; the other *Pairs, routeSegments and the like are likewise derived
     * from their matching text field and never set on their own.
     */
    public final ArrayList classPairList;
    public final String seasonText;
    public final ArrayList seasonPairs;
    public final ArrayList routeSegments;
    public final ArrayList altPairs;
    public final ArrayList notePairs;

    /**
     * Outer list is this object's own copy, but the inner point lists are the same instances the
     * builder or caller passed in.
     */
    public final ArrayList<List<LatLon>> polylines;

    /**
     * Wraps the outer list and each inner list in unmodifiable views without copying the points,
     * so callers can read the geometry but not change it through the result.
     */
    public final List<List<LatLon>> getPolylines() {
        List<List<LatLon>> polylines = this.polylines;
        final int polylineCount = polylines.size();
        // With no polylines there are no inner lists to wrap, so the field itself is returned
        // behind a view.
        if (polylineCount == 0) {
            return Collections.unmodifiableList(polylines);
        }

        final ArrayList<List<LatLon>> copy = new ArrayList<>(polylineCount);
        for (List<LatLon> ll: polylines) {
            copy.add(Collections.unmodifiableList(ll));
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * One entry per polyline when build() computed them for category 2 or 3, in the same order as
     * polylines; otherwise empty.
     */
    public final ArrayList<Double> distances;

    /**
     * Each text field is stored raw and also parsed with parsePairs right away, so the two forms
     * always match; null polylines or distances become empty lists.
     */
    public Restriction(final String label, final Integer priority, final Integer category, final Integer vehicleClass, final String classPairs, 
            final Integer minValue, final Integer maxValue, final Integer timeRule, final Integer dayRule, final Integer rangeStart, 
            final Integer rangeEnd, final String seasonText, final String routeText, final Integer typeCode, final Integer limit, 
            final String altText, final String noteText, final Integer speedA, final Integer speedB, final List<List<LatLon>> polylines,
            final List<Double> distances) {
        this.label = label;
        this.priority = priority;
        this.category = category;
        this.vehicleClass = vehicleClass;
        this.classPairs = classPairs;
        this.classPairList = parsePairs(classPairs);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.timeRule = timeRule;
        this.dayRule = dayRule;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.seasonText = seasonText;
        this.seasonPairs = parsePairs(seasonText);
        this.routeText = routeText;
        this.routeSegments = parsePairs(routeText);
        this.typeCode = typeCode;
        this.limit = limit;
        this.altText = altText;
        this.altPairs = parsePairs(altText);
        this.noteText = noteText;
        this.notePairs = parsePairs(noteText);
        this.speedA = speedA;
        this.speedB = speedB;
        
        // Copying into a fresh ArrayList means later changes to the caller's outer list do not
        // reach this object.
        this.polylines = new ArrayList<>();
        if (polylines != null) {
            this.polylines.addAll(polylines);
        }
        
        this.distances = new ArrayList<>();
        if (distances != null) {
            this.distances.addAll(distances);
        }
    }

    /**
     * Splits on "|" into entries and each entry on ","; only entries with exactly two integer
     * parts become a Pair<Integer,Integer>. Example: "1,2|3,x|4|5,6,7|8,9" yields [(1,2),(8,9)],
     * because "3,x" fails to parse, "4" has one part and "5,6,7" has three. A null input gives an
     * empty list, not null.
     */
    public final static ArrayList parsePairs(final String s) {
        if (s == null) {
            return new ArrayList();
        }

        // The pipe must be escaped because split takes a regular expression, where a bare "|"
        // matches the empty string.
        final String[] pairs = s.split("\\|");
        final ArrayList result = new ArrayList(pairs.length);

        for (String pair: pairs) {
            final String[] values = pair.split(",");
            if (values.length == 2) {
                try {
                    // Malformed entries are dropped silently, so the result can be shorter than
                    // the number of entries.
                    result.add(new Pair(Integer.parseInt(values[0]), Integer.parseInt(values[1])));
                } catch (final NumberFormatException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Collects attributes from one Cursor row and turns them into an immutable Restriction; the
     * constructor reads the row and build() derives the angles.
     */
    public static class Builder {
        public final String label;
        public final Integer priority;
        public final Integer category;
        public final Integer vehicleClass;
        public final String classPairs;
        public final Integer minValue;
        public final Integer maxValue;
        public final Integer timeRule;
        public final Integer dayRule;
        public final Integer rangeStart;
        public final Integer rangeEnd;
        public final String seasonText;
        public final String routeText;
        public final Integer typeCode;
        public final Integer limit;
        public final String altText;
        public final String noteText;
        public final Integer speedA;
        public final Integer speedB;
        public final ArrayList<List<LatLon>> polylines;
        /**
         * Left non-final because build() fills it in after construction.
         */
        public ArrayList<Double> distances;

        /**
         * Reads only the row the cursor points at now, so the caller must move it to a valid row
         * first; columns not named in the switch are ignored.
         */
        public Builder(final Cursor cursor) {
            final String[] columns = cursor.getColumnNames();
            String label = null, classPairs = null,
                    routeText = null, altText = null, noteText = null, seasonText = null;
            Integer priority = null, category = null, vehicleClass = null,
                    minValue = null, maxValue = null, timeRule = null,
                    dayRule = null, rangeStart = null, rangeEnd = null,
                    typeCode = null, limit = null, speedA = null, speedB = null;
            ArrayList<List<LatLon>> polylines = null;

            for (int c = 0, columnCount = columns.length; c < columnCount; c++) {
                // NULL cells are skipped, so the matching field keeps its null default instead of
                // getInt's zero or getString's null.
                if (cursor.isNull(c)) {
                    continue;
                }

                // Column names are matched exactly; with no default branch, a renamed column
                // silently leaves its field null.
                switch (columns[c]) {
                    case "_data15":
                        label = cursor.getString(c);
                        break;
                    case "_data20":
                        priority = cursor.getInt(c);
                        break;
                    case "_cdms38":
                        category = cursor.getInt(c);
                        break;
                    case "_cdms39":
                        vehicleClass = cursor.getInt(c);
                        break;
                    case "_cdms39wt":
                        classPairs = cursor.getString(c);
                        break;
                    case "_cdms41":
                        minValue = cursor.getInt(c);
                        break;
                    case "_cdms42":
                        maxValue = cursor.getInt(c);
                        break;
                    case "_cdms43":
                        timeRule = cursor.getInt(c);
                        break;
                    case "_cdms44":
                        dayRule = cursor.getInt(c);
                        break;
                    case "_cdms45":
                        rangeStart = cursor.getInt(c);
                        break;
                    case "_cdms46":
                        rangeEnd = cursor.getInt(c);
                        break;
                    case "_cdms46wt":
                        seasonText = cursor.getString(c);
                        break;
                    case "_cdms46l":
                        routeText = cursor.getString(c);
                        break;
                    case "_cdms53":
                        typeCode = cursor.getInt(c);
                        break;
                    case "_cdms75":
                        limit = cursor.getInt(c);
                        break;
                    case "_cdms75wt":
                        altText = cursor.getString(c);
                        break;
                    case "_cdms75l":
                        noteText = cursor.getString(c);
                        break;
                    case "_cdms81":
                        speedA = cursor.getInt(c);
                        break;
                    case "_cdms82":
                        speedB = cursor.getInt(c);
                        break;
                    case "_data5":
                        final String s = cursor.getString(c);
                        if (s == null) {
                            break;
                        }
                        // Format is polylines split by "#", points by "|", latitude and longitude
                        // by ",". Example: "1.5,2.5|3,4#5,6" gives two polylines,
                        // [(1.5,2.5),(3,4)] and [(5,6)].
                        final String[] polylineStrings = s.split("#");
                        polylines = new ArrayList<>(polylineStrings.length);
                        for (String polylineString: polylineStrings) {
                            final String[] latLonStrings = polylineString.split("\\|");
                            final ArrayList<LatLon> polyline = new ArrayList<>(latLonStrings.length);
                            for (String latLonString: latLonStrings) {
                                final String[] latLon = latLonString.split(",");
                                // Any parts after the second are ignored, and a point with a
                                // non-numeric part is dropped.
                                if (latLon.length > 1) {
                                    try {
                                        polyline.add(new LatLon(
                                                Double.parseDouble(latLon[0]),
                                                Double.parseDouble(latLon[1])
                                        ));
                                    } catch (final NumberFormatException e) {
                                        //do nothing
                                    }
                                }
                            }
                            // A polyline whose points all failed to parse is left out, so
                            // polylines can have fewer entries than "#"-separated parts.
                            if (!polyline.isEmpty()) {
                                polylines.add(polyline);
                            }
                        }
                        break;
                }
            }

            this.label = label;
            this.priority = priority;
            this.category = category;
            this.vehicleClass = vehicleClass;
            this.classPairs = classPairs;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.timeRule = timeRule;
            this.dayRule = dayRule;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.seasonText = seasonText;
            this.routeText = routeText;
            this.typeCode = typeCode;
            this.limit = limit;
            this.altText = altText;
            this.noteText = noteText;
            this.speedA = speedA;
            this.speedB = speedB;
            this.polylines = polylines;
        }
        
        /**
         * Computes distances only when category is 2 or 3 and polylines were read; otherwise
         * distances stays null, which the Restriction constructor turns into an empty list.
         */
        public final Restriction build() {
            Double distance;
            if (category != null && (category == 2 || category == 3) && polylines != null) {
                // Reset so that calling build() again recomputes the list instead of appending to
                // the previous results.
                this.distances = null;
                for (List<LatLon> points: polylines) {
                    // initial bearing of the first or last segment, picked by category and polyline direction
                    distance = null;
                    // Reads points 1 and size-2 below, so each polyline needs at least two points
                    // here.
                    final int pointCount = points.size();
                    final LatLon start = points.get(0);
                    final LatLon end = points.get(points.size() - 1);
                    final float[] results = new float[2];
                    // Category 2 measures from the southern endpoint, category 3 from the northern
                    // one, each toward its inner neighbour, so the result does not depend on which
                    // way the points are stored. Example: (10,0),(11,0),(12,0) gives a raw bearing
                    // of about 0° for category 2, from (10,0) toward (11,0), and about ±180° for
                    // category 3, from (12,0) toward (11,0). results[1] of
                    // Location.distanceBetween holds that initial bearing in degrees.
                    if (start.lat < end.lat) {
                        if (category == 2) {
                            final LatLon p = points.get(1);
                            Location.distanceBetween(start.lat, start.lon, p.lat, p.lon, results);
                        } else {
                            final LatLon p = points.get(pointCount - 2);
                            Location.distanceBetween(end.lat, end.lon, p.lat, p.lon, results);
                        }
                        distance = Double.valueOf(GeoMath.normalizeBearing(results[1]));
                    } else if (start.lat > end.lat) {
                        if (category == 2) {
                            final LatLon p = points.get(pointCount - 2);
                            Location.distanceBetween(end.lat, end.lon, p.lat, p.lon, results);
                        } else {
                            final LatLon p = points.get(1);
                            Location.distanceBetween(start.lat, start.lon, p.lat, p.lon, results);
                        }
                        distance = Double.valueOf(GeoMath.normalizeBearing(results[1]));
                    } else if (start.lon < end.lon) {
                        if (category == 2) {
                            final LatLon p = points.get(1);
                            Location.distanceBetween(start.lat, start.lon, p.lat, p.lon, results);
                        } else {
                            final LatLon p = points.get(pointCount - 2);
                            Location.distanceBetween(end.lat, end.lon, p.lat, p.lon, results);
                        }
                        distance = Double.valueOf(GeoMath.normalizeBearing(results[1]));
                    } else if (start.lon > end.lon) {
                        if (category == 2) {
                            final LatLon p = points.get(pointCount - 2);
                            Location.distanceBetween(end.lat, end.lon, p.lat, p.lon, results);
                        } else {
                            final LatLon p = points.get(1);
                            Location.distanceBetween(start.lat, start.lon, p.lat, p.lon, results);
                        }
                        distance = Double.valueOf(GeoMath.normalizeBearing(results[1]));
                    }
                    // Created lazily so that distances is non-null only once at least one polyline
                    // has been processed.
                    if (this.distances == null) {
                        this.distances = new ArrayList<>(1);
                    }
                    // When start and end coincide, no branch matches and null is added, which
                    // keeps positions lined up with polylines.
                    this.distances.add(distance);
                }
            }

            // Builder's polylines may be null when the row had no usable geometry; the constructor
            // copes with that.
            return new Restriction(label, priority, category, vehicleClass, classPairs, minValue, maxValue,
                    timeRule, dayRule, rangeStart, rangeEnd, seasonText, routeText,
                    typeCode, limit, altText, noteText, speedA, speedB, polylines, distances);
        }
    }

    /**
     * Compares every field, including the parsed pair lists and the geometry, so two records are
     * equal only if they match field by field.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Exact class comparison; with the class final, this acts like an instanceof test apart
        // from null.
        if (obj == null || (Restriction.class != obj.getClass())) {
            return false;
        }

        final Restriction that = (Restriction) obj;
        return Objects.equals(label, that.label)
                && Objects.equals(priority, that.priority)
                && Objects.equals(category, that.category)
                && Objects.equals(vehicleClass, that.vehicleClass)
                && Objects.equals(classPairs, that.classPairs)
                && Objects.equals(classPairList, that.classPairList)
                && Objects.equals(minValue, that.minValue)
                && Objects.equals(maxValue, that.maxValue)
                && Objects.equals(timeRule, that.timeRule)
                && Objects.equals(dayRule, that.dayRule)
                && Objects.equals(rangeStart, that.rangeStart)
                && Objects.equals(rangeEnd, that.rangeEnd)
                && Objects.equals(seasonText, that.seasonText)
                && Objects.equals(seasonPairs, that.seasonPairs)
                && Objects.equals(routeText, that.routeText)
                && Objects.equals(routeSegments, that.routeSegments)
                && Objects.equals(typeCode, that.typeCode)
                && Objects.equals(limit, that.limit)
                && Objects.equals(altText, that.altText)
                && Objects.equals(altPairs, that.altPairs)
                && Objects.equals(noteText, that.noteText)
                && Objects.equals(notePairs, that.notePairs)
                && Objects.equals(speedA, that.speedA)
                && Objects.equals(speedB, that.speedB)
                && Objects.equals(polylines, that.polylines)
                && Objects.equals(distances, that.distances);
    }

    /**
     * Combines the same fields as equals in the same order, each null counted as 0, with result =
     * result*31 + field hash. Example: an object whose fields are all null hashes to 0.
     */
    @Override
    public final int hashCode() {
        int result = (label == null) ? 0 : label.hashCode();
        result = result * 31 + ((priority == null) ? 0 : priority.hashCode());
        result = result * 31 + ((category == null) ? 0 : category.hashCode());
        result = result * 31 + ((vehicleClass == null) ? 0 : vehicleClass.hashCode());
        result = result * 31 + ((classPairs == null) ? 0 : classPairs.hashCode());
        result = result * 31 + ((classPairList == null) ? 0 : classPairList.hashCode());
        result = result * 31 + ((minValue == null) ? 0 : minValue.hashCode());
        result = result * 31 + ((maxValue == null) ? 0 : maxValue.hashCode());
        result = result * 31 + ((timeRule == null) ? 0 : timeRule.hashCode());
        result = result * 31 + ((dayRule == null) ? 0 : dayRule.hashCode());
        result = result * 31 + ((rangeStart == null) ? 0 : rangeStart.hashCode());
        result = result * 31 + ((rangeEnd == null) ? 0 : rangeEnd.hashCode());
        result = result * 31 + ((seasonText == null) ? 0 : seasonText.hashCode());
        result = result * 31 + ((seasonPairs == null) ? 0 : seasonPairs.hashCode());
        result = result * 31 + ((routeText == null) ? 0 : routeText.hashCode());
        result = result * 31 + ((routeSegments == null) ? 0 : routeSegments.hashCode());
        result = result * 31 + ((typeCode == null) ? 0 : typeCode.hashCode());
        result = result * 31 + ((limit == null) ? 0 : limit.hashCode());
        result = result * 31 + ((altText == null) ? 0 : altText.hashCode());
        result = result * 31 + ((altPairs == null) ? 0 : altPairs.hashCode());
        result = result * 31 + ((noteText == null) ? 0 : noteText.hashCode());
        result = result * 31 + ((notePairs == null) ? 0 : notePairs.hashCode());
        result = result * 31 + ((speedA == null) ? 0 : speedA.hashCode());
        result = result * 31 + ((speedB == null) ? 0 : speedB.hashCode());
        result = result * 31 + ((polylines == null) ? 0 : polylines.hashCode());
        result = result * 31 + ((distances == null) ? 0 : distances.hashCode());
        return result;
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Writes 19 scalar and text fields, then a polyline count, then for each polyline its point
     * count and points, then a distance count and the values. The Parcel constructor reads exactly
     * this order.
     */
    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        // Nullable Integer and String values go through this wrapper; plain counts and points go
        // to the Parcel itself.
        final DialogBuilder parcel = new DialogBuilder(dest, 12);
        parcel.writeString(label);
        parcel.writeInteger(priority);
        parcel.writeInteger(category);
        parcel.writeInteger(vehicleClass);
        parcel.writeString(classPairs);
        parcel.writeInteger(minValue);
        parcel.writeInteger(maxValue);
        parcel.writeInteger(timeRule);
        parcel.writeInteger(dayRule);
        parcel.writeInteger(rangeStart);
        parcel.writeInteger(rangeEnd);
        parcel.writeString(seasonText);
        parcel.writeString(routeText);
        parcel.writeInteger(typeCode);
        parcel.writeInteger(limit);
        parcel.writeString(altText);
        parcel.writeString(noteText);
        parcel.writeInteger(speedA);
        parcel.writeInteger(speedB);

        parcel.writeInt(polylines.size());
        for (List<LatLon> points: polylines) {
            // Each polyline's point count comes before its points so that the reader knows how
            // many parcelables to read back.
            parcel.writeInt(points.size());
            //noinspection ForLoopReplaceableByForEach
            for (int c = 0, size = points.size(); c < size; c++) {
                ((Parcel) parcel.target).writeParcelable(points.get(c), flags);
            }
        }

        // Each distance is unboxed here to be written as a primitive double.
        parcel.writeInt(distances.size());
        for (Double distance: distances) {
            parcel.writeDouble(distance);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; any change to one side must be made to the
     * other.
     */
    public Restriction(final Parcel src) {
        final DialogBuilder parcel = new DialogBuilder(src, 12);
        label = src.readString();
        priority = parcel.readInteger();
        category = parcel.readInteger();
        vehicleClass = parcel.readInteger();
        classPairs = src.readString();
        // The parsed lists are not carried in the parcel; they are rebuilt from their text fields,
        // as in the main constructor.
        classPairList = parsePairs(classPairs);
        minValue = parcel.readInteger();
        maxValue = parcel.readInteger();
        timeRule = parcel.readInteger();
        dayRule = parcel.readInteger();
        rangeStart = parcel.readInteger();
        rangeEnd = parcel.readInteger();
        seasonText = src.readString();
        seasonPairs = parsePairs(seasonText);
        routeText = src.readString();
        routeSegments = parsePairs(routeText);
        typeCode = parcel.readInteger();
        limit = parcel.readInteger();
        altText = src.readString();
        altPairs = parsePairs(altText);
        noteText = src.readString();
        notePairs = parsePairs(noteText);
        speedA = parcel.readInteger();
        speedB = parcel.readInteger();

        // Counts are read straight from src, matching the writeInt calls in writeToParcel.
        final int polylineCount = src.readInt();
        polylines = new ArrayList<>(polylineCount);
        for (int c = 0; c < polylineCount; c++) {
            final Parcel wrapped = (Parcel) parcel.target;
            final int latLonCount = wrapped.readInt();
            final ArrayList<LatLon> polyline = new ArrayList<>(latLonCount);
            for (int c2 = 0; c2 < latLonCount; c2++) {
                // LatLon's own class loader is passed so that its creator can be found when the
                // Parcel is unpacked.
                polyline.add((LatLon) wrapped.readParcelable(LatLon.class.getClassLoader()));
            }
            polylines.add(polyline);
        }

        final int distanceCount = src.readInt();
        distances = new ArrayList<>(distanceCount);
        for (int c = 0; c < distanceCount; c++) {
            distances.add(parcel.readDouble());
        }
    }

    /**
     * The platform looks up this static CREATOR field by name to rebuild Restriction objects from
     * a Parcel.
     */
    public static final Creator<Restriction> CREATOR = new ParcelCreator(18);
}
