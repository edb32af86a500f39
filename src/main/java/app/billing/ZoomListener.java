/*
 * Callbacks at the start and end of a zoom, each given a duration.
 */
package app.billing;

public interface ZoomListener {
    void onZoomStarted( int duration );

    void onZoomEnded( int duration );
}
