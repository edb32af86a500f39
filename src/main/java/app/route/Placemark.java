/*
 * Holds one route placemark as 43 final fields: names, masks, slope and elevation, lane info,
 * distances and times to the destination, the next point and the via points, three highway shield
 * groups and location. Placemark objects can also be passed across Android Parcels. The main
 * constructor copies its arguments and derives three lane counters by parsing laneInfo. The Parcel
 * constructor instead reads every field, the derived counters included, in exactly the order
 * writeToParcel writes them. equals and hashCode cover the same 43 fields, so equal placemarks
 * behave as one key in maps and sets.
 */
package app.route;

import android.os.Parcel;
import android.os.Parcelable;

import app.billing.ParcelCreator;
import util.DialogBuilder;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

import java.util.Objects;

@SuppressWarnings("UnusedDeclaration")
public final class Placemark implements Parcelable
{
	public final String targetName;
	public final String exitName;
	/**
	 * Boxed Integer and Double fields such as this one may be null, and equals and hashCode accept
	 * that through Objects.equals and a hash of 0; primitive fields have no absent state.
	 */
	public final Integer exitOrdinal;
	public final String dayMask;
	public final String monthMask;
	public final Double slope;
	public final Double elevation;
	public final int type;
	/**
	 * The raw text the three laneInfo counters below are parsed from, kept unchanged even when
	 * parsing rejects it.
	 */
	public final String laneInfo;
	public final double distToDest;
	public final double timeToDest;
	public final LatLon position;
	public final int routeShapeId;
	public final float initialHeading;
	public final float finalHeading;
	public final GeoPlace geoPlace;
	public final int index;
	public final double distToNext;
	public final double timeToNext;
	public final int nextVia;
	public final double distToNextVia;
	public final double timeToNextVia;
	public final int prevVia;
	public final String timeZoneId;
	/**
	 * The three shield groups are filled from array slots 0, 1 and 2 of the constructor's shield
	 * arrays, so group 1 always comes from slot 0.
	 */
	public final Integer hwyShieldType1;
	public final String hwyShieldRtNum1;
	public final String hwyShieldHeading1;
	public final String hwyShieldAux1;
	public final Integer hwyShieldType2;
	public final String hwyShieldRtNum2;
	public final String hwyShieldHeading2;
	public final String hwyShieldAux2;
	public final Integer hwyShieldType3;
	public final String hwyShieldRtNum3;
	public final String hwyShieldHeading3;
	public final String hwyShieldAux3;
	public final String country;
	public final String region;
	public final int layoverTime;
	public final Integer sharpTurn;
	/**
	 * Stays 0 together with start and end whenever laneInfo is missing or rejected by the
	 * constructor's checks.
	 */
	public final int laneInfoTotal;
	public final int laneInfoStart;
	public final int laneInfoEnd;

