package app.callbacks;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.route.RouteProvider;
import app.ui.EditFavoriteFragment;

/**
 * Loader callbacks of the favorite editor. Kind 20 loads the favorites' folder names into
 * fragment.folders, the suggestions of its folder dialog.
 */
public final class DialogBuilder implements LoaderManager.LoaderCallbacks<Cursor> {
    public final int kind;
    public final EditFavoriteFragment fragment;

    public DialogBuilder(EditFavoriteFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only _data36 is projected, so onLoadFinished reads it at column 0.
        return new CursorLoader(fragment.requireContext(), RouteProvider.URI_FAVORITE_FOLDERS, new String[]{"_data36"}, null, null, "_data36 COLLATE NOCASE ASC");
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The list is rebuilt on every load; a null or empty cursor leaves it empty.
        fragment.folders.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                fragment.folders.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        fragment.folders.clear();
    }
}
