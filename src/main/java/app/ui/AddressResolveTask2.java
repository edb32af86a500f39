/*
 * Runs on the main thread after a reverse geocode for a via stop and writes a readable address
 * back into that stop. It finds the stop again in the via adapter by equality and builds an
 * address string from the Address fields. It then records the updated place in history through
 * GeoPlacesJobIntentService and replaces the list item so that the row redraws.
 */
package app.ui;

import android.location.Address;
import android.os.BaseBundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class AddressResolveTask2 extends GeoPlaceAddressTask {

    /**
     * Carries the lookup that produced this result. Its listener must be a ViaLookupClickListener,
     * because run casts it to reach the adapter and the fragment.
     */
    public final GeocodeTask task;

    public AddressResolveTask2 ( GeocodeTask task, GeoPlace place, Address address ) {
        super ( place, address );
        this.task = task;
    }

    @Override
    public final void run ( ) {
        FragmentActivity activity = ( ( ViaLookupClickListener ) task.listener ).adapter.fragment.getActivity ( );
        // The geocode finished on a background thread, so the screen may have closed in the
        // meantime; if so, nothing is touched.
        if ( MapUtils.isActivityGone ( activity ) ) {
            return;
		}
        ViaAdapter adapter = ( ( ViaLookupClickListener ) task.listener ).adapter;
        // The stop is looked up again by equality because the list may have changed during
        // geocoding. A stop that was removed gives -1, and the result is dropped.
        int index = adapter.items.indexOf ( this.place );
        if ( index == -1 ) {
            return;
		}

        // Parts join with ", ", except the postal code, which joins with a space. For example,
        // thoroughfare Main St, an empty locality, sub-locality Midtown, province IL and postal
        // code 62701 give "Main St, Midtown, IL 62701".
        StringBuilder sb = new StringBuilder ( );

        String thoroughfare = this.address.getThoroughfare ( );
        if ( ! TextUtils.isEmpty ( thoroughfare ) ) {
            sb.append ( thoroughfare );
		}

        String locality = this.address.getLocality ( );
        if ( ! TextUtils.isEmpty ( locality ) ) {
            if ( sb.length ( ) > 0 ) {
                sb.append ( ", " );
			}
            sb.append ( locality );
        } else {
            String subLocality = this.address.getSubLocality ( );
            if ( ! TextUtils.isEmpty ( subLocality ) ) {
                if ( sb.length ( ) > 0 ) {
                    sb.append ( ", " );
				}
                sb.append ( subLocality );
            }
        }

        String province = null;
        BaseBundle extras = this.address.getExtras ( );
        // A value under this extras key wins over getAdminArea even when it is null or empty; in
        // that case no province is added.
        if ( extras != null && extras.containsKey ( "administrative_area_level_1" ) ) {
            province = extras.getString ( "administrative_area_level_1" );
        } else {
            province = this.address.getAdminArea ( );
        }

        if ( ! TextUtils.isEmpty ( province ) ) {
            if ( sb.length ( ) > 0 ) {
                sb.append ( ", " );
			}
            sb.append ( province );
        }

        String postalCode = this.address.getPostalCode ( );
        if ( ! TextUtils.isEmpty ( postalCode ) ) {
            if ( sb.length ( ) > 0 ) {
                sb.append ( " " );
			}
            sb.append ( postalCode );
        }

        // If every field was empty, the list and the history are left unchanged.
        if ( sb.length ( ) > 0 ) {
            GeoPlace.Builder builder = new GeoPlace.Builder ( this.place );
            builder.address = sb.toString ( );

            GeoPlace place = builder.build ( );

            GeoPlacesJobIntentService.enqueueUpdateHistory ( activity, place, null );

            adapter.items.set ( index, place );

            adapter.notifyItemChanged ( index );
        }
    }
}
