package app.geocoder;

/**
 * Implemented by MainActivity; no caller uses a member of it.
 */
public interface GeocoderHelper {
}
