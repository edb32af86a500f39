/*
 * Asks the user to confirm removing a saved place when the delete icon on its row is tapped. The
 * place title is styled within the message, and OK runs ItemDeleteClickListener with the row
 * position.
 */
package app.ui;

import android.text.style.StyleSpan;
import android.view.View;

import com.albetia.smarttruckroute4.R;
import app.chatbot.MapUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ConfirmClickListener implements View.OnClickListener {
    public final GeoPlaceAdapter adapter;
    public final PlaceViewHolder holder;

    public ConfirmClickListener(GeoPlaceAdapter adapter, PlaceViewHolder place) {
        this.adapter = adapter;
        this.holder = place;
    }

    @Override
    public final void onClick(View view) {
        PlaceViewHolder holder = this.holder;
        int position = holder.getAdapterPosition();
        // getAdapterPosition returns -1 when the holder has no bound position, so the tap is
        // ignored and no dialog opens.
        if (position != -1) {
            String place = holder.titleText.getText().toString();
            GeoPlaceAdapter adapter = this.adapter;
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(adapter.context);
            dialog.setMessage(MapUtils.applyStyleToText(adapter.history.getString(R.string.txt_remove_address_ask, new Object[] { place }), place, new StyleSpan(1)));
            dialog.setNegativeButton(android.R.string.cancel, null);
            // The position is captured at the tap, so the delete listener gets that value even if
            // the list changes before OK is pressed.
            dialog.setPositiveButton(android.R.string.ok, new ItemDeleteClickListener(this, position, 0));
            MapUtils.showDialog(dialog.create());
        }
    }
}
