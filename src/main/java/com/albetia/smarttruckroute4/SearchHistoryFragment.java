/*
 * Shows up to five recent search-history rows plus a sixth fixed row, each a TextView filled from
 * the shared cursor field. onStart starts loader 0 with DataCallbacks and onStop destroys it, so
 * each visible period reloads the rows. bindHistoryItem fills one slot at a time, and
 * clearHistoryItems hides all of them. A tap on rows 0–4 moves the cursor to that row and passes
 * the built GeoPlace and MapMarker to the host. The sixth row opens MoreHistoryActivity, and a
 * long press asks to delete a row by its _ID. The view arrays exist only after onCreateView, so
 * the binding and clearing methods need it to have run first.
 */
package com.albetia.smarttruckroute4;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.storage.CallbackDispatcher;

import app.ui.MarkerInterface;
import app.ui.GeoPlacesClickListener;

import app.chatbot.MapMarker;
import app.chatbot.MapUtils;

import app.core.DataCallbacks;

import androidx.activity.result.ActivityResultLauncher;

import androidx.loader.app.LoaderManager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import com.albetia.route_lib.model.GeoPlace;

public class SearchHistoryFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * One shared span, passed to MapUtils.applyStyleToText for both the row text and the delete
     * dialog message.
     */
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public MarkerInterface listener;
    /**
     * Registered in a field initializer so it exists before the fragment starts, as the Activity
     * Result API requires; results go to a CallbackDispatcher built with this fragment and 7.
     */
    public final ActivityResultLauncher activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CallbackDispatcher(this, 7));
    public View historyContainer;
    /**
     * Six slots: indexes 0–4 are history rows, and index 5 is the fixed row with id
     * history_item_clear_history_textview.
     */
    public TextView[] historyViews;
    /**
     * Four dividers; bindHistoryItem shows index position-1 for rows 1–4 and the last one for slot
     * 5.
     */
    public View[] dividerViews;
    public ProgressBar progressView;
    /**
     * Row source for binding, opening and deleting; it stays null until assigned, and every reader
     * here checks for null and calls moveToPosition first.
     */
    public Cursor cursor;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MarkerInterface; any other context fails at attach with a
        // message naming it, rather than failing later on a click.
        try {
             listener = (MarkerInterface) context;
        } catch (final ClassCastException cast) {
            throw new ClassCastException(context + " must implement SearchHistoryFragment.OnHistoryItemClickListener");
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.history_layout, container, false);
        historyViews = new TextView[6];
        historyViews[0] = layout.findViewById(R.id.history_item_1_textview);
        historyViews[1] = layout.findViewById(R.id.history_item_2_textview);
        historyViews[2] = layout.findViewById(R.id.history_item_3_textview);
        historyViews[3] = layout.findViewById(R.id.history_item_4_textview);
        historyViews[4] = layout.findViewById(R.id.history_item_5_textview);
        final TextView clearHistoryView = layout.findViewById(R.id.history_item_clear_history_textview);
        historyViews[5] = clearHistoryView;
        
        Context context = layout.getContext();
        Float cachedZoom = MapUtils.cachedZoom;
        // Tints the clear-history icon with the accent color; when getTintedDrawable returns null,
        // the row keeps the layout's icon.
        Drawable drawable = MapUtils.getTintedDrawable(context, R.drawable.ic_clear_history, null, android.graphics.PorterDuff.Mode.SRC_IN);
        if (drawable != null) {
            clearHistoryView.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(context, drawable), null, null, null);
        }
        dividerViews = new View[4];
        dividerViews[0] = layout.findViewById(R.id.divider_item_1);
        dividerViews[1] = layout.findViewById(R.id.divider_item_2);
        dividerViews[2] = layout.findViewById(R.id.divider_item_3);
        dividerViews[3] = layout.findViewById(R.id.divider_item_4);
        progressView = layout.findViewById(R.id.history_activity_progress_bar);
        historyContainer = layout;
        return layout;
    }

    /**
     * Positions outside 0–5 are ignored. Every bound slot is made visible, enabled and clickable.
     * Slot 5 gets only its fixed text and the last divider. Slots 0–4 also get the long-press
     * listener, but their text and icon are set only when the cursor has that row. The icon is the
     * house drawable when MapMarker.fromCursor returns a marker and the plain marker otherwise.
     * Example: position 3 with a row present shows dividerViews[2]; position 0 shows none.
     */
    public static void bindHistoryItem(final SearchHistoryFragment fragment, final FragmentActivity activity, final int position) {
        if (position >= 0 && position < 6) {
            final TextView historyItemView = fragment.historyViews[position];
            historyItemView.setVisibility(View.VISIBLE);
            historyItemView.setOnClickListener(fragment);
            historyItemView.setEnabled(true);
            if (position == 5) {
                historyItemView.setText(R.string.history_item_clear_history);
                fragment.dividerViews[fragment.dividerViews.length - 1].setVisibility(View.VISIBLE);
            } else {
                historyItemView.setOnLongClickListener(fragment);
                if (fragment.cursor != null && fragment.cursor.moveToPosition(position)) {
                    final GeoPlace historyItemPlace = (new GeoPlace.Builder(fragment.cursor)).build();
                    final MapMarker historyItemMarker = MapMarker.fromCursor(fragment.cursor);
                    historyItemView.setText(MapUtils.applyStyleToText(historyItemPlace.getDescription(true), historyItemPlace.getName(), fragment.boldSpan));
                    Drawable drawable;
                    if (historyItemMarker == null) {
                        drawable = MapUtils.getTintedDrawable(activity, R.drawable.ic_normal_marker, null, android.graphics.PorterDuff.Mode.SRC_IN);
                    } else {
                        drawable = MapUtils.getTintedDrawable(activity, R.drawable.ic_house_main, null, android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                    if (drawable != null) {
                        historyItemView.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(activity, drawable), null, null, null);
                    }
                    // Row 0 has no divider of its own, so only rows 1–4 map to
                    // dividerViews[position - 1]; position 4 and slot 5 both use index 3.
                    if (position == 1 || position == 2 || position == 3 || position == 4) {
                        fragment.dividerViews[position - 1].setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public final void onClick(final View view) {
        // Maps the five row ids to cursor positions 0–4; the sixth row opens the history activity,
        // and any other id does nothing.
        final int viewId = view.getId();
        if (viewId == R.id.history_item_1_textview) {
            openHistoryItem(0);
        } else if (viewId == R.id.history_item_2_textview) {
            openHistoryItem(1);
        } else if (viewId == R.id.history_item_3_textview) {
            openHistoryItem(2);
        } else if (viewId == R.id.history_item_4_textview) {
            openHistoryItem(3);
        } else if (viewId == R.id.history_item_5_textview) {
            openHistoryItem(4);
        } else if (viewId == R.id.history_item_clear_history_textview) {
            final FragmentActivity activity = getActivity();
            // Skips the launch when MapUtils.isActivityGone reports the host activity gone.
            if (!MapUtils.isActivityGone(activity)) {
                final Intent intent = new Intent(activity, MoreHistoryActivity.class);
                activityLauncher.launch(intent);
            }
        }
    }

    @Override
    public final boolean onLongClick(final View view) {
        // Uses the same id-to-position mapping as onClick, but opens the delete dialog instead.
        final int viewId = view.getId();
        if (viewId == R.id.history_item_1_textview) {
            showDeleteDialog(0);
        } else if (viewId == R.id.history_item_2_textview) {
            showDeleteDialog(1);
        } else if (viewId == R.id.history_item_3_textview) {
            showDeleteDialog(2);
        } else if (viewId == R.id.history_item_4_textview) {
            showDeleteDialog(3);
        } else if (viewId == R.id.history_item_5_textview) {
            showDeleteDialog(4);
        }
        // Always returns true so the long press is consumed and the ordinary click does not also
        // fire.
        return true;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            // forceLoad makes the loader deliver fresh data even when initLoader reuses an
            // existing one; the whole step is skipped when the fragment has no context.
            loaderManager.initLoader(0, null, new DataCallbacks(this, context, 5, false)).forceLoad();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Destroying loader 0 here pairs with initLoader in onStart, so each start builds a new
        // loader instead of reusing the old callbacks.
        loaderManager.destroyLoader(0);
    }

    public final void openHistoryItem(final int position) {
        // Does nothing when there is no cursor or the row is missing, e.g. position 4 with only
        // three saved searches. The listener is cast to SearchActivity, so the host must be that
        // activity for a tap to work.
        if (cursor != null && cursor.moveToPosition(position)) {
            final GeoPlace historyItemPlace = (new GeoPlace.Builder(cursor)).build();
            final MapMarker historyItemMarker = MapMarker.fromCursor(cursor);
            ((SearchActivity) listener).selectPlace(historyItemPlace, historyItemMarker);
        }
    }

    /**
     * Undoes bindHistoryItem for all six slots: each row is hidden and made unclickable, its text
     * and listeners are dropped, and its icon is reset to the plain marker. All four dividers are
     * then hidden.
     */
    public final void clearHistoryItems(final Context context) {
        for (final TextView historyView : historyViews) {
            historyView.setVisibility(View.GONE);
            historyView.setText(null);
            historyView.setOnClickListener(null);
            historyView.setOnLongClickListener(null);
            historyView.setClickable(false);
            final Float cachedZoom = MapUtils.cachedZoom;
            final Drawable drawable = MapUtils.getTintedDrawable(context, R.drawable.ic_normal_marker, null, android.graphics.PorterDuff.Mode.SRC_IN);
            if (drawable != null) {
                historyView.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintToAccent(context, drawable), null, null, null);
            }
        }
        for (final View historyDivider : dividerViews) {
            historyDivider.setVisibility(View.GONE);
        }
    }

    public final void showDeleteDialog(final int position) {
        // Looks up the row's _ID column by name and stops at the first non-null match; with no _ID
        // column, or a null one, no dialog appears.
        if (cursor != null && cursor.moveToPosition(position)) {
            final GeoPlace historyItemPlace = (new GeoPlace.Builder(cursor)).build();
            final String[] columns = cursor.getColumnNames();
            for (int i = 0; i < columns.length; i++) {
                if (!cursor.isNull(i)) {
                    if (BaseColumns._ID.equals(columns[i])) {
                        final long id = cursor.getLong(i);
                        final FragmentActivity activity = getActivity();
                        if (!MapUtils.isActivityGone(activity)) {
                            final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
                            alertDialogBuilder.setTitle(R.string.dialog_title_delete_search_history_item);
                            // dialog message
                            alertDialogBuilder.setMessage(MapUtils.applyStyleToText(historyItemPlace.getDescription(true), historyItemPlace.getName(), boldSpan));
                            // OK hands this fragment, the row id and 3 to GeoPlacesClickListener;
                            // Cancel has no listener, so it only closes the dialog.
                            alertDialogBuilder.setPositiveButton(android.R.string.ok, new GeoPlacesClickListener(this, id, 3));
                            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                            MapUtils.showDialog(alertDialogBuilder.create());
                        }
                        break;
                    }
                }
            }
        }
    }
}
