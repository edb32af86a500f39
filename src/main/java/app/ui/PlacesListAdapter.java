/*
 * Adapter that shows HistoryFragment's cursor rows with PlaceViewHolder2. It reads each row
 * through the fragment's placeAt and routeItemAt helpers.
 */
package app.ui;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;
import app.chatbot.MapMarker;

import com.albetia.route_lib.model.GeoPlace;

public final class PlacesListAdapter extends RecyclerView.Adapter < PlaceViewHolder2 > {

    public final HistoryFragment owner;

    public PlacesListAdapter ( HistoryFragment owner ) {
        this.owner = owner;
    }

    @Override
    public final PlaceViewHolder2 onCreateViewHolder ( ViewGroup parent, int viewType ) {
        View view = LayoutInflater.from ( parent.getContext ( ) ).inflate ( 2131558441, parent, false );

        return new PlaceViewHolder2 ( owner, view );
    }

    @Override
    public final int getItemCount ( ) {
        // A cursor that is not loaded yet gives an empty list rather than an error.
        Cursor cursor = owner.cursor;
        return ( null == cursor ) ? 0 : cursor.getCount ( );
    }

    @Override
    public final void onBindViewHolder ( PlaceViewHolder2 holder, int position ) {
        GeoPlace place = HistoryFragment.placeAt ( owner, position );
        if ( null == place ) {
            // Holders are recycled, so a missing place clears the label instead of leaving the
            // previous row's text.
            holder.label.setText ( null );
        } else {
            holder.label.setText ( MapUtils.applyStyleToText ( place.getAddress ( true ), place.getName ( ), owner.boldSpan ) );
        }

        MapMarker routeItem = HistoryFragment.routeItemAt ( owner, position );
        // Both branches set the icon, so a recycled holder never keeps another row's icon. Rows
        // that have a route item get a different image.
        if ( null == routeItem ) {
            holder.icon.setImageResource ( 2131231408 );
        } else {
            holder.icon.setImageResource ( 2131231396 );
        }
    }
}
