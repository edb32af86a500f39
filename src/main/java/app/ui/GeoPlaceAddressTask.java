/*
 * Abstract Runnable base holding a place and an address, both fixed at construction, for
 * subclasses to use when run.
 */
package app.ui;

import android.location.Address;

import com.albetia.route_lib.model.GeoPlace;

public abstract class GeoPlaceAddressTask
implements Runnable {
    public final GeoPlace place;
    public final Address address;

    public GeoPlaceAddressTask(GeoPlace geoPlace, Address address) {
        this.place = geoPlace;
        this.address = address;
    }
}
