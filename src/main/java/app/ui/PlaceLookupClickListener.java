/*
 * Starts an address lookup for an itinerary row that is still shown as coordinates. It parses
 * latitude and longitude from the row text and runs a GeocodeTask of kind 0 off the main thread.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import app.route.RouteManager;

import com.albetia.route_lib.model.GeoPlace;

import java.util.Objects;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public final class PlaceLookupClickListener extends HolderClickListener {

    public final ItineraryAdapter adapter;

    public PlaceLookupClickListener ( ItineraryAdapter adapter, HistoryViewHolder holder ) {
        super ( holder );
        this.adapter = adapter;
    }

    @Override
    public final void onClick ( View view ) {
        int index = ( ( HistoryViewHolder ) this.holder ).getAdapterPosition ( );
        // -1 means the holder has no adapter position at the moment, so the click is ignored.
        if ( index == -1 ) {
            return;
		}
        GeoPlace place = ( GeoPlace ) this.adapter.places.get ( index );
        if ( place == null ) {
            return;
		}

        String address = place.getAddress ( true );
        if ( TextUtils.isEmpty ( address ) ) {
            address = place.getCoordinatesText ( );
		}

        // Only text matching the coordinate pattern is looked up, so a row whose address text does
        // not match does nothing. Group 1 is parsed as latitude and group 2 as longitude, and
        // requireNonNull throws if either group is absent.
        Matcher matcher = ItineraryFragment.COORDINATE_PATTERN.matcher ( address );
        if ( matcher.matches ( ) ) {
            double lat = Double.parseDouble ( Objects.requireNonNull ( matcher.group ( 1 ) ) ),
                   lon = Double.parseDouble ( Objects.requireNonNull ( matcher.group ( 2 ) ) );
            String hash = RouteManager.getInstance2 ( ).getDeviceHash ( "ttt" );
            // Each click gets its own single-thread executor. shutdown does not cancel the queued
            // task; it lets the thread end after the task finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor ( );
            executor.execute ( new GeocodeTask ( this, place, lat, lon, hash, 0 ) );
            executor.shutdown ( );
        }
    }
}