	/**
	 * Each of the four shield arrays needs at least three elements; a null or shorter array makes
	 * this constructor throw before the object exists. Elements may themselves be null.
	 */
	public Placemark( String targetName, String exitName, Integer exitOrdinal, String dayMask, String monthMask, Double slope, Double elevation, int type, String laneInfo, double distToDest, double timeToDest, LatLon position, int routeShapeId, float initialHeading, float finalHeading, GeoPlace geoPlace, int index, double distToNext, double timeToNext, int nextVia, double distToNextVia, double timeToNextVia, int prevVia, String timeZoneId, Integer[] hwyShieldTypes, String[] hwyShieldRtNums, String[] hwyShieldHeadings, String[] hwyShieldAuxes, String country, String region, int layoverTime, Integer sharpTurn )
	{
		this.targetName = targetName;
		this.exitName = exitName;
		this.exitOrdinal = exitOrdinal;
		this.dayMask = dayMask;
		this.monthMask = monthMask;
		this.slope = slope;
		this.elevation = elevation;
		this.type = type;
		this.laneInfo = laneInfo;

		// These zeros are kept when laneInfo is null, empty, has fewer than three comma-separated
		// parts, or fails parsing or validation.
		int laneInfoTotal = 0;
		int laneInfoStart = 0;
		int laneInfoEnd = 0;

		if( laneInfo != null && !laneInfo.isEmpty() )
		{
			// split drops trailing empty strings, so "4,2," yields only two parts and leaves all
			// counters at 0; any parts after the third are ignored.
			String[] parts = laneInfo.split( "," );

			if( parts.length > 2 )
			{
				try
				{
					// parseInt accepts no surrounding spaces, so "4, 2, 3" throws on " 2" and
					// falls into the reset below.
					laneInfoTotal = Integer.parseInt(parts[0]);
					laneInfoStart = Integer.parseInt(parts[1]);
					laneInfoEnd = Integer.parseInt(parts[2]);

					// Rejects a single lane, a range spanning every lane, a reversed range and an
					// end past the total. For example, "4,2,3" is kept; "1,1,1" fails on one lane;
					// "4,1,4" fails because 1 to 4 covers all lanes; "3,3,2" fails on start > end;
					// "3,2,5" fails on end > total. A total of 0 or less skips every check, so
					// "0,5,2" keeps 0, 5 and 2.
					if( laneInfoTotal > 0 && (laneInfoTotal == 1 || (laneInfoStart == 1 && laneInfoEnd == laneInfoTotal) || laneInfoStart > laneInfoEnd || laneInfoEnd > laneInfoTotal) )
						throw new NumberFormatException( "bad lane info" );
				}
				catch( NumberFormatException e )
				{
					// Throwing NumberFormatException above routes failed checks into this same
					// reset as unparsable numbers, so a partly parsed triple, such as a valid
					// total with a bad end, is never kept.
					laneInfoTotal = 0; // no laneInfo
					laneInfoStart = 0;
					laneInfoEnd = 0;
				}
			}
		}

		this.laneInfoTotal = laneInfoTotal;
		this.laneInfoStart = laneInfoStart;
		this.laneInfoEnd = laneInfoEnd;

		this.distToDest = distToDest;
		this.timeToDest = timeToDest;
		this.position = position;
		this.routeShapeId = routeShapeId;
		this.initialHeading = initialHeading;
		this.finalHeading = finalHeading;
		this.geoPlace = geoPlace;
		this.index = index;
		this.distToNext = distToNext;
		this.timeToNext = timeToNext;
		this.nextVia = nextVia;
		this.distToNextVia = distToNextVia;
		this.timeToNextVia = timeToNextVia;
		this.prevVia = prevVia;
		this.timeZoneId = timeZoneId;
		this.hwyShieldType1 = hwyShieldTypes[0];
		this.hwyShieldType2 = hwyShieldTypes[1];
		this.hwyShieldType3 = hwyShieldTypes[2];
		this.hwyShieldRtNum1 = hwyShieldRtNums[0];
		this.hwyShieldRtNum2 = hwyShieldRtNums[1];
		this.hwyShieldRtNum3 = hwyShieldRtNums[2];
		this.hwyShieldHeading1 = hwyShieldHeadings[0];
		this.hwyShieldHeading2 = hwyShieldHeadings[1];
		this.hwyShieldHeading3 = hwyShieldHeadings[2];
		this.hwyShieldAux1 = hwyShieldAuxes[0];
		this.hwyShieldAux2 = hwyShieldAuxes[1];
		this.hwyShieldAux3 = hwyShieldAuxes[2];
		this.country = country;
		this.region = region;
		this.layoverTime = layoverTime;
		this.sharpTurn = sharpTurn;
	}

	//
	// Parcelable implementation
	//

	@Override
	public int describeContents()
	{
		// 0 tells Android that the flattened data contains no file descriptors.
		return 0;
	}

	/**
	 * Primitive fields are compared before the object fields, so most mismatches return early.
	 * Double.compare and Float.compare treat NaN as equal to NaN and 0.0 as different from -0.0,
	 * unlike ==, and Objects.equals treats two nulls as equal.
	 */
	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		// getClass() rules out other classes entirely.
		if( o == null || getClass() != o.getClass() ) return false;

		Placemark that = (Placemark)o;

