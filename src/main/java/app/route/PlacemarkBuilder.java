/*
 * A field-by-field mutable holder for the values a Placemark takes, with no validation and no
 * methods.
 */
package app.route;

import com.albetia.route_lib.model.LatLon;

public final class PlacemarkBuilder
{
	public String targetName;
	public String exitName;
	public Integer exitOrdinal;
	public String dayMask;
	public String monthMask;
	public Double slope;
	public Double elevation;
	public int type;
	public String laneInfo;
	/**
	 * Final and set to -1 by the constructor, so every builder reports -1 here, unlike the 0
	 * Placemark uses for no lane info.
	 */
	public final int laneInfoTotal;
	public final int laneInfoStart;
	public final int laneInfoEnd;
	public final int laneIndex;
	public double distToDest;
	public double timeToDest;
	public LatLon position;
	public Integer routeShapeId;
	/**
	 * Three slots per array match the indices 0 to 2 that the Placemark constructor reads.
	 */
	public final Integer[] hwyShieldTypes = { null, null, null };
	public final String[] hwyShieldRtNums = { null, null, null };
	public final String[] hwyShieldHeadings = { null, null, null };
	public final String[] hwyShieldAuxes = { null, null, null };

	public PlacemarkBuilder()
	{
		laneInfoTotal = -1;
		laneInfoStart = -1;
		laneInfoEnd = -1;
		laneIndex = -1;
	}
}
