package app.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.route.ChangeUris;
import app.ui.TripStatsFragment;

/**
 * Loads the odometer list of TripStatsFragment (kind 5, the only one called): the distance driven in
 * each region, then a last row with their total. The provider notifies on the trip statistics URI,
 * so the list reloads when a leg is recorded.
 */
public final class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    public final TripStatsFragment fragment;
    public final Context context;

    /**
     * The boolean only tells this form apart.
     */
    public CursorLoaderCallbacks(TripStatsFragment fragment, Context context, int kind, boolean unused) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(context, ChangeUris.TRIPSTATS_URI.buildUpon()
                .appendPath("PATH_QUERY_ALL_REGION_DISTANCES").build(), null, null, null, null);
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        fragment.cursor = data;
        // The total is read again from the new last row.
        fragment.lastSpeed = null;
        if (fragment.recyclerView != null && fragment.recyclerView.getAdapter() != null) {
            fragment.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        fragment.cursor = null;
        if (fragment.recyclerView != null && fragment.recyclerView.getAdapter() != null) {
            fragment.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