		if( type != that.type ) return false;
		if( laneInfoTotal != that.laneInfoTotal ) return false;
		if( laneInfoStart != that.laneInfoStart ) return false;
		if( laneInfoEnd != that.laneInfoEnd ) return false;
		if( Double.compare( that.distToDest, distToDest ) != 0 ) return false;
		if( Double.compare( that.timeToDest, timeToDest ) != 0 ) return false;
		if( routeShapeId != that.routeShapeId ) return false;
		if( Float.compare( that.initialHeading, initialHeading ) != 0 ) return false;
		if( Float.compare( that.finalHeading, finalHeading ) != 0 ) return false;
		if( index != that.index ) return false;
		if( Double.compare( that.distToNext, distToNext ) != 0 ) return false;
		if( Double.compare( that.timeToNext, timeToNext ) != 0 ) return false;
		if( nextVia != that.nextVia ) return false;
		if( Double.compare( that.distToNextVia, distToNextVia ) != 0 ) return false;
		if( Double.compare( that.timeToNextVia, timeToNextVia ) != 0 ) return false;
		if( prevVia != that.prevVia ) return false;
		if( layoverTime != that.layoverTime ) return false;
		if( !Objects.equals( targetName, that.targetName ) ) return false;
		if( !Objects.equals( exitName, that.exitName ) ) return false;
		if( !Objects.equals( exitOrdinal, that.exitOrdinal ) ) return false;
		if( !Objects.equals( dayMask, that.dayMask ) ) return false;
		if( !Objects.equals( monthMask, that.monthMask ) ) return false;
		if( !Objects.equals( slope, that.slope ) ) return false;
		if( !Objects.equals( elevation, that.elevation ) ) return false;
		if( !Objects.equals( laneInfo, that.laneInfo ) ) return false;
		if( !Objects.equals( position, that.position ) ) return false;
		if( !Objects.equals( geoPlace, that.geoPlace ) ) return false;
		if( !Objects.equals( timeZoneId, that.timeZoneId ) ) return false;
		if( !Objects.equals( hwyShieldType1, that.hwyShieldType1 ) ) return false;
		if( !Objects.equals( hwyShieldType2, that.hwyShieldType2 ) ) return false;
		if( !Objects.equals( hwyShieldType3, that.hwyShieldType3 ) ) return false;
		if( !Objects.equals( hwyShieldRtNum1, that.hwyShieldRtNum1 ) ) return false;
		if( !Objects.equals( hwyShieldRtNum2, that.hwyShieldRtNum2 ) ) return false;
		if( !Objects.equals( hwyShieldRtNum3, that.hwyShieldRtNum3 ) ) return false;
		if( !Objects.equals( hwyShieldHeading1, that.hwyShieldHeading1 ) ) return false;
		if( !Objects.equals( hwyShieldHeading2, that.hwyShieldHeading2 ) ) return false;
		if( !Objects.equals( hwyShieldHeading3, that.hwyShieldHeading3 ) ) return false;
		if( !Objects.equals( hwyShieldAux1, that.hwyShieldAux1 ) ) return false;
		if( !Objects.equals( hwyShieldAux2, that.hwyShieldAux2 ) ) return false;
		if( !Objects.equals( hwyShieldAux3, that.hwyShieldAux3 ) ) return false;
		if( !Objects.equals( country, that.country ) ) return false;
		if( !Objects.equals( region, that.region ) ) return false;
		return Objects.equals( sharpTurn, that.sharpTurn );
	}

	/**
	 * Combines exactly the fields equals compares, each step multiplying by 31, with null
	 * references adding 0, so placemarks that are equal always get the same hash.
	 */
	@Override
	public int hashCode()
	{
		int result;
		long temp;
		result = targetName != null ? targetName.hashCode() : 0;
		result = 31 * result + (exitName != null ? exitName.hashCode() : 0);
		result = 31 * result + (exitOrdinal != null ? exitOrdinal.hashCode() : 0);
		result = 31 * result + (dayMask != null ? dayMask.hashCode() : 0);
		result = 31 * result + (monthMask != null ? monthMask.hashCode() : 0);
		result = 31 * result + (slope != null ? slope.hashCode() : 0);
		result = 31 * result + (elevation != null ? elevation.hashCode() : 0);
		result = 31 * result + type;
		result = 31 * result + (laneInfo != null ? laneInfo.hashCode() : 0);
		result = 31 * result + laneInfoTotal;
		result = 31 * result + laneInfoStart;
		result = 31 * result + laneInfoEnd;
		// Each double is folded to 32 bits by XOR-ing the high and low halves of its bit pattern;
		// for 1.0 the bits 0x3FF0000000000000 give 0x3FF00000.
		temp = Double.doubleToLongBits( distToDest );
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits( timeToDest );
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		result = 31 * result + (position != null ? position.hashCode() : 0);
		result = 31 * result + routeShapeId;
		// -0.0f is not != +0.0f, so both zeros hash to 0 although equals, through Float.compare,
		// tells them apart; unequal objects sharing a hash is allowed.
		result = 31 * result + (initialHeading != +0.0f ? Float.floatToIntBits( initialHeading ) : 0);
		result = 31 * result + (finalHeading != +0.0f ? Float.floatToIntBits( finalHeading ) : 0);
		result = 31 * result + (geoPlace != null ? geoPlace.hashCode() : 0);
		result = 31 * result + index;
		temp = Double.doubleToLongBits( distToNext );
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits( timeToNext );
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		result = 31 * result + nextVia;
		temp = Double.doubleToLongBits( distToNextVia );
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits( timeToNextVia );
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		result = 31 * result + prevVia;
		result = 31 * result + (timeZoneId != null ? timeZoneId.hashCode() : 0);
		result = 31 * result + (hwyShieldType1 != null ? hwyShieldType1.hashCode() : 0);
		result = 31 * result + (hwyShieldType2 != null ? hwyShieldType2.hashCode() : 0);
		result = 31 * result + (hwyShieldType3 != null ? hwyShieldType3.hashCode() : 0);
		result = 31 * result + (hwyShieldRtNum1 != null ? hwyShieldRtNum1.hashCode() : 0);
		result = 31 * result + (hwyShieldRtNum2 != null ? hwyShieldRtNum2.hashCode() : 0);
		result = 31 * result + (hwyShieldRtNum3 != null ? hwyShieldRtNum3.hashCode() : 0);
		result = 31 * result + (hwyShieldHeading1 != null ? hwyShieldHeading1.hashCode() : 0);
		result = 31 * result + (hwyShieldHeading2 != null ? hwyShieldHeading2.hashCode() : 0);
		result = 31 * result + (hwyShieldHeading3 != null ? hwyShieldHeading3.hashCode() : 0);
		result = 31 * result + (hwyShieldAux1 != null ? hwyShieldAux1.hashCode() : 0);
		result = 31 * result + (hwyShieldAux2 != null ? hwyShieldAux2.hashCode() : 0);
		result = 31 * result + (hwyShieldAux3 != null ? hwyShieldAux3.hashCode() : 0);
		result = 31 * result + (country != null ? country.hashCode() : 0);
		result = 31 * result + (region != null ? region.hashCode() : 0);
		result = 31 * result + layoverTime;
		result = 31 * result + (sharpTurn != null ? sharpTurn.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		// String fields appear in single quotes and boxed or primitive values bare, and the
		// derived lane counters are printed next to the raw laneInfo.
		return "Placemark{" +
				"targetName='" + targetName + '\'' +
				", exitName='" + exitName + '\'' +
				", exitOrdinal=" + exitOrdinal +
				", dayMask='" + dayMask + '\'' +
				", monthMask='" + monthMask + '\'' +
				", slope=" + slope +
				", elevation=" + elevation +
				", type=" + type +
				", laneInfo='" + laneInfo + '\'' +
				", laneInfoTotal=" + laneInfoTotal +
				", laneInfoStart=" + laneInfoStart +
				", laneInfoEnd=" + laneInfoEnd +
				", distToDest=" + distToDest +
				", timeToDest=" + timeToDest +
				", position=" + position +
				", routeShapeId=" + routeShapeId +
				", initialHeading=" + initialHeading +
				", finalHeading=" + finalHeading +
				", geoPlace=" + geoPlace +
				", index=" + index +
				", distToNext=" + distToNext +
				", timeToNext=" + timeToNext +
				", nextVia=" + nextVia +
				", distToNextVia=" + distToNextVia +
				", timeToNextVia=" + timeToNextVia +
				", prevVia=" + prevVia +
				", timeZoneId='" + timeZoneId + '\'' +
				", hwyShieldType1=" + hwyShieldType1 +
				", hwyShieldType2=" + hwyShieldType2 +
				", hwyShieldType3=" + hwyShieldType3 +
				", hwyShieldRtNum1='" + hwyShieldRtNum1 + '\'' +
				", hwyShieldRtNum2='" + hwyShieldRtNum2 + '\'' +
				", hwyShieldRtNum3='" + hwyShieldRtNum3 + '\'' +
				", hwyShieldHeading1='" + hwyShieldHeading1 + '\'' +
				", hwyShieldHeading2='" + hwyShieldHeading2 + '\'' +
				", hwyShieldHeading3='" + hwyShieldHeading3 + '\'' +
				", hwyShieldAux1='" + hwyShieldAux1 + '\'' +
				", hwyShieldAux2='" + hwyShieldAux2 + '\'' +
				", hwyShieldAux3='" + hwyShieldAux3 + '\'' +
				", country='" + country + '\'' +
				", region='" + region + '\'' +
				", layoverTime=" + layoverTime +
				", sharpTurn=" + sharpTurn +
				'}';
	}

	/**
	 * Writes every field in a fixed order that the Parcel constructor reads back one for one.
	 * Adding, removing or reordering a field must be done at the same position in both places, or
	 * every later field is read from the wrong bytes. Most values go through the DialogBuilder
	 * wrapper, while position, both headings and geoPlace are written straight to dest.
	 */
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// The Parcel constructor builds its DialogBuilder the same way before reading.
		DialogBuilder b = new DialogBuilder( dest, 12 );
		b.writeString(targetName);
		b.writeString(exitName);
		b.writeInteger(exitOrdinal);
		b.writeString(dayMask);
		b.writeString(monthMask);
		b.writeDoubleObject(slope);
		b.writeDoubleObject(elevation);
		b.writeInt(type);
		b.writeString(laneInfo);
		b.writeInt(laneInfoTotal);
		b.writeInt(laneInfoStart);
		b.writeInt(laneInfoEnd);
		b.writeDouble(distToDest);
		b.writeDouble(timeToDest);
		// writeParcelable stores the object's class name ahead of its data, which is why the
		// reader must supply a class loader.
		dest.writeParcelable(position, flags);
		b.writeInt(routeShapeId);
		dest.writeFloat(initialHeading);
		dest.writeFloat(finalHeading);
		dest.writeParcelable(geoPlace, flags);
		b.writeInt(index);
		b.writeDouble(distToNext);
		b.writeDouble(timeToNext);
		b.writeInt(nextVia);
		b.writeDouble(distToNextVia);
		b.writeDouble(timeToNextVia);
		b.writeInt(prevVia);
		b.writeString(timeZoneId);
		b.writeInteger(hwyShieldType1);
		b.writeString(hwyShieldRtNum1);
		b.writeString(hwyShieldHeading1);
		b.writeString(hwyShieldAux1);
		b.writeInteger(hwyShieldType2);
		b.writeString(hwyShieldRtNum2);
		b.writeString(hwyShieldHeading2);
		b.writeString(hwyShieldAux2);
		b.writeInteger(hwyShieldType3);
		b.writeString(hwyShieldRtNum3);
		b.writeString(hwyShieldHeading3);
		b.writeString(hwyShieldAux3);
		b.writeString(country);
		b.writeString(region);
		b.writeInt(layoverTime);
		b.writeInteger(sharpTurn);
	}

	/**
	 * Restores a placemark in writeToParcel's field order. The lane counters are taken as written
	 * rather than re-derived from laneInfo, so the main constructor's parsing and checks do not
	 * run here.
	 */
	public Placemark( Parcel in )
	{
		DialogBuilder b = new DialogBuilder( in, 12 );
		this.targetName = in.readString();
		this.exitName = in.readString();
		this.exitOrdinal = b.readInteger();
		this.dayMask = in.readString();
		this.monthMask = in.readString();
		this.slope = b.readDoubleObject();
		this.elevation = b.readDoubleObject();
		this.type = in.readInt();
		this.laneInfo = in.readString();
		this.laneInfoTotal = in.readInt();
		this.laneInfoStart = in.readInt();
		this.laneInfoEnd = in.readInt();
		this.distToDest = in.readDouble();
		this.timeToDest = in.readDouble();
		// LatLon's class loader lets the parcel resolve the class name stored by writeParcelable.
		this.position = in.readParcelable(LatLon.class.getClassLoader());
		this.routeShapeId = in.readInt();
		this.initialHeading = in.readFloat();
		this.finalHeading = in.readFloat();
		this.geoPlace = in.readParcelable(GeoPlace.class.getClassLoader());
		this.index = in.readInt();
		this.distToNext = in.readDouble();
		this.timeToNext = in.readDouble();
		this.nextVia = in.readInt();
		this.distToNextVia = in.readDouble();
		this.timeToNextVia = in.readDouble();
		this.prevVia = in.readInt();
		this.timeZoneId = in.readString();
		this.hwyShieldType1 = b.readInteger();
		this.hwyShieldRtNum1 = in.readString();
		this.hwyShieldHeading1 = in.readString();
		this.hwyShieldAux1 = in.readString();
		this.hwyShieldType2 = b.readInteger();
		this.hwyShieldRtNum2 = in.readString();
		this.hwyShieldHeading2 = in.readString();
		this.hwyShieldAux2 = in.readString();
		this.hwyShieldType3 = b.readInteger();
		this.hwyShieldRtNum3 = in.readString();
		this.hwyShieldHeading3 = in.readString();
		this.hwyShieldAux3 = in.readString();
		this.country = in.readString();
		this.region = in.readString();
		this.layoverTime = in.readInt();
		this.sharpTurn = b.readInteger();
	}

	/**
	 * Android looks up this public static CREATOR field by name whenever it rebuilds a Placemark
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<Placemark> CREATOR = new ParcelCreator( 8 );
}
