/*
 * Via-list version of the coordinate lookup: for a via row still shown as coordinates, it parses
 * latitude and longitude and runs a GeocodeTask of kind 1 in the background. AddressResolveTask2
 * then writes the result back into the list.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import app.route.RouteManager;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.ViaFragment;

import java.util.Objects;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public final class ViaLookupClickListener extends HolderClickListener {

    public final ViaAdapter adapter;

    public ViaLookupClickListener ( ViaAdapter adapter, ViaViewHolder2 holder ) {
        super ( holder );
        this.adapter = adapter;
    }

    @Override
    public final void onClick ( View view ) {
        int index = ( ( ViaViewHolder2 ) this.holder ).getAdapterPosition ( );
        // -1 means the holder has no adapter position at the moment, so the click is ignored.
        if ( index == -1 ) {
            return;
		}
        GeoPlace place = ( GeoPlace ) this.adapter.items.get ( index );
        if ( place == null ) {
            return;
		}

        String address = place.getAddress ( true );
        if ( TextUtils.isEmpty ( address ) ) {
            address = place.getCoordinatesText ( );
		}

        // Only text matching ViaFragment's coordinate pattern triggers a lookup. Group 1 is parsed
        // as latitude and group 2 as longitude.
        Matcher matcher = ViaFragment.coordinatePattern.matcher ( address );
        if ( matcher.matches ( ) ) {
            double lat = Double.parseDouble ( Objects.requireNonNull ( matcher.group ( 1 ) ) ),
                   lon = Double.parseDouble ( Objects.requireNonNull ( matcher.group ( 2 ) ) );
            // The device hash is passed to the geocoder as the lookup's last argument.
            String hash = RouteManager.getInstance2 ( ).getDeviceHash ( "ttt" );
            // A fresh executor is made for each click. shutdown still lets the queued task run to
            // completion.
            ExecutorService executor = Executors.newSingleThreadExecutor ( );
            executor.execute ( new GeocodeTask ( this, place, lat, lon, hash, 1 ) );
            executor.shutdown ( );
        }
    }
}
