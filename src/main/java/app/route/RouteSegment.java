/*
 * Holds one route segment as final fields: instruction text, positions, headings, road names,
 * distances, times, speeds and five Placemark references. Segments can also be passed across
 * Android Parcels. The copy constructor forwards every field of another segment to the main
 * constructor. writeToParcel and the Parcel constructor share one fixed field order, since each
 * side handles exactly the sequence the other produces.
 */
package app.route;

import android.os.Parcel;
import android.os.Parcelable;

import app.billing.ParcelCreator;
import app.core.ParcelUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

@SuppressWarnings("UnusedDeclaration")
public final class RouteSegment implements Parcelable
{
	public final int stepIndex;
	public final String instruction;
	public final LatLon position;
	public final float initialHeading;
	public final float finalHeading;
	public final int turnType;
	public final int roadClass;
	public final LatLon endPosition;
	public final double distance;
	public final int laneCount;
	public final LatLon nextPosition;
	public final String roadName;
	public final String refName;
	public final int shapeId;
	public final Placemark startPlacemark;
	public final double length;
	public final double duration;
	public final Placemark viaPlacemark;
	public final double cost;
	public final double travelTime;
	public final Placemark endPlacemark;
	public final double slope;
	public final double elevation;
	public final Placemark destPlacemark;
	public final double distToDest;
	public final double timeToDest;
	public final Placemark nextPlacemark;
	public final GeoPlace geoPlace;
	public final double minSpeed;
	public final double maxSpeed;
	public final String timeZoneId;
	public final long timestamp;

	/**
	 * Copies references, not objects, so the new segment shares the same LatLon, Placemark and
	 * GeoPlace instances as other. A null other throws NullPointerException on the first field
	 * access.
	 */
	public RouteSegment( RouteSegment other )
	{
		this(
			other.stepIndex,
			other.instruction,
			other.position,
			other.initialHeading,
			other.finalHeading,
			other.turnType,
			other.roadClass,
			other.endPosition,
			other.distance,
			other.laneCount,
			other.nextPosition,
			other.roadName,
			other.refName,
			other.shapeId,
			other.startPlacemark,
			other.length,
			other.duration,
			other.viaPlacemark,
			other.cost,
			other.travelTime,
			other.endPlacemark,
			other.slope,
			other.elevation,
			other.destPlacemark,
			other.distToDest,
			other.timeToDest,
			other.nextPlacemark,
			other.geoPlace,
			other.minSpeed,
			other.maxSpeed,
			other.timeZoneId,
			other.timestamp
		);
	}

