package app.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import app.chatbot.AppUtils;
import app.dialogs.DoubleInputDialog;
import app.dialogs.LabeledDoubleInputDialog;

import com.albetia.route_lib.model.GeoPlace;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor chosen sets the type. Passing the place before the dialog gives type 0, which
 * clears the layover; passing the dialog first gives type 1, which saves it.
 */
public final class LayoverClickListener implements View.OnClickListener {
    public final LayoverClickListener2 holder;
    public final GeoPlace place;
    public final int position;
    public final LabeledDoubleInputDialog dialog;
    public final int type;

    public LayoverClickListener(@NonNull LayoverClickListener2 holder, @NonNull LabeledDoubleInputDialog dialog,
                         @NonNull GeoPlace place, int position) {
        this.type = 1;
        this.holder = holder;
        this.dialog = dialog;
        this.place = place;
        this.position = position;
    }

    public LayoverClickListener(@NonNull LayoverClickListener2 holder, @NonNull GeoPlace place, int position,
                         @NonNull LabeledDoubleInputDialog dialog) {
        this.type = 0;
        this.holder = holder;
        this.place = place;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (type) {
            case 0: {
                LayoverClickListener2 h = this.holder;
                int position = this.position;
                ViaAdapter adapter = h.adapter;
                GeoPlace place = this.place;

                JSONObject json;
                // Clearing only changes the list when the extras parse. With empty or unparsable
                // extras the item stays as it is, but the dialog still closes.
                if (!TextUtils.isEmpty(place.extras)) {
                    try {
                        json = new JSONObject(place.extras);
                        // Only the layover key is removed; other extras keys are written back
                        // unchanged.
                        json.remove("layoverMins");
                        List<GeoPlace> items = adapter.items;
                        GeoPlace.Builder b = new GeoPlace.Builder(place);
                        b.extras = json.toString();
                        final GeoPlace updated = b.build();
                        // position must still be a valid index into items, or set throws.
                        items.set(position, updated);
                        adapter.notifyItemChanged(position);
                    } catch (JSONException e) {
                        // Ignore
                    }
                }

                DoubleInputDialog dialog = this.dialog;
                AppUtils.hideKeyboard(dialog.builder.getContext(), dialog.firstInput);
                AppUtils.hideKeyboard(dialog.builder.getContext(), dialog.secondInput);
                dialog.dismiss();
                break;
            }

            default: {
                DoubleInputDialog dialog = this.dialog;
                LayoverClickListener2 holder = this.holder;
                GeoPlace place = this.place;
                int position = this.position;

                // An empty or non-numeric field counts as 0. Both 0 removes the layover; otherwise
                // hours are stored as minutes, e.g. 2 h 15 min gives 135.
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

                // Unparsable extras are replaced by a new object that holds only the layover.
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

                ViaAdapter adapter = holder.adapter;
                List<GeoPlace> items = adapter.items;
                GeoPlace.Builder b = new GeoPlace.Builder(place);
                b.extras = json.toString();
                final GeoPlace updated = b.build();
                items.set(position, updated);
                adapter.notifyItemChanged(position);

                // Both inputs can hold focus, so the keyboard is hidden for each before
                // dismissing.
                AppUtils.hideKeyboard(dialog.builder.getContext(), dialog.firstInput);
                AppUtils.hideKeyboard(dialog.builder.getContext(), dialog.secondInput);
                dialog.dismiss();
                break;
            }
        }
    }
}
