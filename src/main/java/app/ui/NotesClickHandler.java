/*
 * Opens a notes editor for an ItineraryAdapter row. It reads the place at the clicked holder's
 * position and fills in the stored viaNotes value from the place's JSON extras. It then shows a
 * DoubleInputDialog with its second field hidden. DialogShowListener3 with code 0 is set as the
 * show listener and receives this handler, the dialog, the place and the position.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.DoubleInputDialog;

import com.albetia.route_lib.model.GeoPlace;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertDialog;

public final class NotesClickHandler extends TaggedClickListener<HistoryViewHolder> {
    public final ItineraryAdapter adapter;

    public NotesClickHandler(@NonNull ItineraryAdapter adapter, @NonNull HistoryViewHolder vh) {
        super(vh);
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        HistoryViewHolder vh = tag;
        final int position = vh.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        ItineraryAdapter adapter = this.adapter;
        // Each entry of places is cast to GeoPlace; a null entry ends the click.
        GeoPlace place = (GeoPlace) adapter.places.get(position);
        if (place == null) return;

        String notes = null;
        final String json = place.extras;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject root = new JSONObject(json);
                // optString returns an empty string when the key is missing, and the isEmpty check
                // below treats that the same as no notes.
                notes = root.optString("viaNotes");
            } catch (JSONException e) {
                // Extras that fail to parse count as no notes, so the editor opens blank.
                notes = null;
            }
        }

        Context context = v.getContext();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Add/Remove Notes");
        int stringId = 2131951772;
        // All three buttons are created with null listeners.
        builder.setNeutralButton(stringId, null);
        int stringId2 = android.R.string.cancel;
        builder.setNegativeButton(stringId2, null);
        final int resId = 2131951831;
        builder.setPositiveButton(resId, null);
        AlertDialog alertDialog = builder.create();
        DoubleInputDialog dialog = new DoubleInputDialog(alertDialog);
        int i = 0;
        dialog.setOnShowListener(new DialogShowListener3(this, dialog, place, position, i));
        if (!TextUtils.isEmpty(notes)) dialog.firstInput.setText(notes);
        EditText edit = dialog.secondInput;
        final int i2 = 8;
        // 8 is View.GONE. Only the first field holds notes, which matches PlaceEditClickListener's
        // notes branches because they read only firstInput.
        edit.setVisibility(i2);
        dialog.show();
    }
}
