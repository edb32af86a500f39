/*
 * Offers six nearby-place shortcuts, each a TextView with a tinted icon that calls back into
 * onClick. Five of them start NearbyPoisActivity for a fixed category code through
 * launchNearbyPois, which packs the category, a chain id and the current mapCenter into the
 * intent. Any other view instead shows a dialog listing R.array.search_near_items_array, and picks
 * from that list go to a ClickDispatcher. Results from the started activity return to a
 * CallbackDispatcher that is registered when the fragment is built.
 */
package com.albetia.smarttruckroute4;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.storage.CallbackDispatcher;

import app.ui.ExtraInterface;
import app.ui.ClickDispatcher;

import app.chatbot.MapUtils;

import androidx.activity.result.ActivityResultLauncher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.maps.model.LatLng;

public class SearchPoiFragment extends Fragment implements View.OnClickListener {
    /**
     * Sent as the map-center extra; it is not assigned in this class and stays null until set.
     */
    public LatLng mapCenter;
    public ExtraInterface listener;
    /**
     * Registered at field initialization, before the fragment starts, so launch can be called from
     * click handlers; results go to a CallbackDispatcher built with this fragment and 8.
     */
    public final ActivityResultLauncher activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CallbackDispatcher(this, 8));

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
             // The host must implement ExtraInterface; otherwise attach fails with a message
             // naming the context.
             listener = (ExtraInterface) context;
        } catch (final ClassCastException cast) {
            throw new ClassCastException(context + " must implement SearchPoiFragment.OnSearchPoiItemClickListener");
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.nearby_layout, container, false);
        Context context = view.getContext();
        
        // Each row follows the same pattern: the click listener is set first, then an
        // accent-tinted icon is applied, but only when getTintedDrawable returns non-null.
        final TextView searchNearGas = view.findViewById(R.id.search_near_gas_textview);
        searchNearGas.setOnClickListener(this);
        Float cachedZoom = MapUtils.cachedZoom;
        Drawable drawable = MapUtils.getTintedDrawable(context, R.drawable.ic_gas, null, android.graphics.PorterDuff.Mode.SRC_IN);
        if (drawable != null) {
            searchNearGas.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(context, drawable), null, null, null);
        }
        final TextView searchNearFood = view.findViewById(R.id.search_near_food_textview);
        searchNearFood.setOnClickListener(this);
        Drawable drawable2 = MapUtils.getTintedDrawable(context, R.drawable.ic_food, null, android.graphics.PorterDuff.Mode.SRC_IN);
        if (drawable2 != null) {
            searchNearFood.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(context, drawable2), null, null, null);
        }
        final TextView searchNearLodging = view.findViewById(R.id.search_near_lodging_textview);
        searchNearLodging.setOnClickListener(this);
        Drawable drawable3 = MapUtils.getTintedDrawable(context, R.drawable.ic_sleep, null, android.graphics.PorterDuff.Mode.SRC_IN);
        if (drawable3 != null) {
            searchNearLodging.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(context, drawable3), null, null, null);
        }
        final TextView searchNearRestStop = view.findViewById(R.id.search_near_resting_textview);
        searchNearRestStop.setOnClickListener(this);
        Drawable drawable4 = MapUtils.getTintedDrawable(context, R.drawable.ic_service, null, android.graphics.PorterDuff.Mode.SRC_IN);
        if (drawable4 != null) {
            searchNearRestStop.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(context, drawable4), null, null, null);
        }
        final TextView searchNearTrucking = view.findViewById(R.id.search_near_trucking_textview);
        searchNearTrucking.setOnClickListener(this);
        Drawable drawable5 = MapUtils.getTintedDrawable(context, R.drawable.ic_rest_stop, null, android.graphics.PorterDuff.Mode.SRC_IN);
        if (drawable5 != null) {
            searchNearTrucking.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(context, drawable5), null, null, null);
        }
        // This row has no case of its own in onClick, so taps on it reach the dialog branch.
        final TextView searchNearTruckStops = view.findViewById(R.id.search_near_truck_stops_textview);
        searchNearTruckStops.setOnClickListener(this);
        Drawable drawable6 = MapUtils.getTintedDrawable(context, R.drawable.ic_clear_history, null, android.graphics.PorterDuff.Mode.SRC_IN);
        if (drawable6 != null) {
            searchNearTruckStops.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(context, drawable6), null, null, null);
        }
        return view;
    }

    @Override
    public final void onClick(final View view) {
        final int viewId = view.getId();
        if (viewId == R.id.search_near_gas_textview) {
            // Fixed category codes go straight to launchNearbyPois with no chain, which becomes -1
            // in the intent.
            launchNearbyPois(9522, null);
        } else if (viewId == R.id.search_near_food_textview) {
            launchNearbyPois(10000010, null);
        } else if (viewId == R.id.search_near_lodging_textview) {
            launchNearbyPois(424990, null);
        } else if (viewId == R.id.search_near_resting_textview) {
            launchNearbyPois(9710, null);
        } else if (viewId == R.id.search_near_trucking_textview) {
            launchNearbyPois(5540, null);
        } else {
            // any other entry opens the full category list
            final FragmentActivity activity = getActivity();
            if (!MapUtils.isActivityGone(activity)) {
                // The dialog is shown only while the activity is present; Cancel just closes it.
                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle(R.string.action_poi_search);
                builder.setItems(R.array.search_near_items_array, new ClickDispatcher(this, 10));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        }
    }

    /**
     * Builds the NearbyPoisActivity intent and starts it through activityLauncher so the result
     * comes back. A null subType is sent as chain id -1. For example, the gas row calls
     * launchNearbyPois(9522, null), which gives category 9522, chain -1 and the current mapCenter.
     * Nothing happens when MapUtils.isActivityGone reports the activity gone.
     */
    public final void launchNearbyPois(final int placeType, final Integer subType) {
        final FragmentActivity activity = getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            final Intent intent = new Intent(activity, NearbyPoisActivity.class).putExtra("com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", placeType).putExtra("com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID", subType == null ? -1 : subType).putExtra("com.albetia.smarttruckroute4.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER", mapCenter);
            activityLauncher.launch(intent);
        }
    }
}
