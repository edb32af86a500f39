/*
 * Fills in a readable address line for a place shown in a lookup list once a geocoded Address is
 * available. run reaches the list adapter, and the activity of its fragment, through the owner's
 * listener. It stops if the activity is gone, and finds the place's row by equality in the
 * adapter's list. It joins street, locality or sub-locality, state and postal code, then builds a
 * copy of the place with that text, queues a history update, and replaces and refreshes the row.
 * Nothing changes when the place has left the list or no address part is present.
 */
package app.ui;

import android.app.Activity;
import android.location.Address;
import android.os.BaseBundle;
import android.text.TextUtils;

import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class AddressResolveTask extends GeoPlaceAddressTask {
        public final GeocodeTask owner;

        public AddressResolveTask(GeocodeTask owner, GeoPlace place, Address address) {
            super(place, address);
            this.owner = owner;
        }

        @Override
        public void run() {
            // The activity is read first so that a destroyed screen ends the task before the
            // adapter list is touched. The cast expects the owner's listener to be a
            // PlaceLookupClickListener.
            final Activity activity = ((PlaceLookupClickListener) owner.listener).adapter.fragment.getActivity();
            if (MapUtils.isActivityGone(activity)) {
                return;
            }
            final PlaceLookupClickListener listener = (PlaceLookupClickListener) owner.listener;
            final GeoPlace place = this.place;
            // indexOf uses GeoPlace equality. A result of -1 means the row was removed or replaced
            // since the lookup began, and the result is dropped.
            final int index = listener.adapter.places.indexOf(place);
            if (index != -1) {
                final StringBuilder addressText = new StringBuilder();
                final Address address = this.address;
                final String thoroughfare = address.getThoroughfare();
                if (!TextUtils.isEmpty(thoroughfare)) {
                    addressText.append(thoroughfare);
                }
                // Sub-locality is used only when locality is empty, so at most one of the two
                // appears.
                String text = address.getLocality();
                if (!TextUtils.isEmpty(text)) {
                    if (addressText.length() > 0) {
                        addressText.append(", ");
                    }
                    addressText.append(text);
                } else {
                    text = address.getSubLocality();
                    if (!TextUtils.isEmpty(text)) {
                        if (addressText.length() > 0) {
                            addressText.append(", ");
                        }
                        addressText.append(text);
                    }
                }
                final BaseBundle extras = address.getExtras();
                // A key present in the extras wins over getAdminArea even when its value is null
                // or empty, and in that case no state is added.
                String state = extras != null && extras.containsKey("administrative_area_level_1") ?
                        extras.getString("administrative_area_level_1") : address.getAdminArea();
                if (!TextUtils.isEmpty(state)) {
                    if (addressText.length() > 0) {
                        addressText.append(", ");
                    }
                    addressText.append(state);
                }
                // The postal code follows a single space, not a comma. For example, "Main St",
                // "Springfield", "IL" and "62701" give "Main St, Springfield, IL 62701".
                String zipCode = address.getPostalCode();
                if (!TextUtils.isEmpty(zipCode)) {
                    if (addressText.length() > 0) {
                        addressText.append(" ");
                    }
                    addressText.append(zipCode);
                }
                if (addressText.length() > 0) {
                    // The place is copied through its builder with only the address replaced.
                    final GeoPlace.Builder builder = new GeoPlace.Builder(place);
                    builder.address = addressText.toString();
                    final GeoPlace newPlace = builder.build();
                    // update the stored entry and the item in the list
                    GeoPlacesJobIntentService.enqueueUpdateHistory(activity, newPlace, null);
                    // The row is replaced at the same index and notified on its own, so other rows
                    // keep their positions.
                    listener.adapter.places.set(index, newPlace);
                    listener.adapter.notifyItemChanged(index);
                }
            }
        }
    }
