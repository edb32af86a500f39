/*
 * Itinerary row click handler that opens an empty two-field dialog for the tapped place, using the
 * same two label resources as the layover editor. The shown dialog is handled by
 * DialogShowListener3 kind 1, which receives the place and its position.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import app.builder.DialogBuilder;
import app.dialogs.LabeledDoubleInputDialog;

import com.albetia.route_lib.model.GeoPlace;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class PlaceClickListener extends TaggedClickListener {
    public final ItineraryAdapter adapter;

    public PlaceClickListener(ItineraryAdapter itineraryAdapter, HistoryViewHolder historyViewHolder) {
        super(historyViewHolder);
        this.adapter = itineraryAdapter;
    }

    @Override
    public final void onClick(View view) {
        // The position is read at click time, and -1 means the holder is no longer bound to an
        // item, so the click is ignored.
        int adapterPosition = ((HistoryViewHolder) this.tag).getAdapterPosition();
        if (adapterPosition != -1) {
            GeoPlace geoPlace = (GeoPlace) this.adapter.places.get(adapterPosition);
            // A null entry in places opens no dialog.
            if (geoPlace != null) {
                Context context = view.getContext();
                DialogBuilder dialogBuilder = new DialogBuilder(context, 14);
                MaterialAlertDialogBuilder alertBuilder = (MaterialAlertDialogBuilder) dialogBuilder.alertBuilder;
                alertBuilder.setTitle(2131952328);
                alertBuilder.setNegativeButton(17039360, (DialogInterface.OnClickListener) null);
                // Both buttons get null listeners here. Unlike the layover editor, there is no
                // neutral button and no prefilled value.
                alertBuilder.setPositiveButton(17039370, (DialogInterface.OnClickListener) null);
                LabeledDoubleInputDialog build = dialogBuilder.build();
                // Touches outside the dialog do not cancel it.
                build.disableCancelOnTouchOutside();
                build.setOnShowListener(new DialogShowListener3(this, build, geoPlace, adapterPosition, 1));
                build.firstLabel.setText(2131952270);
                build.secondLabel.setText(2131952276);
                build.show();
            }
        }
    }
}
