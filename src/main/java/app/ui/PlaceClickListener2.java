/*
 * Handles the buttons of a dialog that changes a favorite's folder, with kind choosing the action.
 * Kind 0 clears the favorite's folder, kind 1 only closes the dialog, and any other kind moves the
 * favorite into the folder typed in the dialog's input. A move rebuilds the MapMarker with the
 * current time and the new folder and hands it to GeoPlacesJobIntentService for the update. Each
 * path that closes the dialog hides the keyboard first.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapMarker;
import app.chatbot.MapUtils;
import app.dialogs.SuggestionDialog;

import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class PlaceClickListener2
implements View.OnClickListener {
    public final int kind;
    public final FavoriteViewHolder holder;
    public final SuggestionDialog dialog;

    public PlaceClickListener2(FavoriteViewHolder placeViewHolder, SuggestionDialog suggestionDialog, int kind) {
        this.kind = kind;
        this.holder = placeViewHolder;
        this.dialog = suggestionDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                FavoriteViewHolder placeViewHolder = this.holder;
                Context context = view.getContext();
                int position = placeViewHolder.getAdapterPosition();
                FavoritesFragment favoritesFragment = placeViewHolder.adapter;
                // When getItemAt returns null nothing is enqueued, but the keyboard is still
                // hidden and the dialog still closes.
                MapMarker mapMarker = FavoritesFragment.getItemAt(favoritesFragment, position);
                if (mapMarker != null) {
                    long id = mapMarker.id;
                    // a null folder moves the favorite back to the root list
                    MapMarker updated = new MapMarker(id, mapMarker.drawableName, mapMarker.color, mapMarker.dateCreated, System.currentTimeMillis(), mapMarker.notes, mapMarker.avoid, mapMarker.avoidRadius, mapMarker.minZoom, null);
                    // Inside a folder, moving out the last remaining item would leave the folder
                    // empty, so with fewer than 2 rows the fragment returns to the root list
                    // first; a missing adapter counts as 0 rows.
                    if (favoritesFragment.inFolder != null) {
                        RecyclerView recyclerView = favoritesFragment.recyclerView;
                        CursorPlaceAdapter adapter;
                        int itemCount;
                        if (recyclerView != null && (adapter = (CursorPlaceAdapter) recyclerView.getAdapter()) != null) {
                            itemCount = adapter.getItemCount();
                        } else {
                            itemCount = 0;
                        }
                        if (itemCount < 2) {
                            favoritesFragment.navigateToRoot();
                        }
                    }
                    GeoPlacesJobIntentService.enqueueUpdateFavorite(context, id, updated);
                }
                MapUtils.hideKeyboard(context, view);
                this.dialog.dismiss();
                return;
            }
            case 1: {
                MapUtils.hideKeyboard(this.holder.adapter.requireContext(), view);
                this.dialog.dismiss();
                return;
            }
            default: {
                FavoriteViewHolder placeViewHolder = this.holder;
                SuggestionDialog suggestionDialog = this.dialog;
                String folderName = suggestionDialog.input.getText().toString().trim();
                // The input is trimmed first, so a blank or whitespace-only name shows a toast and
                // keeps the dialog open.
                if (TextUtils.isEmpty(folderName)) {
                    Toast.makeText(view.getContext(), "Please enter a folder name", 0).show();
                } else {
                    Context context = view.getContext();
                    int position = placeViewHolder.getAdapterPosition();
                    FavoritesFragment favoritesFragment = placeViewHolder.adapter;
                    MapMarker mapMarker = FavoritesFragment.getItemAt(favoritesFragment, position);
                    // Nothing is enqueued when the favorite is already in the typed folder, but
                    // the dialog still closes.
                    if (mapMarker != null && !folderName.equals(FavoritesFragment.getFolderName(favoritesFragment, mapMarker))) {
                        long id = mapMarker.id;
                        MapMarker updated = new MapMarker(id, mapMarker.drawableName, mapMarker.color, mapMarker.dateCreated, System.currentTimeMillis(), mapMarker.notes, mapMarker.avoid, mapMarker.avoidRadius, mapMarker.minZoom, folderName);
                        // Same last-item rule as the folder-clearing branch: fewer than 2 rows in
                        // an open folder returns the fragment to the root list before the update.
                        if (favoritesFragment.inFolder != null) {
                            RecyclerView recyclerView = favoritesFragment.recyclerView;
                            CursorPlaceAdapter adapter;
                            int itemCount;
                            if (recyclerView != null && (adapter = (CursorPlaceAdapter) recyclerView.getAdapter()) != null) {
                                itemCount = adapter.getItemCount();
                            } else {
                                itemCount = 0;
                            }
                            if (itemCount < 2) {
                                favoritesFragment.navigateToRoot();
                            }
                        }
                        GeoPlacesJobIntentService.enqueueUpdateFavorite(context, id, updated);
                    }
                    MapUtils.hideKeyboard(favoritesFragment.requireContext(), view);
                    suggestionDialog.dismiss();
                }
                return;
            }
        }
    }
}
