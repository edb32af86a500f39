/*
 * Runs one CursorLoader with the URI, projection, selection, arguments and sort order held in its
 * fields, and on each result hands the cursor to the CursorListFragment, hides its progress bar
 * and redraws its list.
 */
package app.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.CursorListFragment;

/**
 * Loads the rows of a CursorListFragment with the query its fields hold, then hands the cursor to
 * the fragment and refreshes its list.
 */
public final class LoaderArgs implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * All fields must be set before the loader starts, since onCreateLoader reads them then.
     */
    public CursorListFragment fragment;
    public Context context;
    public Uri uri;
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader keeps ownership of the cursor and closes it when it is replaced, so the
        // fragment only holds a reference.
        fragment.cursor = cursor;
        if (fragment.progressBar != null) {
            fragment.progressBar.setVisibility(View.GONE);
        }
        notifyList();
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // The reference is dropped while the old cursor goes away, and the list is redrawn empty.
        fragment.cursor = null;
        notifyList();
    }

    private void notifyList() {
        // The list may not exist yet or may have no adapter, and then nothing is redrawn.
        RecyclerView recyclerView = fragment.recyclerView;
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
