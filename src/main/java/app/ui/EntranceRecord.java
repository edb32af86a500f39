/*
 * Plain mutable holder pairing a code, name, address and validity flag with a place's entrances.
 */
package app.ui;

import com.albetia.route_lib.model.GeoPlaceEntrances;

public final class EntranceRecord {
    public String code;
    public String name;
    public String address;
    public boolean valid;
    public GeoPlaceEntrances entrances;
}
