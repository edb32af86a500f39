/*
 * Row holder for the history list that returns a tapped place to the caller and offers deletion on
 * long press. A tap packs the place and its route marker into a result bundle and finishes
 * MoreHistoryActivity with RESULT_OK. A long press opens a confirmation dialog whose positive
 * button hands the row index to ItemDeleteClickListener.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;
import app.chatbot.MapMarker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.MoreHistoryActivity;

public final class PlaceViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The HistoryFragment whose rows this holder reads through placeAt and routeItemAt.
     */
    public final HistoryFragment adapter;
    public final ImageView icon;
    public final TextView label;

    public PlaceViewHolder2 ( HistoryFragment adapter, View view ) {
        super ( view );
        this.adapter = adapter;

        // The click handlers go on this inner row view, not on the holder's root view.
        View row = view.findViewById ( 2131361952 );
        row.setOnClickListener ( this );
        row.setOnLongClickListener ( this );

        this.icon = view.findViewById ( 2131361953 );
        // Starts with the default icon; PlacesListAdapter sets the icon again for each row on
        // bind.
        this.icon.setImageResource ( 2131231408 );

        this.label = view.findViewById ( 2131361956 );
    }

    @Override
    public final void onClick ( View view ) {
        int index = getAdapterPosition ( );
        MapMarker item = HistoryFragment.routeItemAt ( adapter, index );
        GeoPlace place = HistoryFragment.placeAt ( adapter, index );
        // The fragment's listener must be a MoreHistoryActivity. Finishing it delivers the result
        // to whatever launched that activity.
        MoreHistoryActivity listener = ( MoreHistoryActivity ) adapter.listener;
        listener.getClass ( );
        Intent intent = new Intent ( );
        // The keys are listed in the same order as the values after them: place first, then
        // marker. Either value may be null when the row has none.
        Bundle data = MapUtils.createBundle ( new String[] { "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                                                  "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT"
                                                },
                                     place, item );
        intent.putExtra ( "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", data );
        listener.setResult ( Activity.RESULT_OK, intent );
        listener.finish ( );
    }

    @Override
    public final boolean onLongClick ( View view ) {
        int index = getAdapterPosition ( );
        GeoPlace place = HistoryFragment.placeAt ( adapter, index );
        if ( place == null ) {
            // Returning true even when there is no place still consumes the long press, so no
            // click follows.
            return true;
		}
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder ( view.getContext ( ) );
        builder.setTitle ( 2131952022 );
        // Mode 1 and the index are captured now, but the delete runs only when the positive button
        // is pressed. The negative button has no listener and just closes the dialog.
        ItemDeleteClickListener listener = new ItemDeleteClickListener ( this, index, 1 );
        CharSequence text = MapUtils.applyStyleToText ( place.getAddress ( true ), place.getName ( ), adapter.boldSpan );
        builder.setMessage(text);
        builder.setPositiveButton ( 17039370, listener );
        builder.setNegativeButton ( 17039360, null );
        MapUtils.showDialog ( builder.create ( ) );
        return true;
    }

}
