package app.route;

import android.net.Uri;

/**
 * Content URIs of the saved vehicles (label _data3, vehicle JSON _vdata1; one row by appending its
 * _id) and of the preconfigured vehicles read from vehicles.json (also category label _vdata3).
 */
public abstract class VehicleContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.control/vehicles");
    public static final Uri CONTENT_URI_PRECONFIGURED = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.control/vehicles_preconfigured");
}
