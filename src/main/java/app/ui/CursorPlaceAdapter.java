/*
 * RecyclerView adapter that renders FavoritesFragment's cursor rows. Row count and all bind-time
 * state (cursor, search phrase, current folder, text spans) are read from the fragment on every
 * bind rather than copied. Each row takes one of three forms: a folder entry at top level, a plain
 * place, or a search result with the search terms styled. Views are inflated from the history item
 * layout and wrapped in a FavoriteViewHolder that also holds the fragment.
 */
package app.ui;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapMarker;
import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import androidx.core.content.ContextCompat;
import com.albetia.smarttruckroute4.R;

public final class CursorPlaceAdapter extends RecyclerView.Adapter {
    public final FavoritesFragment fragment;

    public CursorPlaceAdapter(FavoritesFragment favoritesFragment) {
        this.fragment = favoritesFragment;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        Cursor cursor = this.fragment.cursor;
        // With no cursor loaded the list is empty.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        FavoriteViewHolder favoriteViewHolder = (FavoriteViewHolder) viewHolder;
        FavoritesFragment favoritesFragment = this.fragment;
        GeoPlace placeAt = FavoritesFragment.getPlaceAt(favoritesFragment, i);
        // Only the title is cleared here, so the icon and buttons keep whatever a recycled row
        // last showed.
        if (placeAt == null) {
            favoriteViewHolder.titleView.setText((CharSequence) null);
            return;
        }
        MapMarker itemAt = FavoritesFragment.getItemAt(favoritesFragment, i);
        // A null first element means no search is active.
        String str = favoritesFragment.searchPhrase[0];
        StyleSpan styleSpan = favoritesFragment.boldSpan;
        if (str == null) {
            // At top level (inFolder null), an item that has a folder name is rendered as the
            // folder itself rather than as a place.
            if (favoritesFragment.inFolder == null) {
                String folderName = FavoritesFragment.getFolderName(favoritesFragment, itemAt);
                if (folderName != null) {
                    // The whole folder name is styled bold, italic and small.
                    favoriteViewHolder.titleView.setText(MapUtils.applyStyleToText(folderName, folderName, styleSpan, favoritesFragment.italicSpan, favoritesFragment.smallSizeSpan));
                    ImageView iconView = favoriteViewHolder.iconView;
                    FavoriteViewHolder.tintIcon(iconView, R.drawable.ic_folder_24px, ContextCompat.getColor(iconView.getContext(), R.color.qt_black88));
                    // Visibility 8 is GONE and 0 is VISIBLE; a folder row shows only the open
                    // button.
                    favoriteViewHolder.editButton.setVisibility(8);
                    favoriteViewHolder.moreButton.setVisibility(8);
                    favoriteViewHolder.openButton.setVisibility(0);
                    return;
                }
            }
            String name = placeAt.getName();
            String displayText = placeAt.getDescription(true);
            // Without a name the plain description is shown. Otherwise the name part of the
            // description is styled bold.
            if (TextUtils.isEmpty(name)) {
                favoriteViewHolder.titleView.setText(displayText);
            } else {
                favoriteViewHolder.titleView.setText(MapUtils.applyStyleToText(displayText, name, styleSpan));
            }
            ImageView imageView = favoriteViewHolder.iconView;
            if (itemAt == null) {
                FavoriteViewHolder.tintIcon(imageView, R.drawable.ic_place_red_24px, null);
            } else {
                // getIdentifier returns 0 when the stored drawable name matches no resource, and
                // the red place icon is then used as a fallback.
                int identifier = imageView.getResources().getIdentifier(itemAt.drawableName, null, null);
                if (identifier == 0) {
                    identifier = R.drawable.ic_place_red_24px;
                }
                FavoriteViewHolder.tintIcon(imageView, identifier, itemAt.color);
            }
            String str2 = favoritesFragment.inFolder;
            ImageView imageView2 = favoriteViewHolder.moreButton;
            ImageView imageView3 = favoriteViewHolder.editButton;
            // Top-level rows offer the edit button; rows inside a folder offer the more button
            // instead.
            if (str2 == null) {
                imageView3.setVisibility(0);
                imageView2.setVisibility(8);
            } else {
                imageView3.setVisibility(8);
                imageView2.setVisibility(0);
            }
            favoriteViewHolder.openButton.setVisibility(8);
            return;
        }
        // The phrase is trimmed and split on runs of whitespace, for example "  truck   stop "
        // becomes ["truck", "stop"], and each term is passed for styling.
        String[] split = str.trim().split("\\s+");
        String displayText2 = placeAt.getDescription(true);
        favoriteViewHolder.titleView.setText(MapUtils.applyStyleSpans(displayText2, split, displayText2.length(), styleSpan));
        ImageView imageView4 = favoriteViewHolder.iconView;
        if (itemAt == null) {
            FavoriteViewHolder.tintIcon(imageView4, R.drawable.ic_place_red_24px, null);
        } else {
            int identifier2 = imageView4.getResources().getIdentifier(itemAt.drawableName, null, null);
            if (identifier2 == 0) {
                identifier2 = R.drawable.ic_place_red_24px;
            }
            FavoriteViewHolder.tintIcon(imageView4, identifier2, itemAt.color);
        }
        String str3 = favoritesFragment.inFolder;
        ImageView imageView5 = favoriteViewHolder.moreButton;
        ImageView imageView6 = favoriteViewHolder.editButton;
        // Unlike the non-search branch, a search hit that belongs to a folder also gets the more
        // button, even at top level.
        if (str3 == null && FavoritesFragment.getFolderName(favoritesFragment, itemAt) == null) {
            imageView6.setVisibility(0);
            imageView5.setVisibility(8);
        } else {
            imageView6.setVisibility(8);
            imageView5.setVisibility(0);
        }
        favoriteViewHolder.openButton.setVisibility(8);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_history, parent, false);
        return new FavoriteViewHolder(this.fragment, view);
    }
}
