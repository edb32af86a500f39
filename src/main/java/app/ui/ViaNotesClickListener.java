/*
 * Opens a notes dialog for a via stop, prefilled from the viaNotes field of the place's JSON
 * extras. The dialog is built with placeholder button listeners. DialogShowListener3 with kind 3
 * attaches the real neutral and positive handlers when the dialog appears, passing along the place
 * and its row index.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.dialogs.DoubleInputDialog;

import com.albetia.route_lib.model.GeoPlace;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViaNotesClickListener extends HolderClickListener {

    public final ViaAdapter adapter;

    public ViaNotesClickListener ( ViaAdapter adapter, ViaViewHolder2 holder ) {
        super ( holder );
        this.adapter = adapter;
    }

    @Override
    public final void onClick ( View view ) {
        int index = ( ( ViaViewHolder2 ) this.holder ).getAdapterPosition ( );
        if ( index == -1 ) {
            return;
		}
        GeoPlace place = ( GeoPlace ) this.adapter.items.get ( index );
        if ( place == null ) {
            return;
		}

        String viaNotes = null;
        String metadata = place.extras;
        // Missing extras, a missing key (optString then yields an empty string) and malformed JSON
        // all leave the input blank.
        if ( ! TextUtils.isEmpty ( metadata ) ) {
            try {
                JSONObject json = new JSONObject ( metadata );
                viaNotes = json.optString ( "viaNotes" );
            } catch ( JSONException je ) {
                // malformed metadata leaves the notes empty
            }
        }

        Context context = view.getContext ( );
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder ( context );
        builder.setTitle("Add/Remove Notes");
        builder.setNeutralButton ( 2131951772, null );
        builder.setNegativeButton ( 17039360, null );
        // The buttons are declared with null listeners only so that they exist. The neutral and
        // positive buttons are replaced on show, while the negative one simply closes the dialog.
        builder.setPositiveButton ( 2131951831, null );
        AlertDialog alertDialog = builder.create ( );
        DoubleInputDialog dialog = new DoubleInputDialog ( alertDialog );
        DialogInterface.OnShowListener listener = new DialogShowListener3 ( this, dialog, place, index, 3 );
        dialog.setOnShowListener ( listener );

        if ( ! TextUtils.isEmpty ( viaNotes ) ) {
            dialog.firstInput.setText ( viaNotes );
        }

        // Notes use only the first input, so the second one is hidden.
        dialog.secondInput.setVisibility ( View.GONE );

        dialog.show ( );
    }
}
