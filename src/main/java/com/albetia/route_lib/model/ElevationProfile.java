package com.albetia.route_lib.model;

/**
 * One point of a route's elevation profile: the distance along the route in metres, the
 * elevation there (null when unknown) and the street it lies on.
 */
public final class ElevationProfile {
    public final double distance;
    public final Double elevation;
    public final String street;

    public ElevationProfile(final double distance, final Double elevation, final String street) {
        this.distance = distance;
        this.elevation = elevation;
        this.street = street;
    }
}
