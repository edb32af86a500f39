/*
 * Background job that reverse-geocodes one coordinate and posts the first address found to the
 * main thread for the screen that asked. Kind 0 serves the itinerary list through
 * PlaceLookupClickListener and AddressResolveTask. Any other kind serves the via list through
 * ViaLookupClickListener and AddressResolveTask2.
 */
package app.ui;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.chatbot.MapUtils;
import app.core.ParcelUtils;

import com.albetia.route_lib.model.GeoPlace;

import java.util.ArrayList;

public final class GeocodeTask implements Runnable {

    /**
     * Must be a PlaceLookupClickListener for kind 0 and a ViaLookupClickListener otherwise; run
     * casts it accordingly.
     */
    public final View.OnClickListener listener;

    public final GeoPlace place;

    public final double lat;
    public final double lon;
    /**
     * Passed as the last argument of the geocoder lookup; the click listeners supply a device hash
     * here.
     */
    public final String query;

    public final int kind;

    public GeocodeTask ( View.OnClickListener listener, GeoPlace place, double lat, double lon, String query, int kind ) {
        this.kind = kind;
        this.listener = listener;
        this.place = place;
        this.lat = lat;
        this.lon = lon;
        this.query = query;
    }

    @Override
    public final void run ( ) {
        switch ( kind ) {
            case 0:
            {
                // Skips the network lookup entirely when the activity is already gone.
                if ( ! MapUtils.isActivityGone ( ( ( PlaceLookupClickListener ) this.listener ).adapter.fragment.getActivity ( ) ) ) {
                    ArrayList < Address > addresses = ParcelUtils.getFromLocation ( lat, lon, 1, this.query );

                    // A null or empty result posts nothing, so the row keeps its coordinate text.
                    // Only the first address is used.
                    if ( null != addresses && ! addresses.isEmpty ( ) ) {
                        // Adapters and views must be changed on the main thread, hence the Handler
                        // on the main looper.
                        Handler handler = new Handler ( Looper.getMainLooper ( ) );
                        handler.post ( new AddressResolveTask ( this, place, addresses.get ( 0 ) ) );
                    }
                }
                break;
            }
            default:
            {
                if ( ! MapUtils.isActivityGone ( ( ( ViaLookupClickListener ) this.listener ).adapter.fragment.getActivity ( ) ) ) {
                    ArrayList < Address > addresses = ParcelUtils.getFromLocation ( lat, lon, 1, this.query );

                    if ( null != addresses && ! addresses.isEmpty ( ) ) {
                        Handler handler = new Handler ( Looper.getMainLooper ( ) );
                        handler.post ( new AddressResolveTask2 ( this, place, addresses.get ( 0 ) ) );
                    }
                }
                break;
            }
        }
    }
}
