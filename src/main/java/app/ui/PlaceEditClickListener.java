/*
 * Saves the result of a notes or layover dialog into a place's JSON extras and writes the rebuilt
 * GeoPlace back into a list adapter. type sets what is edited and which class target is cast to.
 * Code 0 edits notes through NotesClickHandler into an ItineraryAdapter, and code 1 edits the
 * layover through PlaceClickListener into an ItineraryAdapter. Code 2 edits notes through
 * ViaNotesClickListener into a ViaAdapter, and any other code edits the layover through
 * LayoverItemClickHandler into a ViaAdapter. A target, or a layover dialog, of the wrong class for
 * the type throws ClassCastException on click. Each branch replaces the item at the captured
 * position, calls notifyItemChanged and dismisses the dialog.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import app.chatbot.MapUtils;
import app.dialogs.DoubleInputDialog;
import app.dialogs.LabeledDoubleInputDialog;

import com.albetia.route_lib.model.GeoPlace;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceEditClickListener implements View.OnClickListener {
    /**
     * Used only to reach the adapter of the handler it is cast to; its class must match type.
     */
    public final View.OnClickListener target;
    public final DoubleInputDialog dialog;
    public final GeoPlace place;
    public final int position;
    /**
     * Unlike LayoverClickListener, the caller passes type in directly.
     */
    public final int type;

    public PlaceEditClickListener(@NonNull View.OnClickListener target, @NonNull DoubleInputDialog dialog,
                           @NonNull GeoPlace place, int position, int type) {
        this.type = type;
        this.target = target;
        this.dialog = dialog;
        this.place = place;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        switch (type) {
            case 0: {
                NotesClickHandler h = (NotesClickHandler) target;
                DoubleInputDialog dialog = this.dialog;
                GeoPlace place = this.place;
                int position = this.position;

                // Notes come from firstInput alone; the second field is not read in the notes
                // branches.
                final String notes = dialog.firstInput.getText().toString();
                JSONObject json;
                if (!TextUtils.isEmpty(place.extras)) {
                    try {
                        json = new JSONObject(place.extras);
                    } catch (JSONException e) {
                        // Extras that are not valid JSON are replaced by an empty object, so other
                        // keys they held are lost once the notes are saved.
                        json = new JSONObject();
                    }
                } else {
                    json = new JSONObject();
                }
                try {
                    // An empty field removes viaNotes; otherwise the trimmed text is stored, so "
                    // fuel  " becomes "fuel". isEmpty runs before trim, so an entry of only spaces
                    // is stored as an empty string.
                    if (TextUtils.isEmpty(notes)) {
                        json.remove("viaNotes");
                    } else {
                        json.put("viaNotes", notes.trim());
                    }
                } catch (JSONException ignored) {}

                ItineraryAdapter adapter = h.adapter;
                List<GeoPlace> places = adapter.places;
                GeoPlace.Builder b = new GeoPlace.Builder(place);
                b.extras = json.toString();
                final GeoPlace updated = b.build();
                // The new GeoPlace replaces the old one at the captured position, and
                // notifyItemChanged rebinds that row only.
                places.set(position, updated);
                adapter.notifyItemChanged(position);

                dialog.dismiss();
                break;
            }

            case 1: {
                LabeledDoubleInputDialog dialog = (LabeledDoubleInputDialog) this.dialog;
                PlaceClickListener h = (PlaceClickListener) target;
                GeoPlace place = this.place;
                int position = this.position;

                int hours = 0;
                int minutes = 0;
                // A blank or non-numeric field counts as 0 through the caught
                // NumberFormatException.
                try {
                    hours = Integer.parseInt(dialog.firstInput.getText().toString());
                } catch(NumberFormatException e) {
                    // Ignore
                }
                try {
                    minutes = Integer.parseInt(dialog.secondInput.getText().toString());
                } catch(NumberFormatException e) {
                    // Ignore
                }

                JSONObject json;
                if (!TextUtils.isEmpty(place.extras)) {
                    try {
                        json = new JSONObject(place.extras);
                    } catch (JSONException e) {
                        json = new JSONObject();
                    }
                } else {
                    json = new JSONObject();
                }
                try {
                    // If both values are zero, layoverMins is removed. Otherwise the total is
                    // hours*60 plus minutes with no range check, so 1 h 45 min gives 105 and 0 h
                    // 90 min gives 90.
                    if (hours == 0 && minutes == 0) {
                        json.remove("layoverMins");
                    } else {
                        json.put("layoverMins", hours * 60 + minutes);
                    }
                } catch (JSONException ignored) {}

                // PlaceClickListener supplies the ItineraryAdapter whose places list receives the
                // update.
                ItineraryAdapter adapter = h.adapter;
                List<GeoPlace> places = adapter.places;
                GeoPlace.Builder b = new GeoPlace.Builder(place);
                b.extras = json.toString();
                final GeoPlace updated = b.build();
                places.set(position, updated);
                adapter.notifyItemChanged(position);

                // The keyboard is hidden for both fields before dismissing.
                MapUtils.hideKeyboard(dialog.builder.getContext(), dialog.firstInput);
                MapUtils.hideKeyboard(dialog.builder.getContext(), dialog.secondInput);
                dialog.dismiss();
                break;
            }

            case 2: {
                // Uses the same notes logic as type 0, but writes into a ViaAdapter's items
                // reached through ViaNotesClickListener.
                ViaNotesClickListener h = (ViaNotesClickListener) target;
                DoubleInputDialog dialog = this.dialog;
                GeoPlace place = this.place;
                int position = this.position;

                final String notes = dialog.firstInput.getText().toString();
                JSONObject json;
                if (!TextUtils.isEmpty(place.extras)) {
                    try {
                        json = new JSONObject(place.extras);
                    } catch (JSONException e) {
                        json = new JSONObject();
                    }
                } else {
                    json = new JSONObject();
                }
                try {
                    if (TextUtils.isEmpty(notes)) {
                        json.remove("viaNotes");
                    } else {
                        json.put("viaNotes", notes.trim());
                    }
                } catch (JSONException ignored) {}

                ViaAdapter adapter = h.adapter;
                List<GeoPlace> items = adapter.items;
                GeoPlace.Builder b = new GeoPlace.Builder(place);
                b.extras = json.toString();
                final GeoPlace updated = b.build();
                items.set(position, updated);
                adapter.notifyItemChanged(position);

                dialog.dismiss();
                break;
            }

            default: {
                LabeledDoubleInputDialog dialog = (LabeledDoubleInputDialog) this.dialog;
                // Uses the same layover logic as type 1, written into the ViaAdapter of the
                // LayoverItemClickHandler cast from target.
                LayoverItemClickHandler h = (LayoverItemClickHandler) target;
                GeoPlace place = this.place;
                int position = this.position;

                int hours = 0;
                int minutes = 0;
                try {
                    hours = Integer.parseInt(dialog.firstInput.getText().toString());
                } catch(NumberFormatException e) {
                    // Ignore
                }
                try {
                    minutes = Integer.parseInt(dialog.secondInput.getText().toString());
                } catch(NumberFormatException e) {
                    // Ignore
                }

                JSONObject json;
                if (!TextUtils.isEmpty(place.extras)) {
                    try {
                        json = new JSONObject(place.extras);
                    } catch (JSONException e) {
                        json = new JSONObject();
                    }
                } else {
                    json = new JSONObject();
                }
                try {
                    if (hours == 0 && minutes == 0) {
                        json.remove("layoverMins");
                    } else {
                        json.put("layoverMins", hours * 60 + minutes);
                    }
                } catch (JSONException ignored) {}

                ViaAdapter adapter = h.adapter;
                List<GeoPlace> items = adapter.items;
                GeoPlace.Builder b = new GeoPlace.Builder(place);
                b.extras = json.toString();
                final GeoPlace updated = b.build();
                items.set(position, updated);
                adapter.notifyItemChanged(position);

                MapUtils.hideKeyboard(dialog.builder.getContext(), dialog.firstInput);
                MapUtils.hideKeyboard(dialog.builder.getContext(), dialog.secondInput);
                dialog.dismiss();
                break;
            }
        }
    }
}
