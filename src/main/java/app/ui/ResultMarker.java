/*
 * Declares no methods, so it serves only as a type tag.
 */
package app.ui;

public interface ResultMarker {
}
