/*
 * Declares no methods; PlaceViewHolder casts its instance to ItinerariesActivity before calling
 * it.
 */
package app.ui;

public interface ItineraryListener {
}
