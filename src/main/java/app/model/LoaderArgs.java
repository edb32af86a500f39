package app.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * The answer of one Street View metadata lookup: the query sent, the server's status, and for an
 * "OK" status the panorama's id, position, date and copyright; bearing is the camera heading the
 * service works out for the panorama, null when none.
 */
public final class LoaderArgs {
    public String location;
    public String status;
    public String panoId;
    public LatLng latLng;
    public String date;
    public String copyright;
    public Float bearing;
}
