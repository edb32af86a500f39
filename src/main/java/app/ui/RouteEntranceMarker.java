/*
 * Declares no methods or constants; implementing it adds only the type itself.
 */
package app.ui;

public interface RouteEntranceMarker { }
