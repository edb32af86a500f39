/*
 * Declares an empty interface with no methods that types can implement as a marker.
 */
package app.ui;

public interface Marker2 {
}
