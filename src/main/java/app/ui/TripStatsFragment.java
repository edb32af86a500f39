/*
 * Shows trip statistics in a RecyclerView fed by a cursor loader and manages odometer sync through
 * TripStatsJobIntentService. onCreateView builds the list and starts loader 6, and onDestroyView
 * destroys it. onStart and onStop pair up the local broadcast receiver and the menu provider, so
 * service broadcasts arrive only while the fragment is started. onResume reloads the unit setting
 * and, for registered users, queues an immediate sync and sets syncEnabled. showSyncDialog reads
 * that flag to choose between opening a URL and showing one of two confirmation dialogs.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.chatbot.MapUtils;
import app.data.CursorLoaderCallbacks;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.intents.IntentFactory;
import androidx.core.app.JobIntentService;
import androidx.loader.app.LoaderManager;
import app.receivers.DelegatingReceiver;
import androidx.activity.result.ActivityResultLauncher;
import app.route.RouteManager;
import app.settings.SettingsPrefs;
import app.storage.CallbackDispatcher;

import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import androidx.activity.result.contract.ActivityResultContracts;

public class TripStatsFragment extends Fragment {

    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public final RelativeSizeSpan largeSizeSpan = new RelativeSizeSpan(1.2f);
    public Cursor cursor;
    public Double lastSpeed;
    /**
     * Captured in onCreateView and compared in onResume to detect a unit change.
     */
    public Boolean metricUnits;
    public RecyclerView recyclerView;
    /**
     * Within this class it is only ever set to true, by showInfoDialog.
     */
    public boolean dialogShown = false;

    /**
     * True only after onResume reads a registered value of 1. A null or any other value sets it to
     * false.
     */
    public boolean syncEnabled;
    public ImageView syncIcon;
    public MenuItem syncMenuItem;

    /**
     * Added in onStart and removed in onStop, so this fragment's menu entries exist only while it
     * is started.
     */
    public final MenuActionHandler menuProvider = new MenuActionHandler(this, 3);

    /**
     * While loading, the item gets an action view layout picked by accountRegistered and is
     * disabled. When not loading, the action view is cleared, a matching icon is set and the item
     * is enabled. A null item is ignored.
     */
    public static void updateSyncMenuItem(boolean loading, boolean accountRegistered, MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }
        if (loading) {
            menuItem.setActionView(accountRegistered ? 2131558479 : 2131558478);
        } else {
            menuItem.setActionView(null);
            menuItem.setIcon(accountRegistered ? 2131231375 : 2131231377);
        }
        menuItem.setEnabled(!loading);
    }

    public final void showSyncDialog() {

        Context context = requireContext();
        // Registered with IFTA on opens a URL. Registered with IFTA off asks first, with OK going
        // to DialogClickHandler2 mode 8. Unregistered users get a different prompt, whose confirm
        // goes to OdometerSyncClickListener mode 11.
        if (syncEnabled) {
            if (SettingsPrefs.isIftaEnabled(context)) {
                // The device hash is the single format argument filled into the string resource.
                MapUtils.openUrl(context, getString(2131951882, RouteManager.getInstance2().getDeviceHash("ttt")));
            } else {
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
                alertDialogBuilder.setMessage(2131953279);
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogClickHandler2(8, this, context));
                Float zoom = MapUtils.cachedZoom;
                MapUtils.showDialog(alertDialogBuilder.create());
            }
        } else {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
            alertDialogBuilder.setMessage(2131953309);
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            alertDialogBuilder.setPositiveButton(2131951823, new OdometerSyncClickListener(this, 11));
            Float zoom = MapUtils.cachedZoom;
            MapUtils.showDialog(alertDialogBuilder.create());
        }
    }

    public final void disableSync() {
        Context context = requireContext();
        // The preference is turned off before the job is queued, so it stays false even if the
        // service work fails.
        SettingsPrefs.setUseSyncOdometer(context, false);
        updateSyncMenuItem(true, false, syncMenuItem);

        // Run service to disable sync
        Object monitor = TripStatsJobIntentService.telemetryLock;
        Context appContext = context.getApplicationContext();
        Intent intent = IntentFactory.create(appContext, TripStatsJobIntentService.class,
                "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.disable_sync");
        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_request_code",
                Integer.toString(242));
        // Both enqueue calls here use the same job id, as JobIntentService requires for work on
        // one service class. The request code 242 is sent as a string.
        JobIntentService.enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647, intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558513, container, false);
        Context context = requireContext();
        recyclerView = (RecyclerView) view.findViewById(2131362734);
        // A fixed size lets RecyclerView skip measuring itself again when item contents change.
        recyclerView.setHasFixedSize(true);
        // Orientation 1 is LinearLayoutManager.VERTICAL, not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, 1, false));
        recyclerView.setAdapter(new TripListAdapter(this, context));
        metricUnits = SettingsPrefs.isUseMetric(context);
        view.findViewById(2131362625).setVisibility(View.VISIBLE);
        syncIcon = (ImageView) view.findViewById(2131362624);
        syncIcon.setOnClickListener(new ActionClickListener3(this, 3));
        // The loader id 6 has to match the one destroyed in onDestroyView. forceLoad starts a
        // query at once.
        LoaderManager.getInstance(this).initLoader(6, null, new CursorLoaderCallbacks(this, context, 5, false)).forceLoad();
        requireActivity().setTitle(2131951870);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Tearing down the same loader id here ties the loader to the view's lifetime.
        LoaderManager.getInstance(this).destroyLoader(6);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = requireContext();

        // Check if unit preferences changed
        boolean oldMetricUnits = metricUnits;
        metricUnits = SettingsPrefs.isUseMetric(context);
        if (oldMetricUnits != metricUnits) {
            final RecyclerView recyclerView = this.recyclerView;
            if (recyclerView != null) {
                RecyclerView.Adapter<?> adapter = (TripListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Registered users: request an immediate trip stats sync
        Integer registered = SettingsPrefs.getUserRegistered(context);
        // The null test comes first, so unboxing never sees a null value.
        if (registered != null && registered == 1) {
            syncEnabled = true;
            Object monitor = TripStatsJobIntentService.telemetryLock;
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent(appContext, TripStatsJobIntentService.class);
            intent.setAction("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.update_sync_tripstats");
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra.param_now", true);
            JobIntentService.enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647, intent);

            // syncIcon is assigned in onCreateView, and this line depends on that having run.
            if (SettingsPrefs.isIftaEnabled(context)) {
                syncIcon.setImageDrawable(MapUtils.getTintedDrawable(context, 2131231410, null, PorterDuff.Mode.SRC_IN));
            } else {
                syncIcon.setImageDrawable(MapUtils.getTintedDrawable(context, 2131231411, null, PorterDuff.Mode.SRC_IN));
            }
        } else {
            syncEnabled = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both actions feed a single receiver, which onStop unregisters with the same instance.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service");
        filter.addAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter);

        requireActivity().addMenuProvider(menuProvider);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);

        requireActivity().removeMenuProvider(menuProvider);
    }

    public final void showInfoDialog(Context context) {
        // OK goes to OdometerSyncClickListener mode 1, and cancel only dismisses.
        this.dialogShown = true;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(2131952019);
        builder.setPositiveButton(android.R.string.ok, new OdometerSyncClickListener(this, 1));
        builder.setNegativeButton(android.R.string.cancel, null);
        Float zoom = MapUtils.cachedZoom;
        MapUtils.showDialog(builder.create());
    }

    /**
     * registerForActivityResult must be called before the fragment is created, and a field
     * initializer meets that.
     */
    public final ActivityResultLauncher resultLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new CallbackDispatcher(this, 5));

    /**
     * The same instance has to be passed to registerReceiver in onStart and unregisterReceiver in
     * onStop.
     */
    public final DelegatingReceiver receiver = new DelegatingReceiver(this, 8);

}
