/*
 * Holds optional facts about a point of interest: five yes/no amenities, shower and parking
 * counts, a parking availability reading with its timestamp, four fuel prices, a survey value with
 * its timestamp, a restaurants string, and two JSON texts kept unparsed. Every field is final and
 * may be null. The Builder collects values in public fields and passes them to the constructor in
 * one call. The Parcel form writes null as -1 for Booleans and numbers and relies on writeString
 * for strings. The Parcel constructor reads the same eighteen values back in the same order, and
 * equals and hashCode cover all eighteen.
 */
package com.albetia.route_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Objects;

public final class PoiAmenities implements Parcelable {
    /**
     * null means unknown and is kept apart from false through the Parcel round trip by the -1
     * marker.
     */
    @Nullable
    public final Boolean hasWifi;
    @Nullable
    public final Boolean hasTSE;
    @Nullable
    public final Boolean hasTruckScales;
    @Nullable
    public final Boolean hasTruckRepairs;
    @Nullable
    public final Boolean hasTruckWash;

    /**
     * Counts are nullable. Because -1 marks null in the Parcel, a stored -1 reads back as null.
     */
    public final Integer showerStalls;
    public final Integer parkingSpaces;
    public final Integer parkingSpacesAvailable;
    /**
     * Nullable like the counts, but written as a long with -1L as its null marker.
     */
    public final Long parkingSpacesTimestamp;


    /**
     * Stored as given; writeString and readString carry null through the Parcel.
     */
    public final String restaurants;
    /**
     * Each price uses -1.0 as its Parcel null marker, and reading compares against it exactly.
     */
    public final Double gasPriceUnleaded;
    public final Double gasPriceMidgrade;
    public final Double gasPricePremium;
    public final Double gasPriceDiesel;
    /**
     * An Integer rather than a Boolean, so any int is kept except -1, which is read back as null.
     */
    public final Integer surveyIsOpen;



    /**
     * Kept as raw JSON text. Nothing in this class parses it, and equality compares the text
     * exactly.
     */
    public final String jsonPeriods;
    public final String jsonPreviousReports;

    public final Long surveyTimestamp;

    /**
     * Stores each argument as given, with no checks. Here surveyTimestamp comes before jsonPeriods
     * and jsonPreviousReports, unlike in the field declarations.
     */
    public PoiAmenities(@Nullable final Boolean hasWifi,
                        @Nullable final Boolean hasTSE,
                        @Nullable final Boolean hasTruckScales,
                        @Nullable final Boolean hasTruckRepairs,
                        @Nullable final Boolean hasTruckWash,
                        final Integer showerStalls,
                        final Integer parkingSpaces,
                        final Integer parkingSpacesAvailable,
                        final Long parkingSpacesTimestamp,
                        final String restaurants,
                        final Double gasPriceUnleaded,
                        final Double gasPriceMidgrade,
                        final Double gasPricePremium,
                        final Double gasPriceDiesel,
                        final Integer surveyIsOpen,
                        final Long surveyTimestamp,
                        final String jsonPeriods,
                        final String jsonPreviousReports) {
        // All field types are immutable wrappers or strings, so assigning them directly leaves no
        // shared mutable state.
        this.hasWifi = hasWifi;
        this.hasTSE = hasTSE;
        this.hasTruckScales = hasTruckScales;
        this.hasTruckRepairs = hasTruckRepairs;
        this.hasTruckWash = hasTruckWash;
        this.showerStalls = showerStalls;
        this.parkingSpaces = parkingSpaces;
        this.parkingSpacesAvailable = parkingSpacesAvailable;
        this.parkingSpacesTimestamp = parkingSpacesTimestamp;
        this.restaurants = restaurants;
        this.gasPriceUnleaded = gasPriceUnleaded;
        this.gasPriceMidgrade = gasPriceMidgrade;
        this.gasPricePremium = gasPricePremium;
        this.gasPriceDiesel = gasPriceDiesel;
        this.surveyIsOpen = surveyIsOpen;
        this.surveyTimestamp = surveyTimestamp;
        this.jsonPeriods = jsonPeriods;
        this.jsonPreviousReports = jsonPreviousReports;
    }

