/*
 * Handles a tap on an itinerary row. When the stop already has a positive "layoverMins" value in
 * its extras, it opens a two-field hours and minutes dialog filled in from that value. Otherwise
 * it clicks the row's action icon to run that icon's usual action. The row is found through the
 * HistoryViewHolder stored as the tag. The dialog's buttons get no listeners here, and a
 * DialogShowListener3 holding the dialog, place and row position runs when the dialog shows.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.builder.DialogBuilder;
import app.dialogs.LabeledDoubleInputDialog;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LayoverItemClickListener extends TaggedClickListener {
  public final ItineraryAdapter adapter;

  public LayoverItemClickListener(final ItineraryAdapter adapter, final HistoryViewHolder holder) {
    super(holder);
    this.adapter = adapter;
  }

  @Override
  public void onClick(final View v) {
    final HistoryViewHolder holder = (HistoryViewHolder) this.tag;
    final int i = holder.getAdapterPosition();
    // NO_POSITION means the holder is not bound to an adapter row, for example during a removal,
    // so the tap is ignored.
    if (i == RecyclerView.NO_POSITION) return;
    final GeoPlace place = (GeoPlace) this.adapter.places.get(i);
    if (place == null) return;
    boolean show_default_option = true;
    String extras = place.extras;
    if ((!TextUtils.isEmpty(extras))) {
      try {
        final JSONObject json = new JSONObject(extras);
        // optInt gives 0 for a missing key, so a stop without a layover falls through to the
        // default action. Invalid JSON also falls through, by way of the catch.
        final int h_m = json.optInt("layoverMins", 0);
        if (h_m > 0) {
          show_default_option = false;
          final DialogBuilder builder = new DialogBuilder(v.getContext(), 14);
          final MaterialAlertDialogBuilder alert_builder = (MaterialAlertDialogBuilder) builder.alertBuilder;
          alert_builder.setTitle(R.string.action_layover);
          alert_builder.setNeutralButton(R.string.default_, null);
          alert_builder.setNegativeButton(android.R.string.cancel, null);
          alert_builder.setPositiveButton(android.R.string.ok, null);
          final LabeledDoubleInputDialog dialog = builder.build();
          dialog.disableCancelOnTouchOutside();
          dialog.setOnShowListener(new DialogShowListener3(this, dialog, place, i, 2));
          // Splits the total minutes into the two fields: 150 shows 2 hours and 30 minutes.
          dialog.firstInput.setText(String.format(Locale.getDefault(), "%d", h_m / 60));
          dialog.secondInput.setText(String.format(Locale.getDefault(), "%d", h_m % 60));
          dialog.firstLabel.setText(R.string.hours);
          dialog.secondLabel.setText(R.string.minutes);
          dialog.show();
        }
      } catch (final JSONException ignored) {
      }
    }
    if (show_default_option) {
      holder.actionIcon.performClick();
    }
  }
}
