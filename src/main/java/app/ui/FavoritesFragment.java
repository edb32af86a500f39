package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.AppUtils;
import app.chatbot.MapMarker;
import app.dialogs.SuggestionDialog;
import app.receivers.DelegatingReceiver;
import app.settings.SettingsPrefs;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.FavoritesActivity;

import java.util.ArrayList;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * Favorites list, optionally shown inside one folder (inFolder) and filtered by a search phrase.
 * Both survive recreation through the saved state.
 */
public class FavoritesFragment extends Fragment {
    public TextView titleView;
    public RecyclerView recyclerView;
    public View headerView;
    public TextView hintView;
    public FavoritesListener listener;
    public Cursor cursor;
    public String inFolder;
    public FolderSearchLoaderCallbacks searchLoader = null;
    public FolderSearchLoaderCallbacks foldersLoader = null;
    public final StyleSpan boldSpan = new StyleSpan(1);
    public final StyleSpan italicSpan = new StyleSpan(2);
    public final RelativeSizeSpan smallSizeSpan = new RelativeSizeSpan(1.33f);
    public final ArrayList items = new ArrayList<>();
    /**
     * One-element holder for the current search phrase. A null entry means no search.
     */
    public final String[] searchPhrase = {null};
    public boolean useMetric = false;
    public final DelegatingReceiver cursorReceiver = new DelegatingReceiver(this, 4);

    /**
     * Returns null when there is no cursor or i is out of range. Like getItemAt, it moves the
     * shared cursor.
     */
    public static GeoPlace getPlaceAt(FavoritesFragment favoritesFragment, int i) {
        Cursor cursor = favoritesFragment.cursor;
        if (cursor != null && i >= 0 && i < cursor.getCount() && favoritesFragment.cursor.moveToPosition(i)) {
            return new GeoPlace.Builder(favoritesFragment.cursor).build();
        }
        return null;
    }

    public static MapMarker getItemAt(FavoritesFragment favoritesFragment, int i) {
        Cursor cursor = favoritesFragment.cursor;
        if (cursor != null && i >= 0 && i < cursor.getCount() && favoritesFragment.cursor.moveToPosition(i)) {
            return MapMarker.fromCursor(favoritesFragment.cursor);
        }
        return null;
    }

    /**
     * A null marker, or a folder that is empty after trimming, gives null rather than an empty
     * name.
     */
    public static String getFolderName(FavoritesFragment favoritesFragment, MapMarker mapMarker) {
        if (mapMarker == null || mapMarker.trimmedFolder().isEmpty()) {
            return null;
        }
        return mapMarker.trimmedFolder();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement FavoritesListener. Later code also casts it to
            // FavoritesActivity.
            this.listener = (FavoritesListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FavoritesFragment.OnFavoritesListener");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(2131558509, viewGroup, false);
        Context context = inflate.getContext();
        // Restores the folder and phrase before the search mode is set, because search mode is on
        // exactly when a folder is open. A key missing from the bundle leaves the field unchanged.
        if (bundle != null) {
            if (bundle.containsKey("mInFolder")) {
                this.inFolder = bundle.getString("mInFolder");
            }
            if (bundle.containsKey("mSearch")) {
                this.searchPhrase[0] = bundle.getString("mSearch");
            }
        }
        ((FavoritesActivity) this.listener).setSearchMode(this.inFolder != null);
        this.useMetric = SettingsPrefs.isUseSyncFavorites(context);
        this.titleView = (TextView) inflate.findViewById(2131362735);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(2131362734);
        this.recyclerView = recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(context, 1, false));
        this.recyclerView.setAdapter(new CursorPlaceAdapter(this));
        this.headerView = inflate.findViewById(2131362736);
        this.headerView.setOnLongClickListener(new LongPressListener(this, 0));
        this.hintView = (TextView) inflate.findViewById(2131362738);
        inflate.findViewById(2131362737).setOnClickListener(new ActionClickListener(this, 0));
        inflate.findViewById(2131362739).setOnClickListener(new ActionClickListener(this, 1));
        // The loaders exist only from here on. loadFavorites skips whichever is still null.
        this.searchLoader = new FolderSearchLoaderCallbacks(this, 1);
        this.foldersLoader = new FolderSearchLoaderCallbacks(this, 0);
        Activity activityRequireActivity = requireActivity();
        if (!AppUtils.isActivityGone(activityRequireActivity)) {
            activityRequireActivity.setTitle(2131951863);
        }
        return inflate;
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Activity activity = getActivity();
        // The title is cleared only when the activity is gone or changing configuration, and only
        // if the view was created.
        if ((AppUtils.isActivityGone(activity) || activity.isChangingConfigurations()) && this.titleView != null) {
            this.titleView.setText(null);
            this.titleView.setMovementMethod(null);
        }
        String str = this.inFolder;
        // Keys are written only for non-null values, matching the containsKey checks in
        // onCreateView.
        if (str != null) {
            bundle.putString("mInFolder", str);
        }
        String m = this.searchPhrase[0];
        if (m != null) {
            bundle.putString("mSearch", m);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Loads first, then listens for the geoplaces broadcast. onStop unregisters the same
        // receiver, so the two must stay paired.
        loadFavorites(this.searchPhrase[0]);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(this.cursorReceiver, intentFilter);
    }

    @Override
    public final void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(this.cursorReceiver);
        LoaderManager.getInstance(this).destroyLoader(2);
        LoaderManager.getInstance(this).destroyLoader(12);
    }

