/*
 * Pairs a place with a sort order, a rank, a creation time and a notified flag. Instances are
 * ordered by creation time, and equal places are treated as the same.
 */
package app.location;

import com.albetia.route_lib.model.GeoPlace;

public final class TimedPlace implements Comparable {
	
	public final GeoPlace place;
	public final int sortOrder;
	public final long createdAt;
	public final int rank;
	public boolean notified = false;
	
	public TimedPlace(GeoPlace place, int sortOrder, int rank) {
		this.place = place;
		this.sortOrder = sortOrder;
		this.rank = rank;
		// createdAt is stamped at construction, so the ordering follows creation sequence.
		createdAt = System.currentTimeMillis();
	}

    @Override
    public int compareTo(Object other) {
        final TimedPlace otherLocation = (TimedPlace) other;
        // Equal places compare as 0 whatever their times. Different places created in the same
        // millisecond also compare as 0.
        return this.equals(otherLocation) ? 0 : Long.compare(createdAt, otherLocation.createdAt);
    }
    
    @Override
    public boolean equals(Object o) {
        // Equality uses only the place. sortOrder, rank, time and notified are ignored.
        return o instanceof TimedPlace && place.equals(((TimedPlace) o).place);
    }

}
