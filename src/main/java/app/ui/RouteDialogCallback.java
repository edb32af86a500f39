/*
 * Declares an empty marker interface for route dialog callbacks, with no methods.
 */
package app.ui;

public interface RouteDialogCallback {
}
