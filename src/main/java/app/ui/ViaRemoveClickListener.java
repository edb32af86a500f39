/*
 * Handles the remove button of a row in the via list by showing a confirmation dialog chosen by
 * the row's position. For the first row, which acts as the start point, the message says the next
 * via becomes the new start. If that first row is not the current location, the dialog also offers
 * "Use current" through `AddLocationClickListener`. Other rows get the general remove message. The
 * removal itself happens in `DialogButtonListener`, which receives the row index and a code of 0,
 * 1 or 2 for these three cases.
 */
package app.ui;

import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.View;

import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ViaRemoveClickListener extends TaggedClickListener {
    public final ViaAdapter viaAdapter;

    public ViaRemoveClickListener(ViaAdapter viaAdapter, ViaViewHolder2 holder) {
        super(holder);
        this.viaAdapter = viaAdapter;
    }

    @Override
    public final void onClick(View v) {
        // The cast relies on this listener having been built with a `ViaViewHolder2`.
        ViaViewHolder2 holder = (ViaViewHolder2)tag;
        int index = holder.getAdapterPosition();
        // `getAdapterPosition` returns -1 (`NO_POSITION`) when the holder is no longer bound to a
        // position, and the click is then ignored.
        if (index == -1) {
            return;
        }
        // Taken from the row's title, so the bold part of the message is exactly the text the user
        // sees.
        String entryStr = holder.titleView.getText().toString();
        ViaAdapter adapter = viaAdapter;
        if (index == 0) {
            GeoPlace place = (GeoPlace)adapter.items.get(index);
            // A null first item also goes to the branch that offers "Use current".
            if (place != null && "!@YOUR_LOCATION@!".equals(place.keyword)) {
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(v.getContext());
                CharSequence msg = MapUtils.applyStyleToText(
                    "Removing " + entryStr + " will make the next Via the new start point.",
                    entryStr, new StyleSpan(Typeface.BOLD));
                alert.setMessage(msg);
                alert.setNegativeButton(android.R.string.cancel, null);
                alert.setPositiveButton(android.R.string.ok, new DialogButtonListener(this, index, 0));
                MapUtils.showDialog(alert.create());
            } else {
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(v.getContext());
                String entryText = entryStr;
                // Both the entry name and the "Use current" label are set in bold; that label must
                // stay the same as the neutral button text below.
                String[] toBold = { entryText, "Use current" };
                CharSequence msg = MapUtils.applySpansToAll(
                    "Removing " + entryStr + " will make the next Via the new start point.\n\nOr choose Use current to use the current position as the new start point.",
                    toBold, new StyleSpan(Typeface.BOLD));
                alert.setMessage(msg);
                // The neutral button gets the view and the index, so the current position can
                // replace this first row.
                alert.setNeutralButton("Use current", new AddLocationClickListener(this, v, index));
                alert.setNegativeButton(android.R.string.cancel, null);
                alert.setPositiveButton(android.R.string.ok, new DialogButtonListener(this, index, 1));
                MapUtils.showDialog(alert.create());
            }
        } else {
            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(v.getContext());
            CharSequence msg = MapUtils.applyStyleToText(
                viaAdapter.fragment.getString(R.string.route_via_item_remove_fmt, entryStr),
                entryStr, new StyleSpan(Typeface.BOLD));
            alert.setMessage(msg);
            alert.setNegativeButton(android.R.string.cancel, null);
            // Code 2 marks removal of a row that is not the start point.
            alert.setPositiveButton(android.R.string.ok, new DialogButtonListener(this, index, 2));
            MapUtils.showDialog(alert.create());
        }
    }
}