    // true when neither the available parking spaces nor their timestamp are known
    public final boolean lacksParkingInfo() {
        // Either value alone is enough to count as having parking info; the total parkingSpaces
        // plays no part.
        return parkingSpacesAvailable == null && parkingSpacesTimestamp == null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field means
     * changing both methods together, or every later value is misread.
     */
    public PoiAmenities(final Parcel in) {
        int hasWifiInt = in.readInt();
        // Booleans decode -1 as null, 0 as false, and any other int as true.
        this.hasWifi = (hasWifiInt == -1) ? null : (hasWifiInt != 0);
        int hasTSEInt = in.readInt();
        this.hasTSE = (hasTSEInt == -1) ? null : (hasTSEInt != 0);
        int hasTruckScalesInt = in.readInt();
        this.hasTruckScales = (hasTruckScalesInt == -1) ? null : (hasTruckScalesInt != 0);
        int hasTruckRepairsInt = in.readInt();
        this.hasTruckRepairs = (hasTruckRepairsInt == -1) ? null : (hasTruckRepairsInt != 0);
        int hasTruckWashInt = in.readInt();
        this.hasTruckWash = (hasTruckWashInt == -1) ? null : (hasTruckWashInt != 0);
        final int showerStallsInt = in.readInt();
        this.showerStalls = (showerStallsInt == -1) ? null : showerStallsInt;
        final int parkingInt = in.readInt();
        this.parkingSpaces = (parkingInt == -1) ? null : parkingInt;
        final int parkingAvailableInt = in.readInt();
        this.parkingSpacesAvailable = (parkingAvailableInt == -1) ? null : parkingAvailableInt;
        // Long values are read with readLong to match the writeLong calls, with -1L as the marker.
        final long parkingTimeLong = in.readLong();
        this.parkingSpacesTimestamp = (parkingTimeLong == -1L) ? null : parkingTimeLong;
        this.restaurants = in.readString();
        final double gasU = in.readDouble();
        // Example: a price written as 1.459 returns as 1.459, while null, written as -1.0, returns
        // as null.
        this.gasPriceUnleaded = (gasU == -1.0) ? null : gasU;
        final double gasM = in.readDouble();
        this.gasPriceMidgrade = (gasM == -1.0) ? null : gasM;
        final double gasP = in.readDouble();
        this.gasPricePremium = (gasP == -1.0) ? null : gasP;
        final double gasD = in.readDouble();
        this.gasPriceDiesel = (gasD == -1.0) ? null : gasD;
        final int surveyInt = in.readInt();
        this.surveyIsOpen = (surveyInt == -1) ? null : surveyInt;
        final long surveyTimeLong = in.readLong();
        this.surveyTimestamp = (surveyTimeLong == -1L) ? null : surveyTimeLong;
        // The two JSON strings come last, after the survey timestamp, which follows the write
        // order rather than the constructor's parameter order.
        this.jsonPeriods = in.readString();
        this.jsonPreviousReports = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so the getClass check accepts exactly PoiAmenities instances.
        if (o == null || getClass() != o.getClass()) return false;
        final PoiAmenities that = (PoiAmenities) o;
        // Objects.equals treats two nulls as equal, so unknown matches unknown but not false or 0.
        if (!Objects.equals(hasWifi, that.hasWifi)) return false;
        if (!Objects.equals(hasTSE, that.hasTSE)) return false;
        if (!Objects.equals(hasTruckScales, that.hasTruckScales)) return false;
        if (!Objects.equals(hasTruckRepairs, that.hasTruckRepairs)) return false;
        if (!Objects.equals(hasTruckWash, that.hasTruckWash)) return false;
        if (!Objects.equals(showerStalls, that.showerStalls)) return false;
        if (!Objects.equals(parkingSpaces, that.parkingSpaces)) return false;
        if (!Objects.equals(parkingSpacesAvailable, that.parkingSpacesAvailable)) return false;
        if (!Objects.equals(parkingSpacesTimestamp, that.parkingSpacesTimestamp)) return false;
        if (!Objects.equals(restaurants, that.restaurants)) return false;
        // Double.equals compares bit patterns, so 0.0 and -0.0 differ here while NaN equals NaN.
        if (!Objects.equals(gasPriceUnleaded, that.gasPriceUnleaded)) return false;
        if (!Objects.equals(gasPriceMidgrade, that.gasPriceMidgrade)) return false;
        if (!Objects.equals(gasPricePremium, that.gasPricePremium)) return false;
        if (!Objects.equals(gasPriceDiesel, that.gasPriceDiesel)) return false;
        if (!Objects.equals(surveyIsOpen, that.surveyIsOpen)) return false;
        if (!Objects.equals(surveyTimestamp, that.surveyTimestamp)) return false;
        if (!Objects.equals(jsonPeriods, that.jsonPeriods)) return false;
        return Objects.equals(jsonPreviousReports, that.jsonPreviousReports);
    }

    @Override
    public int hashCode()
    {
        // Null fields add 0, and each step multiplies by 31, in the same field order as equals. A
        // field added to equals has to be added here too, or equal objects may hash differently.
        int result = (hasWifi != null ? hasWifi.hashCode() : 0);
        result = 31 * result + (hasTSE != null ? hasTSE.hashCode() : 0);
        result = 31 * result + (hasTruckScales != null ? hasTruckScales.hashCode() : 0);
        result = 31 * result + (hasTruckRepairs != null ? hasTruckRepairs.hashCode() : 0);
        result = 31 * result + (hasTruckWash != null ? hasTruckWash.hashCode() : 0);
        result = 31 * result + (showerStalls != null ? showerStalls.hashCode() : 0);
        result = 31 * result + (parkingSpaces != null ? parkingSpaces.hashCode() : 0);
        result = 31 * result + (parkingSpacesAvailable != null ? parkingSpacesAvailable.hashCode() : 0);
        result = 31 * result + (parkingSpacesTimestamp != null ? parkingSpacesTimestamp.hashCode() : 0);
        result = 31 * result + (restaurants != null ? restaurants.hashCode() : 0);
        result = 31 * result + (gasPriceUnleaded != null ? gasPriceUnleaded.hashCode() : 0);
        result = 31 * result + (gasPriceMidgrade != null ? gasPriceMidgrade.hashCode() : 0);
        result = 31 * result + (gasPricePremium != null ? gasPricePremium.hashCode() : 0);
        result = 31 * result + (gasPriceDiesel != null ? gasPriceDiesel.hashCode() : 0);
        result = 31 * result + (surveyIsOpen != null ? surveyIsOpen.hashCode() : 0);
        result = 31 * result + (surveyTimestamp != null ? surveyTimestamp.hashCode() : 0);
        result = 31 * result + (jsonPeriods != null ? jsonPeriods.hashCode() : 0);
        result = 31 * result + (jsonPreviousReports != null ? jsonPreviousReports.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Only restaurants is wrapped in quotes. The two JSON strings are printed bare, and null
        // fields print as "null".
        return "PoiAmenities{" +
                "hasWifi=" + hasWifi +
                ", hasTSE=" + hasTSE +
                ", hasTruckScales=" + hasTruckScales +
                ", hasTruckRepairs=" + hasTruckRepairs +
                ", hasTruckWash=" + hasTruckWash +
                ", showerStalls=" + showerStalls +
                ", parkingSpaces=" + parkingSpaces +
                ", parkingSpacesAvailable=" + parkingSpacesAvailable +
                ", parkingSpacesTimestamp=" + parkingSpacesTimestamp +
                ", restaurants='" + restaurants + '\'' +
                ", gasPriceUnleaded=" + gasPriceUnleaded +
                ", gasPriceMidgrade=" + gasPriceMidgrade +
                ", gasPricePremium=" + gasPricePremium +
                ", gasPriceDiesel=" + gasPriceDiesel +
                ", surveyIsOpen=" + surveyIsOpen +
                ", surveyTimestamp=" + surveyTimestamp +
                ", jsonPeriods=" + jsonPeriods +
                ", jsonPreviousReports=" + jsonPreviousReports +
                '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The nested ternary gives -1 for null, 1 for true and 0 for false, the codes the Parcel
        // constructor expects.
        dest.writeInt(hasWifi == null ? -1 : hasWifi ? 1 : 0);
        dest.writeInt(hasTSE == null ? -1 : hasTSE ? 1 : 0);
        dest.writeInt(hasTruckScales == null ? -1 : hasTruckScales ? 1 : 0);
        dest.writeInt(hasTruckRepairs == null ? -1 : hasTruckRepairs ? 1 : 0);
        dest.writeInt(hasTruckWash == null ? -1 : hasTruckWash ? 1 : 0);
        // Non-null Integers are unboxed; the reader maps -1 back to null.
        dest.writeInt(showerStalls == null ? -1 : showerStalls);
        dest.writeInt(parkingSpaces == null ? -1 : parkingSpaces);
        dest.writeInt(parkingSpacesAvailable == null ? -1 : parkingSpacesAvailable);
        dest.writeLong(parkingSpacesTimestamp == null ? -1L : parkingSpacesTimestamp);
        // Strings go in directly, since writeString records null itself.
        dest.writeString(restaurants);
        dest.writeDouble(gasPriceUnleaded == null ? -1.0 : gasPriceUnleaded);
        dest.writeDouble(gasPriceMidgrade == null ? -1.0 : gasPriceMidgrade);
        dest.writeDouble(gasPricePremium == null ? -1.0 : gasPricePremium);
        dest.writeDouble(gasPriceDiesel == null ? -1.0 : gasPriceDiesel);
        dest.writeInt(surveyIsOpen == null ? -1 : surveyIsOpen);
        // The int literal -1 is widened to long here, giving the same -1L marker as the parking
        // timestamp.
        dest.writeLong(surveyTimestamp == null ? -1 : surveyTimestamp);
        dest.writeString(jsonPeriods);
        dest.writeString(jsonPreviousReports);
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<PoiAmenities> CREATOR = new Parcelable.Creator<PoiAmenities>() {
        @Override
        public PoiAmenities createFromParcel(final Parcel source)
        {
            return new PoiAmenities(source);
        }

        @Override
        public PoiAmenities[] newArray(final int size)
        {
            // Returns an array of nulls for the Parcel machinery to fill.
            return new PoiAmenities[size];
        }
    };

    public static final class Builder
    {
        /**
         * All fields start null, so anything a caller does not set is built as unknown.
         */
        public Boolean hasWifi;
        public Boolean hasTSE;
        public Boolean hasTruckScales;
        public Boolean hasTruckRepairs;
        public Boolean hasTruckWash;
        public Integer showerStalls;
        public Integer parkingSpaces;
        public Integer parkingSpacesAvailable;
        public Long parkingSpacesTimestamp;
        public String restaurants;
        public Double gasPriceUnleaded;
        public Double gasPriceMidgrade;
        public Double gasPricePremium;
        public Double gasPriceDiesel;
        public Integer surveyIsOpen;
        public Long surveyTimestamp;
        public String jsonPeriods;
        public String jsonPreviousReports;

        public Builder()
        {}

        /**
         * Copies the current field values into a new instance. The builder is not cleared, so it
         * can be changed and built again.
         */
        public final PoiAmenities build()
        {
            // Arguments follow the constructor's parameter order, with surveyTimestamp before the
            // two JSON strings.
            return new PoiAmenities(
                    hasWifi,
                    hasTSE,
                    hasTruckScales,
                    hasTruckRepairs,
                    hasTruckWash,
                    showerStalls,
                    parkingSpaces,
                    parkingSpacesAvailable,
                    parkingSpacesTimestamp,
                    restaurants,
                    gasPriceUnleaded,
                    gasPriceMidgrade,
                    gasPricePremium,
                    gasPriceDiesel,
                    surveyIsOpen,
                    surveyTimestamp,
                    jsonPeriods,
                    jsonPreviousReports
            );
        }
    }
}
