/*
 * Lists itineraries in a RecyclerView fed by loader 7, reloading on each start with the remembered
 * search phrase and destroying the loader on stop. The host context must implement
 * ItineraryListener. onAttach registers a local receiver for geoplaces broadcasts and onDetach
 * unregisters it. searchArgs[0] keeps the last phrase across stop and start, and getDataAt reads
 * rows from the cursor field when it is set. A toolbar menu provider is added while the fragment
 * is started, and setMenuLoading switches a sync item between a loading view and its normal icon.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.CallbackDispatcher;
import app.chatbot.MapUtils;
import app.core.DataCallbacks;
import app.receivers.DelegatingReceiver;
import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.activity.result.contract.ActivityResultContracts;

public class ItinerariesFragment extends Fragment {
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public Cursor cursor;
    /**
     * Starts from the sync-itineraries preference in onCreateView and becomes true once the error
     * dialog has been shown.
     */
    public boolean errorShown = false;
    public TextView tipView;
    public RecyclerView itineraryList;
    public final MenuActionHandler menuProvider = new MenuActionHandler(this, 1);
    public MenuItem menuItem;
    /**
     * One-element array so the phrase survives between loadItineraries calls; null means no
     * filter.
     */
    public final String[] searchArgs = new String[1];
    public final ActivityResultLauncher resultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartIntentSenderForResult(),
        new CallbackDispatcher(this, 3));
    public ItineraryListener listener;
    public final DelegatingReceiver receiver = new DelegatingReceiver(this, 5);

    /**
     * Sets the normal or loading indicator on a toolbar menu item.
     * @param loading Whether to set the loading widget.
     */
    public static void setMenuLoading(boolean loading, boolean isDark, MenuItem menuSync) {
        // A null item, for example before the menu exists, is ignored.
        if (menuSync == null) {
            return;
        }
        if (loading) {
            menuSync.setActionView(isDark
                ? 2131558479
                : 2131558478);
        } else {
            // Clearing the action view brings back the plain icon; the item is disabled exactly
            // while loading.
            menuSync.setActionView(null);
            menuSync.setIcon(isDark ? 2131231375 : 2131231377);
        }
        menuSync.setEnabled(!loading);
    }

    public static String getDataAt(ItinerariesFragment itinerariesFragment, int position) {
        String data = null;
        Cursor cursor = itinerariesFragment.cursor;
        // A missing cursor or an out-of-range position gives null instead of an exception, but a
        // missing _data3 column still throws.
        if (cursor != null && position >= 0 && position < cursor.getCount()) {
            if (cursor.moveToPosition(position)) {
                data = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
            }
        }
        return data;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails at attach time with a message naming the context when the host lacks
            // the listener interface.
            listener = (ItineraryListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " +
                "ItinerariesFragment.OnItinerariesListener");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
        // Registered on attach and unregistered in onDetach, so registration follows the attach
        // lifecycle and not start and stop.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(2131558515, container, false);
        Context context = root.getContext();
        int margin = context.getResources().getDimensionPixelOffset(2131166007);
        errorShown = SettingsPrefs.isUseSyncItineraries(context);
        tipView = (TextView) root.findViewById(R.id.textStatus);
        itineraryList = (RecyclerView) root.findViewById(R.id.listItineraries);
        itineraryList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The same margin is passed for both spacing values.
        itineraryList.addItemDecoration(new SpacingItemDecoration(margin, margin, 1));
        itineraryList.setAdapter(new GeoPlaceAdapter(this, context));
        Activity activity = getActivity();
        // The title is set only while the hosting activity exists and is not gone.
        if (!MapUtils.isActivityGone(activity)) {
            activity.setTitle(2131951864);
        }
        return root;
    }

    @Override public final void onDetach() {
        super.onDetach();
        Context context = this.getContext();
        // getContext can already be null after detaching; then unregistering is skipped.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    public final void showErrorDialog(Context context) {
        errorShown = true;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(2131952018);
        builder.setPositiveButton(android.R.string.ok, new SyncDisableClickListener(this, 1));
        builder.setNegativeButton(android.R.string.cancel, null);
        MapUtils.showDialog(builder.create());
    }

    /**
     * Restarts the itineraries loader, remembering the search phrase.
     *
     * @param context           App or Activity context.
     * @param searchPhrase      The search phrase, or null.
     */
    public final void loadItineraries(Context context, String searchPhrase) {
        // initLoader reuses an existing loader and ignores new arguments, so destroying it first
        // makes the new search phrase take effect.
        LoaderManager.getInstance(this).destroyLoader(7);
        Bundle args = null;
        // A null or empty phrase passes no arguments bundle and clears the remembered phrase,
        // which removes the filter.
        if (TextUtils.isEmpty(searchPhrase)) {
            searchArgs[0] = null;
        } else {
            args = new Bundle(1);
            searchArgs[0] = searchPhrase;
            args.putString("search_phrase", searchPhrase);
        }
        // forceLoad starts the load at once instead of waiting for the loader to start on its own.
        LoaderManager.getInstance(this).initLoader(7, args, new DataCallbacks(this, context,
            4, false)).forceLoad();
    }

    @Override public final void onStart() {
        super.onStart();
        Context context = this.requireContext();
        // Reloads each time the fragment starts, reusing whatever phrase was last searched.
        loadItineraries(context, searchArgs[0]);
        requireActivity().addMenuProvider(menuProvider);
    }

    @Override public final void onStop()  {
        super.onStop();
        // Mirrors onStart: the loader and the menu provider exist only while the fragment is
        // started.
        LoaderManager.getInstance(this).destroyLoader(7);
        requireActivity().removeMenuProvider(menuProvider);
    }
}
