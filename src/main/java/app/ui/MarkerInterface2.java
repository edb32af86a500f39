/*
 * Declares an empty marker interface with no methods, used only as a type tag.
 */
package app.ui;

public interface MarkerInterface2 {
}
