/*
 * Shows the route steps in a RecyclerView that holds one of two RouteDetailsAdapter instances,
 * normal or alternate (last constructor argument false or true), chosen by showingAlternate. The
 * host activity sets navInfo and may call toggleAdapter and showConfirmDialog. Display flags are
 * read in onCreateView and again in onResume, which also sets isLoggedIn for the export flow.
 * updateReceiver listens for four local broadcast actions between onStart and onStop. The styling
 * spans are public fields, and highlightSpan exists only after attach.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import app.receivers.DelegatingReceiver;

import app.billing.CrashHandler;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.route.RouteManager;
import app.route.RouteSegment;

import app.storage.GeoMath;

import app.ui.ScrollToStepRunnable;
import app.ui.RouteDetailsDialogListener;
import app.ui.RouteDetailsAdapter;
import app.ui.ResultMarker;

import app.settings.SettingsPrefs;
import app.settings.RoutePreferencesFragment;

import app.location.NamedLatLng;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;

import java.util.Date;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RouteDetailsFragment extends Fragment {

    @SuppressWarnings("unused")
    public RouteDetailsFragment() {}

    /**
     * Does nothing once the activity is gone. Otherwise it starts StreetViewActivity with the
     * place and the named point as extras.
     */
    public static void openStreetView(final RouteDetailsFragment fragment, GeoPlace place, NamedLatLng namedLatLng) {
        FragmentActivity activity = fragment.getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            Intent intent = new Intent(activity, StreetViewActivity.class);
            intent.putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.geoPlace", place);
            intent.putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.info", namedLatLng);
            fragment.startActivity(intent);
        }
    }

    /**
     * The flag flips first. When the new state is alternate and alternateAdapter exists, that
     * adapter is rebuilt from current settings if the activity is alive, then attached. Normal
     * with an adapter attaches it. Any other case attaches null and empties the list: for example,
     * flag false with alternateAdapter null becomes true and falls through to that branch.
     */
    public final void toggleAdapter() {
        showingAlternate = ! showingAlternate;
        if (showingAlternate && alternateAdapter != null) {
            FragmentActivity activity = getActivity();
            if (!MapUtils.isActivityGone(activity)) {
                boolean isUseMetric = SettingsPrefs.isUseMetric(activity);
                boolean isAlternateRoadNames = SettingsPrefs.isAlternateRoadNames(activity);
                alternateAdapter = new RouteDetailsAdapter(this, activity, isUseMetric, isAlternateRoadNames, true);
            }
            recyclerView.setAdapter(alternateAdapter);
        }
        else if (!showingAlternate && adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        else {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Three outcomes. Not logged in shows the account prompt (listener 1). Logged in with IFTA
     * enabled opens a URL built from the device hash. Logged in without it shows the confirmation
     * (listener 0). isLoggedIn is only set in onResume, so it reads false until the first resume.
     */
    public final void showConfirmDialog() {
        FragmentActivity activity = getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            if (isLoggedIn) {
                if (SettingsPrefs.isIftaEnabled(activity)) {
                    RouteManager routeMgr = RouteManager.getInstance2();
                    String deviceHash = routeMgr.getDeviceHash("ttt");
                    String ifta_url = getString(R.string.ifta_url, deviceHash);
                    MapUtils.openUrl(activity, ifta_url);
                }
                else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setMessage(R.string.confirm_ifta);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, new RouteDetailsDialogListener(this, 0));
                    MapUtils.showDialog(builder.create());
                }
            }
            else {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(R.string.confirm_ifta_account);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(R.string.action_ok, new RouteDetailsDialogListener(this, 1));
                MapUtils.showDialog(builder.create());
            }
        }
    }

    /**
     * Fails fast with a ClassCastException if the host does not implement ResultMarker. The
     * weather flag defaults to false when the stored preference is not a boolean. The highlight
     * color is resolved from the context here.
     */
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        try {
            itemClickListener = (ResultMarker) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement RouteDetailsFragment.OnItemClickListener");
        }
        RelativeSizeSpan enlargedSpan = SettingsPrefs.enlargedSpan;
        String routeType = RoutePreferencesFragment.defaultRouteType;
        boolean useWeather = false;
        try {
            SharedPreferences prefs = MapUtils.getPreferences(context);
            boolean authValue = prefs.getBoolean("PREFS_ROUTE_DETAILS_WEATHER", false);
            useWeather = authValue;
        } catch (ClassCastException ignored) {}
        this.weatherEnabled = useWeather;
        highlightSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorHighlight));
    }

    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stamped on every view creation, so it tracks the current view rather than the fragment's
        // first one.
        viewCreatedDate = new Date();
        View view;
        try {
            view = inflater.inflate(R.layout.route_details_fragment,
                    container, false);
        }
        catch (Exception ex) {
            CrashHandler crashHandler = new CrashHandler(inflater.getContext());
            crashHandler.collectDeviceInfo();
            crashHandler.uncaughtException(Thread.currentThread(), ex);
            throw ex;
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.list_route_view);

        final Context context = view.getContext();
        final boolean isUseMetric = SettingsPrefs.isUseMetric(context);
        boolean isAlternateRoadNames = SettingsPrefs.isAlternateRoadNames(context);
        useMetricUnits = GeoMath.getImageQuality(context);
        useClockFormat = SettingsPrefs.isShowTimezone(context);
        showTraffic = SettingsPrefs.isShowLocalTimezone(context);

        // The list scrolls vertically and is not reversed.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Both adapters are rebuilt with each view. showingAlternate is a field, so it survives
        // view recreation and picks which adapter is attached.
        adapter = new RouteDetailsAdapter(this, context, isUseMetric, isAlternateRoadNames, false);
        alternateAdapter = new RouteDetailsAdapter(this, context, isUseMetric, isAlternateRoadNames, true);
        recyclerView.setAdapter(showingAlternate ? alternateAdapter : adapter);
        return view;
    }

    @Override
    public final void onDetach() {
        // Cleared so a detached fragment keeps no reference to its former host.
        itemClickListener = null;
        super.onDetach();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context context = this.getContext();
        if (context != null) {
            Integer registered = SettingsPrefs.getUserRegistered(context);
            // Only a stored value of exactly 1 counts as logged in; null or any other value gives
            // false.
            isLoggedIn = (registered != null) && (registered == 1);

            useMetricUnits = GeoMath.getImageQuality(context);
            useClockFormat = SettingsPrefs.isShowTimezone(context);
            showTraffic = SettingsPrefs.isShowLocalTimezone(context);
            String routeType = RoutePreferencesFragment.defaultRouteType;
            boolean useWeather = false;
            try {
                SharedPreferences prefs = MapUtils.getPreferences(context);
                boolean authValue = prefs.getBoolean("PREFS_ROUTE_DETAILS_WEATHER", false);
                useWeather = authValue;
            } catch (ClassCastException ignored) {}
            this.weatherEnabled = useWeather;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Context context = this.getContext();
        if (context != null) {
            // Registration here pairs with unregistration in onStop, so broadcasts reach the
            // receiver only while the fragment is started.
            IntentFilter updateFilter = new IntentFilter();
            updateFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service");
            updateFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service");
            updateFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service");
            updateFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
            LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, updateFilter);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        Context context = this.getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The scroll is posted 200 ms after view creation on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(
                new ScrollToStepRunnable(this, 1), 200
        );
    }

    public boolean isLoggedIn;
    /**
     * Selects the adapter: true means alternateAdapter. It is changed by toggleAdapter and by the
     * host activity.
     */
    public boolean showingAlternate = false;
    public boolean useMetricUnits;
    public boolean useClockFormat;
    public boolean showTraffic;
    public boolean weatherEnabled;
    public Date viewCreatedDate;
    /**
     * Assigned by RouteDetailsActivity from its launching intent; this class only stores it.
     */
    public RouteSegment navInfo;

    /**
     * Both adapters are built in onCreateView; alternateAdapter may be replaced in toggleAdapter.
     */
    public RouteDetailsAdapter adapter, alternateAdapter;
    public RecyclerView recyclerView;
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    public ResultMarker itemClickListener;
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
    /**
     * Null until onAttach resolves the highlight color.
     */
    public ForegroundColorSpan highlightSpan;

    /**
     * Registered in onStart and unregistered in onStop.
     */
    public final DelegatingReceiver updateReceiver = new DelegatingReceiver(this, 10);
}
