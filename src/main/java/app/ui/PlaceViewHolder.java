/*
 * Holds one saved-itinerary row and turns a tap on it into an itinerary shown by the fragment's
 * listener. The constructor tints the pin icon, hides the btnsb view and keeps the title and
 * delete icon for the adapter. On a tap, the row's JSON is read from the fragment's cursor and
 * becomes a list of GeoPlace entries. When destinations are present, the first entry is the start
 * point, either the stored start or a current-location entry, and the destinations follow in
 * order. The listener, cast to ItinerariesActivity, then gets the row's name and that list.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.R;
import app.chatbot.MapUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final ItinerariesFragment adapter;
    public final TextView titleText;
    public final ImageView iconView;

    public PlaceViewHolder(ItinerariesFragment adapter, View view) {
        super(view);
        this.adapter = adapter;
        // The whole row container takes taps and routes them to onClick.
        view.findViewById(R.id.holder).setOnClickListener(this);
        ImageView imageView = (ImageView) view.findViewById(R.id.btngeo);
        Context context = view.getContext();
        Integer color = ContextCompat.getColor(view.getContext(), R.color.colorGreen);
        Float f = MapUtils.cachedZoom;
        imageView.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.ic_pin_drop, color, PorterDuff.Mode.SRC_IN));
        this.titleText = (TextView) view.findViewById(R.id.title);
        this.iconView = (ImageView) view.findViewById(R.id.btndel);
        view.findViewById(R.id.btnsb).setVisibility(View.GONE);
    }

    @Override
    public final void onClick(View view) {
        Location location;
        LatLon myPos;
        int position = this.getAdapterPosition();
        if (position != -1) {
            ItineraryListener listener = this.adapter.listener;
            String name = ItinerariesFragment.getDataAt(this.adapter, position);
            // Stays null when the row can't be read, so showItinerary can receive null. Unreadable
            // JSON gives an empty or partial list instead.
            ArrayList<GeoPlace> itinerary = null;

            // Only read the row when the position is in range and the cursor can move to it
            if (adapter.cursor != null && position >= 0 && position < adapter.cursor.getCount() && adapter.cursor.moveToPosition(position)) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the
                // _idata1 column, and the JSONException handler below doesn't catch it.
                String itineraryJson = adapter.cursor.getString(adapter.cursor.getColumnIndexOrThrow("_idata1"));
                itinerary = new ArrayList<>();
                try {
                    // Use an empty position when no location is available
                    location = Application.getLastLocation();
                    if (location == null) {
                        myPos = new LatLon();
                    } else {
                        myPos = new LatLon(location.getLatitude(), location.getLongitude());
                    }

                    // nextValue picks the format from the first token: an object selects the
                    // start-plus-destinations form, and an array selects the plain list. Any other
                    // value, such as a bare string, adds no places.
                    Object itineraryData = new JSONTokener(itineraryJson).nextValue();

                    // Object format: optional start place plus destinations
                    if (itineraryData instanceof JSONObject) {
                        JSONObject itineraryObject = (JSONObject) itineraryData;
                        JSONArray placeData = itineraryObject.optJSONArray("destinations");

                        // An object without a destinations array adds nothing, not even a start
                        // point, leaving the list empty.
                        if (placeData != null) {
                            // Add starting point information to front of itinerary
                            JSONObject startPlace = itineraryObject.optJSONObject("start");
                            if (startPlace == null) {
                                // No start place given, so start at the current location
                                GeoPlace.Builder startPlaceBuilder = new GeoPlace.Builder(0);
                                startPlaceBuilder.latLon = myPos;
                                startPlaceBuilder.keyword = "!@YOUR_LOCATION@!";
                                startPlaceBuilder.address = "Your location";
                                itinerary.add(startPlaceBuilder.build());
                            } else {
                                GeoPlace place = new GeoPlace.Builder(startPlace).build();
                                if (!place.latLon.valid) {
                                    // Start at the current location, or at the place's fallback position
                                    // when the current location isn't valid
                                    GeoPlace.Builder startPlaceBuilder = new GeoPlace.Builder(0);
                                    // Example: with an invalid stored place, a valid device
                                    // position is used first. Failing that, a non-null valid
                                    // roadLatLon is used. Failing both, the invalid device
                                    // position is used anyway.
                                    startPlaceBuilder.latLon =
                                            myPos.valid ? myPos : place.roadLatLon != null && place.roadLatLon.valid ? place.roadLatLon : myPos;
                                    startPlaceBuilder.keyword = "!@YOUR_LOCATION@!";
                                    startPlaceBuilder.address = "Your location";
                                    itinerary.add(startPlaceBuilder.build());
                                } else {
                                    itinerary.add(place);
                                }
                            }

                            // getJSONObject throws JSONException on a non-object entry. That ends
                            // the loop, but the entries added before it stay in the list.
                            for (int i = 0; i < placeData.length(); ++i) {
                                itinerary.add(new GeoPlace.Builder(placeData.getJSONObject(i)).build());
                            }
                        }
                    } else if (itineraryData instanceof JSONArray) {
                        // Plain list of destinations, starting at the current location
                        JSONArray placeList = (JSONArray) itineraryData;
                        GeoPlace.Builder startPlace = new GeoPlace.Builder(0);
                        startPlace.latLon = myPos;
                        startPlace.keyword = "!@YOUR_LOCATION@!";
                        startPlace.address = "Your location";
                        itinerary.add(startPlace.build());

                        for (int i = 0; i < placeList.length(); ++i) {
                            // Same rule as the object form: a non-object entry stops the loop at
                            // that index.
                            itinerary.add(new GeoPlace.Builder(placeList.getJSONObject(i)).build());
                        }
                    }
                } catch (JSONException e) {
                    // keep the places parsed so far
                }
            }

            ((ItinerariesActivity) listener).showItinerary(name, itinerary);
        }
    }
}
