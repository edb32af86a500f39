/*
 * Applies the layover dialog's buttons to one itinerary stop, whose layover length is kept as a
 * minute count under "layoverMins" in the GeoPlace's JSON extras. Mode 0 removes that key and mode
 * 1 writes the hours and minutes typed into the dialog. When they change the extras, both rebuild
 * the GeoPlace through its Builder, put it back at the stored position in the owner's
 * ItineraryAdapter and notify that row. Each mode ends by hiding the keyboard for both inputs and
 * dismissing the dialog.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import app.dialogs.LabeledDoubleInputDialog;
import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;

import org.json.JSONException;
import org.json.JSONObject;

public final class LayoverClickListener3 implements View.OnClickListener {
  public final int mode;
  public final LayoverItemClickListener owner;
  public final LabeledDoubleInputDialog dialog;
  public final GeoPlace place;
  public final int position;

  /**
   * Constructor for the default button, which sets mode 0. The two constructors differ only in
   * argument order, and that order is what selects the mode.
   */
  public LayoverClickListener3(final LayoverItemClickListener owner,
                               final GeoPlace place, final int position,
                               final LabeledDoubleInputDialog dialog) {
    this.mode = 0;
    this.owner = owner;
    this.place = place;
    this.position = position;
    this.dialog = dialog;
  }

  /**
   * Constructor for the OK button, which sets mode 1.
   */
  public LayoverClickListener3(final LayoverItemClickListener owner,
                               final LabeledDoubleInputDialog dialog,
                               final GeoPlace place, final int position) {
    this.mode = 1;
    this.owner = owner;
    this.dialog = dialog;
    this.place = place;
    this.position = position;
  }

  @Override
  public void onClick(final View v) {
    final JSONObject json_new;
    final ItineraryAdapter adapter;
    final GeoPlace.Builder builder;
    final GeoPlace new_place;
    JSONObject json = null;
    switch (this.mode) {
      case 0:
        // With no extras there is no layover to remove. Extras that are not valid JSON are also
        // left untouched, and the dialog still closes.
        if ((!TextUtils.isEmpty(this.place.extras))) {
          try {
            json_new = new JSONObject(this.place.extras);
            json_new.remove("layoverMins");
            adapter = this.owner.adapter;
            builder = new GeoPlace.Builder(this.place);
            builder.extras = json_new.toString();
            adapter.places.set(this.position, builder.build());
            adapter.notifyItemChanged(this.position);
          } catch (final JSONException ex) {
          }
        }
        MapUtils.hideKeyboard(this.dialog.builder.getContext(), this.dialog.firstInput);
        MapUtils.hideKeyboard(this.dialog.builder.getContext(), this.dialog.secondInput);
        this.dialog.dismiss();
        break;

      default:
        int minutes = 0;
        int hours = 0;
        try {
          // Blank or non-numeric input counts as 0 for that field.
          hours = Integer.parseInt(this.dialog.firstInput.getText().toString());
        } catch (final NumberFormatException ex) {
        }
        try {
          minutes = Integer.parseInt(this.dialog.secondInput.getText().toString());
        } catch (final NumberFormatException ex) {
        }
        if ((!TextUtils.isEmpty(this.place.extras))) {
          try {
            // Extras that are not valid JSON are replaced by a new object holding only the
            // layover, so their old content is dropped.
            json = new JSONObject(this.place.extras);
          } catch (final JSONException ex) {
            json = new JSONObject();
          }
        } else {
          json = new JSONObject();
        }
        try {
          // zero hours and minutes clears the layover
          if (hours == 0 && minutes == 0) {
            json.remove("layoverMins");
          } else {
            // Stored as total minutes: 2 hours and 30 minutes give 150, and 0 hours with 90
            // minutes gives 90.
            json.put("layoverMins", hours * 60 + minutes);
          }
        } catch (final JSONException ex) {
        }
        adapter = this.owner.adapter;
        builder = new GeoPlace.Builder(this.place);
        builder.extras = json.toString();
        new_place = builder.build();
        // The list entry is replaced rather than edited in place, and notifyItemChanged redraws
        // that row.
        adapter.places.set(this.position, new_place);
        adapter.notifyItemChanged(this.position);
        MapUtils.hideKeyboard(this.dialog.builder.getContext(), this.dialog.firstInput);
        MapUtils.hideKeyboard(this.dialog.builder.getContext(), this.dialog.secondInput);
        this.dialog.dismiss();
        break;
    }
  }
}
