/*
 * Opens the layover editor for a ViaAdapter row when that row's view is clicked. It reads the
 * GeoPlace at the holder's current position, builds a labelled two-field dialog with Cancel and OK
 * buttons, and passes this handler, the dialog, the place and the position to DialogShowListener3
 * with code 4 as the dialog's show listener.
 */
package app.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.builder.DialogBuilder;
import app.dialogs.LabeledDoubleInputDialog;

import com.albetia.route_lib.model.GeoPlace;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class LayoverItemClickHandler extends TaggedClickListener<ViaViewHolder2> {
    public final ViaAdapter adapter;

    public LayoverItemClickHandler(@NonNull ViaAdapter adapter, @NonNull ViaViewHolder2 vh) {
        super(vh);
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        ViaViewHolder2 vh = tag;
        final int position = vh.getAdapterPosition();
        // getAdapterPosition returns NO_POSITION while the holder is not bound to a row, for
        // example during removal; the click is then dropped.
        if (position == RecyclerView.NO_POSITION) return;
        ViaAdapter adapter = this.adapter;
        GeoPlace place = adapter.items.get(position);
        // A null entry in the list also ends the click without a dialog.
        if (place == null) return;
        DialogBuilder builder = new DialogBuilder(v.getContext(), 14);
        MaterialAlertDialogBuilder alertBuilder = (MaterialAlertDialogBuilder) builder.alertBuilder;
        alertBuilder.setTitle(2131952328);
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        // Both buttons are created with null listeners here.
        alertBuilder.setPositiveButton(android.R.string.ok, null);
        LabeledDoubleInputDialog dialog = builder.build();
        // Touches outside the dialog do not close it, so a stray tap does not discard the entered
        // hours and minutes.
        dialog.disableCancelOnTouchOutside();
        dialog.setOnShowListener(new DialogShowListener3(this, dialog, place, position, 4));
        dialog.firstLabel.setText(2131952270);
        dialog.secondLabel.setText(2131952276);
        dialog.show();
    }
}
