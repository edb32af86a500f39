package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import app.chatbot.AppUtils;
import app.chatbot.MapMarker;
import androidx.core.content.ContextCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.dialogs.SuggestionDialog;
import androidx.appcompat.widget.AppCompatEditText;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

/**
 * One favorites row. It is either a folder, when getFolderName returns non-null, or a single
 * favorite. The container gets both click and long click.
 */
public final class FavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public final FavoritesFragment adapter;
    public final ImageView openButton;
    public final ImageView moreButton;
    public final ImageView editButton;
    public final TextView titleView;
    public final ImageView iconView;

    public FavoriteViewHolder(FavoritesFragment adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;

        final View container = itemView.findViewById(R.id.container);
        container.setOnClickListener(this);
        container.setOnLongClickListener(this);

        iconView = itemView.findViewById(R.id.icon);
        tintIcon(iconView, R.drawable.ic_favorite_8, null);

        titleView = itemView.findViewById(R.id.title);

        itemView.findViewById(R.id.buttonSmall).setOnClickListener(this);

        editButton = itemView.findViewById(R.id.favoriteResultEdit);
        editButton.setOnClickListener(this);

        moreButton = itemView.findViewById(R.id.favoriteResultMoreVertical);
        moreButton.setOnClickListener(this);

        openButton = itemView.findViewById(R.id.favoriteResultOpen);
        openButton.setOnClickListener(this);
    }

    /**
     * A null view is ignored. A null colorResId falls back to the accent color; any other value is
     * used unchanged as the tint.
     */
    public static void tintIcon(ImageView imageView, int drawableResId, @Nullable Integer colorResId) {
        if (imageView == null) {
            return;
        }

        Context context = imageView.getContext();
        Integer color;
        if (colorResId == null) {
            color = ContextCompat.getColor(context, R.color.accentColorFull);
        } else {
            color = colorResId;
        }

        Drawable tintedDrawable = AppUtils.getTintedDrawable(context, drawableResId, color, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(tintedDrawable);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        int position = getAdapterPosition();

        if (viewId == R.id.container) {
            MapMarker marker = FavoritesFragment.getItemAt(adapter, position);
            String folderName = FavoritesFragment.getFolderName(adapter, marker);
            // A folder tapped at top level opens: the search phrase is cleared, inFolder is set
            // and the list reloads. Inside a folder, or on a favorite row, the tap returns the
            // place instead.
            if (folderName != null && adapter.inFolder == null) {
                adapter.searchPhrase[0] = null;
                adapter.inFolder = folderName;
                ((FavoritesActivity) adapter.listener).setSearchMode(true);
                adapter.loadFavorites(null);
                return;
            }

            GeoPlace place = FavoritesFragment.getPlaceAt(adapter, position);
            FavoritesActivity activity = (FavoritesActivity) adapter.listener;
            // The choice is saved to history before it is returned. The bundle pairs the two keys
            // with place and marker, in that order.
            GeoPlacesJobIntentService.enqueueUpdateHistory(activity, place, null);
            Intent intent = new Intent();
            intent.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                    AppUtils.createBundle(new String[]{"com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                            "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT"}, place, marker));
            activity.setResult(Activity.RESULT_OK, intent);
            // The keyboard is hidden before the activity finishes.
            AppUtils.hideKeyboard(activity, activity.searchField);
            activity.finish();
            return;
        }

        if (viewId == R.id.buttonSmall) {
            MapMarker marker = FavoritesFragment.getItemAt(adapter, position);
            String folderName = FavoritesFragment.getFolderName(adapter, marker);
            // Edits a favorite row, or any row when already inside a folder. Only a folder row at
            // top level gets the rename dialog.
            if (folderName == null || adapter.inFolder != null) {
                ((FavoritesActivity) adapter.listener).openEditFavorite(FavoritesFragment.getPlaceAt(adapter, position), marker);
                return;
            }

            adapter.showRenameDialog(folderName);
            return;
        }

        // Both buttons open the same folder dialog.
        if (viewId == R.id.favoriteResultEdit || viewId == R.id.favoriteResultMoreVertical) {
            Activity activity = adapter.requireActivity();

            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
            alertDialogBuilder.setTitle("Move to Folder");
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            alertDialogBuilder.setPositiveButton("Move", null);
            if (adapter.inFolder != null) {
                // "Remove from folder" is offered only while inside a folder.
                alertDialogBuilder.setNeutralButton("Remove from folder", null);
            }

            AlertDialog alertDialog = alertDialogBuilder.create();
            SuggestionDialog suggestionDialog = new SuggestionDialog(alertDialog);
            // The show listener attaches the folder button listeners once the dialog shows.
            DialogShowListener5 textWatcher = new DialogShowListener5(this, suggestionDialog, 2);
            suggestionDialog.builder.setOnShowListener(textWatcher);

            AppCompatEditText inputField = suggestionDialog.input;
            inputField.setHint("Enter folder name");
            inputField.setInputType(InputType.TYPE_CLASS_TEXT);
            // Prefilled with this row's current folder name.
            inputField.setText(FavoritesFragment.getFolderName(adapter, FavoritesFragment.getItemAt(adapter, getAdapterPosition())));

            Integer color = ContextCompat.getColor(activity, R.color.colorPrimary);
            suggestionDialog.icon = AppUtils.getTintedDrawable(activity, R.drawable.ic_folder_12, color, PorterDuff.Mode.SRC_IN);
            suggestionDialog.setItems(adapter.items);

            Dialog dialog = suggestionDialog.builder;
            // A stray outside touch cannot dismiss the dialog and lose the typed name.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setSoftInputMode(3);
            dialog.show();
            inputField.requestFocus();
            return;
        }

        if (viewId == R.id.favoriteResultOpen) {
            String folderName = FavoritesFragment.getFolderName(adapter, FavoritesFragment.getItemAt(adapter, position));
            // Opens only folder rows, and unlike the container tap, also works while already
            // inside a folder.
            if (folderName != null) {
                adapter.searchPhrase[0] = null;
                adapter.inFolder = folderName;
                ((FavoritesActivity) adapter.listener).setSearchMode(true);
                adapter.loadFavorites(null);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Long clicks on other views are consumed without any action.
        if (view.getId() != R.id.container) {
            return true;
        }

        int position = getAdapterPosition();
        MapMarker marker = FavoritesFragment.getItemAt(adapter, position);
        String folderName = FavoritesFragment.getFolderName(adapter, marker);
        // Same rule as the small button: a favorite, or any row inside a folder, is edited; a
        // top-level folder is renamed.
        if (folderName == null || adapter.inFolder != null) {
            ((FavoritesActivity) adapter.listener).openEditFavorite(FavoritesFragment.getPlaceAt(adapter, position), marker);
            return true;
        }

        adapter.showRenameDialog(folderName);
        return true;
    }
}