	//
	// Parcelable implementation
	//

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Positions, placemarks and geoPlace go through writeParcelable, so each Placemark writes its
	 * full field list at its own slot. The order here is the contract the Parcel constructor
	 * depends on, and a field added to one side needs the matching read or write at the same
	 * position on the other.
	 */
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeInt(stepIndex);
		dest.writeString(instruction);
		dest.writeParcelable(position, flags);
		dest.writeFloat(initialHeading);
		dest.writeFloat(finalHeading);
		dest.writeInt(turnType);
		dest.writeInt(roadClass);
		dest.writeParcelable(endPosition, flags);
		dest.writeDouble(distance);
		dest.writeInt(laneCount);
		dest.writeParcelable(nextPosition, flags);
		dest.writeString(roadName);
		dest.writeString(refName);
		dest.writeInt(shapeId);
		dest.writeParcelable(startPlacemark, flags);
		dest.writeDouble(length);
		dest.writeDouble(duration);
		dest.writeParcelable(viaPlacemark, flags);
		dest.writeDouble(cost);
		dest.writeDouble(travelTime);
		dest.writeParcelable(endPlacemark, flags);
		dest.writeDouble(slope);
		dest.writeDouble(elevation);
		dest.writeParcelable(destPlacemark, flags);
		dest.writeDouble(distToDest);
		dest.writeDouble(timeToDest);
		dest.writeParcelable(nextPlacemark, flags);
		dest.writeParcelable(geoPlace, flags);
		dest.writeDouble(minSpeed);
		dest.writeDouble(maxSpeed);
		dest.writeString(timeZoneId);
		dest.writeLong(timestamp);
	}

	/**
	 * Arguments are matched by position alone, and many neighbours share a type, such as the runs
	 * of doubles, the five Placemarks and the three LatLons. Swapping two of them still compiles
	 * and silently stores values in the wrong fields. The startHeading parameter is stored in
	 * initialHeading.
	 */
	public RouteSegment( int stepIndex, String instruction, LatLon position, float startHeading, float finalHeading, int turnType, int roadClass, LatLon endPosition, double distance, int laneCount, LatLon nextPosition, String roadName, String refName, int shapeId, Placemark startPlacemark, double length, double duration, Placemark viaPlacemark, double cost, double travelTime, Placemark endPlacemark, double slope, double elevation, Placemark destPlacemark, double distToDest, double timeToDest, Placemark nextPlacemark, GeoPlace geoPlace, double minSpeed, double maxSpeed, String timeZoneId, long timestamp )
	{
		this.stepIndex = stepIndex;
		this.instruction = instruction;
		this.position = position;
		this.initialHeading = startHeading;
		this.finalHeading = finalHeading;
		this.turnType = turnType;
		this.roadClass = roadClass;
		this.endPosition = endPosition;
		this.distance = distance;
		this.laneCount = laneCount;
		this.nextPosition = nextPosition;
		this.roadName = roadName;
		this.refName = refName;
		this.shapeId = shapeId;
		this.startPlacemark = startPlacemark;
		this.length = length;
		this.duration = duration;
		this.viaPlacemark = viaPlacemark;
		this.cost = cost;
		this.travelTime = travelTime;
		this.endPlacemark = endPlacemark;
		this.slope = slope;
		this.elevation = elevation;
		this.destPlacemark = destPlacemark;
		this.distToDest = distToDest;
		this.timeToDest = timeToDest;
		this.nextPlacemark = nextPlacemark;
		this.geoPlace = geoPlace;
		this.minSpeed = minSpeed;
		this.maxSpeed = maxSpeed;
		this.timeZoneId = timeZoneId;
		this.timestamp = timestamp;
	}

	/**
	 * Reads fields in writeToParcel's order. Each nested object is read with the class loader and
	 * class of the type written at that slot, so a reordered write would hand, for example, a
	 * Placemark's bytes to the LatLon read.
	 */
	public RouteSegment( Parcel source )
	{
		this.stepIndex = source.readInt();
		this.instruction = source.readString();
		this.position = ParcelUtils.readParcelable(source, LatLon.class.getClassLoader(), LatLon.class);
		this.initialHeading = source.readFloat();
		this.finalHeading = source.readFloat();
		this.turnType = source.readInt();
		this.roadClass = source.readInt();
		this.endPosition = ParcelUtils.readParcelable(source, LatLon.class.getClassLoader(), LatLon.class);
		this.distance = source.readDouble();
		this.laneCount = source.readInt();
		this.nextPosition = ParcelUtils.readParcelable(source, LatLon.class.getClassLoader(), LatLon.class);
		this.roadName = source.readString();
		this.refName = source.readString();
		this.shapeId = source.readInt();
		this.startPlacemark = ParcelUtils.readParcelable(source, Placemark.class.getClassLoader(), Placemark.class);
		this.length = source.readDouble();
		this.duration = source.readDouble();
		this.viaPlacemark = ParcelUtils.readParcelable(source, Placemark.class.getClassLoader(), Placemark.class);
		this.cost = source.readDouble();
		this.travelTime = source.readDouble();
		this.endPlacemark = ParcelUtils.readParcelable(source, Placemark.class.getClassLoader(), Placemark.class);
		this.slope = source.readDouble();
		this.elevation = source.readDouble();
		this.destPlacemark = ParcelUtils.readParcelable(source, Placemark.class.getClassLoader(), Placemark.class);
		this.distToDest = source.readDouble();
		this.timeToDest = source.readDouble();
		this.nextPlacemark = ParcelUtils.readParcelable(source, Placemark.class.getClassLoader(), Placemark.class);
		this.geoPlace = ParcelUtils.readParcelable(source, GeoPlace.class.getClassLoader(), GeoPlace.class);
		this.minSpeed = source.readDouble();
		this.maxSpeed = source.readDouble();
		this.timeZoneId = source.readString();
		this.timestamp = source.readLong();
	}

	/**
	 * Android looks up this public static CREATOR field by name whenever it rebuilds a
	 * RouteSegment from a Parcel.
	 */
	public static final Parcelable.Creator<RouteSegment> CREATOR = new ParcelCreator( 7 );
}
