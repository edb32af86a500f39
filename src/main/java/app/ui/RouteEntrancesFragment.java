/*
 * Lists the chosen entrance for each route stop that has entrance data, and can turn a stop back
 * into a place routed to that entrance. onCreate reads the route, the vehicle and the entrance
 * list from the arguments and builds entries in route order, via stops first and the end position
 * last. onCreateView hands this fragment to a MessageAdapter in a vertical list. resolvePlace
 * later uses each record's code to set the place's road coordinate.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.GeoPlaceEntrances;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import androidx.fragment.app.Fragment;

public class RouteEntrancesFragment extends Fragment {
    /**
     * Both stay null until onCreate finds them in the arguments.
     */
    public Route route;
    public Vehicle vehicle;

    /**
     * Holds one record per stop that has entrances, in route order. It is empty when any argument
     * is missing.
     */
    public final ArrayList < EntranceRecord > entries = new ArrayList < > ( );

    @Override
    public final void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );

        Bundle args = getArguments ( );
        if ( args == null ) {
            return;
		}

        route = ( Route ) MapUtils.getParcelableFromBundle ( args,
                                          "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.extra.orig_route",
                                          Route.class );
        vehicle = ( Vehicle ) MapUtils.getParcelableFromBundle ( args,
                                            "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.extra.orig_vehicle",
                                            Vehicle.class );
        ArrayList < GeoPlaceEntrances > entrances = MapUtils.getParcelableListFromBundle ( args,
                                                                                  "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.extra.route_entrances",
                                                                                  GeoPlaceEntrances.class );

        // Any missing argument leaves entries empty instead of failing.
        if ( route == null || vehicle == null || entrances == null ) {
            return;
		}

        // Via stops are marked valid and the end position is not; that flag is the only difference
        // between the two lookups.
        for ( GeoPlace place : ( List < GeoPlace > ) Collections.unmodifiableList ( route.viaPlaces ) ) {
            EntranceRecord entry = findEntrance ( entrances, place, true );
            if ( null != entry ) {
                entries.add ( entry );
			}
        }
        EntranceRecord entry = findEntrance ( entrances, route.endPosition, false );
        if ( null != entry ) {
            entries.add ( entry );
		}
    }

    @Override
    public final View onCreateView ( LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState ) {
        View view = inflater.inflate ( 2131558515, container, false );
        Context context = view.getContext ( );

        // The same pixel spacing is passed as both of the first two decoration arguments.
        int spacing = context.getResources ( ).getDimensionPixelOffset ( 2131166007 );

        RecyclerView list = view.findViewById ( 2131362734 );
        list.setLayoutManager ( new LinearLayoutManager ( context, RecyclerView.VERTICAL, false ) );
        list.addItemDecoration ( new SpacingItemDecoration ( spacing, spacing, 0 ) );

        MessageAdapter adapter = new MessageAdapter ( this, context );
        list.setAdapter ( adapter );

        return view;
    }

    /**
     * Returns a record for the first entrances entry whose place equals place, or null if there is
     * none. place must not be null, because equals is called on it. names and entranceLatLons are
     * parallel lists indexed together.
     */
    public static EntranceRecord findEntrance ( ArrayList < GeoPlaceEntrances > entrances, GeoPlace place, boolean valid ) {
        for ( GeoPlaceEntrances entry : entrances ) {
            if ( place.equals ( entry.place ) ) {
                EntranceRecord record = new EntranceRecord ( );
                record.entrances = entry;
                record.valid = valid;
                record.name = entry.place.getName ( );
                record.address = entry.place.getAddress ( false );
                // When there is neither a name nor an address, the coordinates text becomes the
                // name.
                if ( TextUtils.isEmpty ( record.name ) && TextUtils.isEmpty ( record.address ) ) {
                    record.name = entry.place.getCoordinatesText ( );
				}

                int count = entry.entranceLatLons.size ( );
                // A single entrance is chosen outright. With several, the chosen one is the
                // entrance whose LatLon equals the entry place's roadLatLon: for entrances [A, B,
                // C] named [N, E, S] and roadLatLon B, code becomes E. No match, no roadLatLon or
                // zero entrances leaves code null.
                if ( count == 1 ) {
                    record.code = ( String ) entry.names.get ( 0 );
                } else {
                    if ( null != entry.place.roadLatLon ) {
                        for ( int i = 0;i < count; i ++ ) {
                            if ( ( ( LatLon ) entry.entranceLatLons.get ( i ) ).equals ( entry.place.roadLatLon ) ) {
                                record.code = ( String ) entry.names.get ( i );
                                break;
							}
                        }
                    }
                }

                return record;
            }
        }

        return null;
    }

    /**
     * Returns a copy of place whose roadLatLon is the entrance named by the matching record's
     * code. If no record matches, or the code is null or names no entrance, place comes back
     * unchanged. Duplicate names resolve to the first index.
     */
    public final GeoPlace resolvePlace ( GeoPlace place ) {
        for ( EntranceRecord entry : entries ) {
            if ( place.equals ( entry.entrances.place ) ) {
                for ( int i = 0;i < entry.entrances.entranceLatLons.size ( ); i ++ ) {
                    if ( null != entry.code && entry.code.equals ( entry.entrances.names.get ( i ) ) ) {
                        GeoPlace.Builder builder = new GeoPlace.Builder ( place );
                        builder.roadLatLon = ( LatLon ) entry.entrances.entranceLatLons.get ( i );
                        return builder.build ( );
                    }
                }
            }
        }

        return place;
    }
}