    public final void loadFavorites(String str) {
        LoaderManager.getInstance(this).destroyLoader(2);
        LoaderManager.getInstance(this).destroyLoader(12);
        Bundle bundle = null;
        // A null or empty phrase clears the stored search. The bundle stays null when there is
        // neither a phrase nor a folder.
        if (TextUtils.isEmpty(str)) {
            this.searchPhrase[0] = null;
        } else {
            bundle = new Bundle(1);
            this.searchPhrase[0] = str;
            bundle.putString("search_phrase", str);
        }
        if (this.inFolder != null) {
            if (bundle == null) {
                bundle = new Bundle(1);
            }
            bundle.putString("in_folder", this.inFolder);
        }
        if (this.searchLoader != null) {
            // forceLoad makes both loaders query again even if they already hold results. Loader 2
            // gets the phrase and folder; loader 12 always gets null arguments.
            LoaderManager.getInstance(this).initLoader(2, bundle, this.searchLoader).forceLoad();
        }
        if (this.foldersLoader != null) {
            LoaderManager.getInstance(this).initLoader(12, null, this.foldersLoader).forceLoad();
        }
    }

    /**
     * The input is pre-filled with the current name, and touching outside does not dismiss the
     * dialog. Focus is requested only after show, once the input is on screen.
     */
    public final void showRenameDialog(String str) {
        FragmentActivity activity = requireActivity();
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(activity);
        alertBuilder.setTitle("Rename Folder");
        alertBuilder.setNeutralButton("Remove folder", null);
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.setPositiveButton("Rename", null);
        AlertDialog alertDialogCreate = alertBuilder.create();
        SuggestionDialog suggestionDialog = new SuggestionDialog(alertDialogCreate);
        DialogShowListener4 showListener = new DialogShowListener4(this, suggestionDialog, str, 1);
        Dialog dialog = suggestionDialog.builder;
        dialog.setOnShowListener(showListener);
        AppCompatEditText inputField = suggestionDialog.input;
        inputField.setHint("Enter new folder name");
        inputField.setInputType(1);
        inputField.setText(str);
        Integer color = ContextCompat.getColor(activity, 2131099763);
        suggestionDialog.icon = AppUtils.getTintedDrawable(activity, 2131231401, color, PorterDuff.Mode.SRC_IN);
        suggestionDialog.setItems(this.items);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(3);
        dialog.show();
        inputField.requestFocus();
    }

    public final void navigateToRoot() {
        // The folder is cleared before reloading, so no in_folder argument is sent.
        this.inFolder = null;
        loadFavorites(null);
        ((FavoritesActivity) this.listener).setSearchMode(false);
    }
}
