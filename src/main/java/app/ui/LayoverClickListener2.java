/*
 * Via-list click handler that edits a stop's layover time. It reads layoverMins from the stop's
 * JSON extras and, if the value is positive, opens a two-field dialog prefilled with hours and
 * minutes. In every other case it forwards the click to the row's layover icon. The shown dialog
 * is handled by DialogShowListener3 kind 5, which receives the stop and its position.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import app.builder.DialogBuilder;
import app.dialogs.LabeledDoubleInputDialog;

import com.albetia.route_lib.model.GeoPlace;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class LayoverClickListener2 extends TaggedClickListener {
    public final ViaAdapter adapter;

    public LayoverClickListener2(ViaAdapter viaAdapter, ViaViewHolder2 viewHolder) {
        super(viewHolder);
        this.adapter = viaAdapter;
    }

    @Override
    public final void onClick(View view) {
        // tag is the view holder passed to the constructor. Its adapter position is read on each
        // click, so a row that has moved maps to its current item, and -1 (no position) ignores
        // the click.
        ViaViewHolder2 viaViewHolder2 = (ViaViewHolder2) this.tag;
        int adapterPosition = viaViewHolder2.getAdapterPosition();
        if (adapterPosition != -1) {
            GeoPlace geoPlace = (GeoPlace) this.adapter.items.get(adapterPosition);
            if (geoPlace != null) {
                String extras = geoPlace.extras;
                if (!TextUtils.isEmpty(extras)) {
                    try {
                        // optInt returns 0 when the key is missing or not numeric, and that case
                        // falls through to the icon click.
                        int optInt = new JSONObject(extras).optInt("layoverMins", 0);
                        if (optInt > 0) {
                            Context context = view.getContext();
                            DialogBuilder dialogBuilder = new DialogBuilder(context, 14);
                            MaterialAlertDialogBuilder alertBuilder = (MaterialAlertDialogBuilder) dialogBuilder.alertBuilder;
                            alertBuilder.setTitle(2131952329);
                            alertBuilder.setNeutralButton(2131951829, (DialogInterface.OnClickListener) null);
                            alertBuilder.setNegativeButton(17039360, (DialogInterface.OnClickListener) null);
                            // All three buttons get null listeners here. DialogShowListener3
                            // receives the dialog, the stop and the position once the dialog is
                            // shown.
                            alertBuilder.setPositiveButton(17039370, (DialogInterface.OnClickListener) null);
                            LabeledDoubleInputDialog build = dialogBuilder.build();
                            build.disableCancelOnTouchOutside();
                            build.setOnShowListener(new DialogShowListener3(this, build, geoPlace, adapterPosition, 5));
                            // Minutes are split into hours and remaining minutes and formatted
                            // with the default locale, so 135 shows as 2 and 15.
                            build.firstInput.setText(String.format(Locale.getDefault(), "%d", new Object[]{Integer.valueOf(optInt / 60)}));
                            build.secondInput.setText(String.format(Locale.getDefault(), "%d", new Object[]{Integer.valueOf(optInt % 60)}));
                            build.firstLabel.setText(2131952270);
                            build.secondLabel.setText(2131952276);
                            build.show();
                            return;
                        }
                    } catch (JSONException ignored) {
                    }
                }
                // Reached for empty extras, invalid JSON, or a layover of zero or less.
                viaViewHolder2.layoverIcon.performClick();
            }
        }
    }
}
