/*
 * Hosts a RouteEntrancesFragment where the user picks an entrance for each destination of a route.
 * On OK, every entry must have a code; the route is then rebuilt with the fragment's resolved via
 * places and end position and returned with the vehicle in a bundle as RESULT_OK. Going back while
 * the fragment exists asks for confirmation first. cancelRouting finishes with RESULT_CANCELED
 * through the base back handling, which skips that dialog.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.EntranceRecord;
import app.ui.RouteEntrancesFragment;
import app.ui.ClickDispatcher;

import app.chatbot.MapUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;

import androidx.appcompat.app.ActionBar;

import java.util.Collections;

import java.util.List;

public class EntrancesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate on first launch, or taken back from the FragmentManager after
     * recreation. It stays null only if the first launch had no intent, in which case back closes
     * directly and OK does nothing.
     */
    public RouteEntrancesFragment routeFragment;

    public static void cancelRouting( EntrancesActivity activity ) {
        activity.setResult( RESULT_CANCELED, null );
        // This calls the base handleBack, not the override, because the override would show the
        // confirmation dialog again.
        activity.superHandleBack();
    }

    @Override
    public final void handleBack() {
        if ( routeFragment != null ) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder( this );
            builder.setMessage("Do you want to cancel routing?");
            builder.setNegativeButton( "No", null );
            builder.setPositiveButton( "Yes", new ClickDispatcher(this, 2) );
            MapUtils.showDialog( builder.create() );
        }
        else
            super.handleBack();
    }

    @Override
    public void onClick( View v ) {
        int id = v.getId();
        if ( id == R.id.action_cancel ) {
            dispatchBack();
        }
        else if ( id == R.id.action_ok && routeFragment != null ) {

            // requireContext throws if the fragment is not attached, so this relies on the OK
            // button being usable only while it is.
            Context context = routeFragment.requireContext();
            if ( routeFragment.route != null ) {
                boolean bUnselected = false;

                List<EntranceRecord> entries = routeFragment.entries;
                // A single entry with a null code blocks the whole result.
                for ( EntranceRecord record : entries ) {
                    if ( record.code == null ) {
                        bUnselected = true;
                        break;
                    }
                }

                if ( bUnselected ) {
                    if ( !routeFragment.route.hasVia() )
                        Toast.makeText( context, "Please select an entrance for the destination.",
                                Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText( context, "Please select an entrance for all destinations.",
                                Toast.LENGTH_SHORT).show();
                }
                else {

                    // rebuild the route with the places resolved by the fragment
                    Route.Builder builder = new Route.Builder( routeFragment.route );
                    // The builder starts as a copy of the route, so its via places are cleared
                    // before adding resolved ones; otherwise the list would hold both the old and
                    // the resolved places.
                    builder.viaPlaces.clear();

                    List<GeoPlace> list = routeFragment.route.viaPlaces;
                    // The via places are resolved one by one in their original order, so the order
                    // of stops is kept.
                    for ( GeoPlace geoPlace : Collections.unmodifiableList( list ) ) {
                        builder.addViaPlace( routeFragment.resolvePlace( geoPlace ));
                    }

                    builder.endPosition = routeFragment.resolvePlace( routeFragment.route.endPosition );

                    Bundle bundle = new Bundle();
                    bundle.putParcelable( "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.extra.orig_route",
                            builder.build() );
                    bundle.putParcelable( "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.extra.orig_vehicle",
                            routeFragment.vehicle );

                    // The fragment's activity is this activity, so this sets the result that
                    // finish() returns to the caller.
                    routeFragment.requireActivity().setResult( RESULT_OK,
                            new Intent().putExtra( "com.albetia.smarttruckroute4.entrancesactivity.extra_entrances_bundle",
                                    bundle ) );
                    finish();
                }
            }
        }
    }

    @Override
    public final void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( 2131558430 );
        Toolbar tb = findViewById( R.id.toolbar );
        setSupportActionBar( tb );
        ActionBar ab = getSupportActionBar();
        if ( ab != null ) ab.setDisplayHomeAsUpEnabled( true );

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the FragmentManager has already restored the fragment; reusing it
        // avoids adding a second copy.
        Fragment f = fm.findFragmentById( R.id.container );
        if ( f == null ) {

            Intent intent = getIntent();
            if ( intent != null ) {

                Bundle state = intent.getBundleExtra( "com.albetia.smarttruckroute4.entrancesactivity.extra_entrances_bundle" );

                // Create the list fragment and add it as our sole content.
                routeFragment = new RouteEntrancesFragment();

                // The bundle from the caller becomes the fragment's arguments; when it is missing,
                // the fragment starts with no arguments.
                if ( state != null )
                    routeFragment.setArguments( state );

                FragmentTransaction ft = fm.beginTransaction();
                // 1 is the add operation
                ft.add( R.id.container, routeFragment, "entrances" );
                ft.commit();
            }
        }
        else if ( f instanceof RouteEntrancesFragment ) {
            routeFragment = (RouteEntrancesFragment)f;
        }

        // Both bottom buttons are routed to onClick, which tells them apart by view id.
        findViewById( R.id.action_ok ).setOnClickListener( this );
        findViewById( R.id.action_cancel ).setOnClickListener( this );
    }

    @Override
    public final boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == android.R.id.home ) {
            dispatchBack();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Gives the static cancelRouting access to the base class handleBack.
     */
    private void superHandleBack() {
        super.handleBack();
    }
}
