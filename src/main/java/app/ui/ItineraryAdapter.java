/*
 * Adapter for an editable itinerary. It keeps its own list of GeoPlace stops, seeded either from a
 * passed list or from the fragment's arguments bundle. The row's position sets its role: position
 * 0 is the start, the last position is the end, and every row in between is a via point showing
 * layover time. getItemCount also enables or relabels the fragment's your-location, optimize and
 * save buttons on every call. Each bind creates per-row listeners that hold this adapter and the
 * holder.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.IconSpan;
import app.chatbot.MapUtils;
import app.settings.SettingsPrefs;

import com.albetia.route_lib.model.GeoPlace;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import com.albetia.smarttruckroute4.R;

public final class ItineraryAdapter extends RecyclerView.Adapter {
    /**
     * Created in onCreateViewHolder and shared by the notes text of every row; it is null until
     * the first holder is created.
     */
    public IconSpan iconSpan;
    public final ItineraryFragment fragment;
    public final ArrayList places = new ArrayList();
    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final UnderlineSpan underlineSpan = new UnderlineSpan();

    public ItineraryAdapter(ItineraryFragment itineraryFragment) {
        this.fragment = itineraryFragment;
        // Passing null makes setPlaces load the initial stops from the fragment's arguments, so
        // those must be set before the adapter is constructed.
        setPlaces(null);
    }

    /**
     * The list is never shrunk below one item. An out-of-range index is ignored, but the list is
     * still refreshed.
     */
    public final void removePlace(int i) {
        if (getItemCount() > 1) {
            try {
                this.places.remove(i);
            } catch (IndexOutOfBoundsException unused) {
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces all stops. With null, it reads the GeoPlace list stored under the itinerary extra
     * key, and a missing or empty list leaves the adapter empty.
     */
    public final void setPlaces(ArrayList arrayList) {
        this.places.clear();
        if (arrayList != null) {
            this.places.addAll(arrayList);
        } else {
            Bundle bundle = this.fragment.getArguments();
            if (bundle != null && bundle.containsKey("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list")) {
                ArrayList parcelableArrayList = MapUtils.getParcelableListFromBundle(bundle, "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list", GeoPlace.class);
                if (parcelableArrayList != null && !parcelableArrayList.isEmpty()) {
                    this.places.addAll(parcelableArrayList);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the given list without calling setPlaces or notifying observers; ArrayList.addAll
     * throws if arrayList is null.
     */
    public ItineraryAdapter(ItineraryFragment itineraryFragment, ArrayList arrayList) {
        this.fragment = itineraryFragment;
        this.places.addAll(arrayList);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
        FragmentActivity activity = this.fragment.getActivity();
        // Binding is skipped entirely when MapUtils reports the activity as gone, since colors and
        // drawables below need it.
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        holder.startIcon.setOnTouchListener(new ItemTouchListener(this, holder, 0));
        GeoPlace place = (GeoPlace) this.places.get(i);
        TextView titleView = holder.primaryText;
        TextView notesView = holder.secondaryText;
        if (place == null) {
            titleView.setText((CharSequence) null);
            titleView.setOnClickListener(null);
            notesView.setText((CharSequence) null);
            notesView.setVisibility(8);
        } else {
            // Falls back to the description when the place has no name.
            String label = place.getName(true);
            if (TextUtils.isEmpty(label)) {
                label = place.getDescription();
            }
            // Labels matching COORDINATE_PATTERN are styled as links and made clickable. Other labels
            // get their click listener removed so a recycled row does not keep an old one.
            if (ItineraryFragment.COORDINATE_PATTERN.matcher(label).matches()) {
                titleView.setText(MapUtils.applyStyleToText(label, label, this.italicSpan, this.underlineSpan,
                        new ForegroundColorSpan(titleView.getLinkTextColors().getDefaultColor())));
                titleView.setOnClickListener(new PlaceLookupClickListener(this, holder));
            } else {
                titleView.setText(label);
                titleView.setOnClickListener(null);
            }
            String extras = place.extras;
            // The extras are JSON. Missing, empty or unparsable extras and an empty viaNotes all
            // hide the notes line.
            if (!TextUtils.isEmpty(extras)) {
                try {
                    String viaNotes = new JSONObject(extras).optString("viaNotes");
                    if (TextUtils.isEmpty(viaNotes)) {
                        notesView.setText((CharSequence) null);
                        notesView.setVisibility(8);
                    } else {
                        // the 15-character placeholder is covered by the icon span
                        String text = "!@PLACEHOLDER@! " + viaNotes;
                        // The text starts with the placeholder, so indexOf is 0. For example,
                        // viaNotes "Gate 4" gives "!@PLACEHOLDER@! Gate 4" with the icon over
                        // characters 0 to 14.
                        int indexOf = TextUtils.indexOf(text, "!@PLACEHOLDER@!");
                        SpannableString spannableString = new SpannableString(text);
                        spannableString.setSpan(this.iconSpan, indexOf, indexOf + 15, 33);
                        notesView.setText(spannableString);
                        notesView.setVisibility(0);
                    }
                } catch (JSONException unused) {
                    notesView.setText((CharSequence) null);
                    notesView.setVisibility(8);
                }
            } else {
                notesView.setText((CharSequence) null);
                notesView.setVisibility(8);
            }
        }
        int color = ContextCompat.getColor(activity, R.color.colorAccent);
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        ImageView editButton = holder.statusIcon;
        editButton.setColorFilter(color, mode);
        // The accent-tinted status icon opens the notes editor for this row through
        // NotesClickHandler.
        editButton.setOnClickListener(new NotesClickHandler(this, holder));
        int lastIndex = getItemCount() - 1;
        View optionsView = holder.container;
        ImageView markerIcon = holder.endIcon;
        ImageView layoverIcon = holder.actionIcon;
        TextView layoverText = holder.detailText;
        // The end check comes first, so a single-stop list (position 0 is also the last index)
        // renders that row as the end.
        if (i == lastIndex) {
            // The end marker is drawn with no tint color, unlike the start and via markers.
            markerIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, 2131231502, null, mode));
            layoverIcon.setVisibility(8);
            layoverText.setVisibility(8);
            optionsView.setVisibility(0);
        } else if (i == 0) {
            markerIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, 2131231452, color, mode));
            layoverIcon.setVisibility(8);
            layoverText.setVisibility(8);
            // The start row's options follow the route-show-start setting, while every other row
            // always shows them.
            optionsView.setVisibility(SettingsPrefs.isRouteShowStart(activity) ? 0 : 8);
        } else {
            markerIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, 2131231463, color, mode));
            layoverIcon.setVisibility(0);
            optionsView.setVisibility(0);
            // Defaults to 0 when the place is null, has no extras, the JSON fails to parse, or the
            // key is missing.
            int layoverMins;
            if (place != null) {
                String extras = place.extras;
                if (!TextUtils.isEmpty(extras)) {
                    try {
                        layoverMins = new JSONObject(extras).optInt("layoverMins", 0);
                    } catch (JSONException unused) {
                        layoverMins = 0;
                    }
                } else {
                    layoverMins = 0;
                }
            } else {
                layoverMins = 0;
            }
            if (layoverMins > 0) {
                layoverIcon.setColorFilter(ContextCompat.getColor(activity, 2131099760), PorterDuff.Mode.SRC_IN);
                layoverText.setVisibility(0);
                // Double spaces in the formatted duration are turned into line breaks, so a
                // two-part value such as "A  B" shows on two lines.
                layoverText.setText(MapUtils.formatDurationWithUnits(activity, layoverMins).toString().replace("  ", "\n"));
            } else {
                layoverIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                layoverText.setVisibility(8);
                layoverText.setText((CharSequence) null);
            }
            layoverIcon.setOnClickListener(new PlaceClickListener(this, holder));
            layoverText.setOnClickListener(new LayoverItemClickListener(this, holder));
        }
        int size = this.places.size();
        ImageView removeButton = holder.badgeIcon;
        // Removing is allowed only above two stops, so a route never drops below a start and an
        // end. With 3 stops every row's button is enabled.
        if (size > 2) {
            removeButton.setOnClickListener(new ViaClickListener(this, holder));
            removeButton.setColorFilter(color);
            removeButton.setEnabled(true);
        } else {
            removeButton.setOnClickListener(null);
            removeButton.setColorFilter(ContextCompat.getColor(activity, 2131099760));
            removeButton.setEnabled(false);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        int size = this.places.size();
        ItineraryFragment itineraryFragment = this.fragment;
        TextView textView = itineraryFragment.yourLocationButton;
        // The fragment's buttons are updated only when all three views exist, that is while its
        // view is alive.
        if (textView != null && itineraryFragment.optimizeButton != null && itineraryFragment.saveButton != null) {
            // Your-location stays enabled up to 20 stops and turns off at 21.
            textView.setEnabled(size < 21);
            // With 0 stops the button sets the start, and with 1 it sets the end. Save needs at
            // least 2 stops and optimize needs at least 3.
            if (size == 0) {
                itineraryFragment.optimizeButton.setEnabled(false);
                itineraryFragment.saveButton.setEnabled(false);
                itineraryFragment.yourLocationButton.setText(R.string.your_location_set_start);
            } else if (size == 1) {
                itineraryFragment.optimizeButton.setEnabled(false);
                itineraryFragment.saveButton.setEnabled(false);
                itineraryFragment.yourLocationButton.setText(R.string.your_location_set_end);
            } else if (size == 2) {
                itineraryFragment.optimizeButton.setEnabled(false);
                itineraryFragment.saveButton.setEnabled(true);
                itineraryFragment.yourLocationButton.setText(R.string.your_location_append);
            } else {
                itineraryFragment.optimizeButton.setEnabled(true);
                itineraryFragment.saveButton.setEnabled(true);
                itineraryFragment.yourLocationButton.setText(R.string.your_location_append);
            }
        }
        return this.places.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Each new holder replaces the shared icon span, so rows bound earlier keep a reference to
        // the previous instance.
        this.iconSpan = new IconSpan(context, ContextCompat.getColor(context, R.color.colorAccent));
        View view = LayoutInflater.from(context).inflate(R.layout.layout_list_item_itinerary, parent, false);
        return new HistoryViewHolder(view);
    }
}
