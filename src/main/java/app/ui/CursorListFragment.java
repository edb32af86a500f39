/*
 * Base fragment for lists backed by a database Cursor and shown in a vertical RecyclerView with a
 * progress bar. Subclasses start loading through startLoader, which passes the fragment, URI and
 * query to LoaderArgs as the loader callbacks under id 4. onDestroyView destroys that same id.
 * getCursorString reads one column of one row from whatever cursor is currently held, and
 * subclasses receive selections through onPlaceSelected.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.loader.LoaderArgs;

import com.google.android.gms.maps.model.LatLng;
import androidx.loader.app.LoaderManager;
import androidx.fragment.app.Fragment;
import com.albetia.smarttruckroute4.R;

public abstract class CursorListFragment extends Fragment {
    /**
     * Read by getCursorString and by adapters; it may be null before any load completes.
     */
    public Cursor cursor;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;

    public abstract void onPlaceSelected(int i, Integer num, LatLng latLng, float f);

    /**
     * Returns null when there is no cursor, the position is outside 0..count-1, moveToPosition
     * fails, the column does not exist (getColumnIndexOrThrow throws IllegalArgumentException), or
     * the value is SQL NULL. It also moves the shared cursor to row i as a side effect.
     */
    public final String getCursorString(int i, String string) {
        Cursor cursor2 = this.cursor;
        if (cursor2 != null && i >= 0 && i < cursor2.getCount() && this.cursor.moveToPosition(i)) {
            try {
                int columnIndexOrThrow = this.cursor.getColumnIndexOrThrow(string);
                if (!this.cursor.isNull(columnIndexOrThrow)) {
                    return this.cursor.getString(columnIndexOrThrow);
                }
            } catch (IllegalArgumentException unused) {
            }
        }
        return null;
    }

    /**
     * A null projection and sortOrder leave the column choice and order to the provider.
     */
    public final void startLoader(Context context, Uri uri, String selection, String[] selectionArgs) {
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        LoaderArgs loaderArgs = new LoaderArgs();
        loaderArgs.fragment = this;
        loaderArgs.context = context;
        loaderArgs.uri = uri;
        loaderArgs.projection = null;
        loaderArgs.selection = selection;
        loaderArgs.selectionArgs = selectionArgs;
        loaderArgs.sortOrder = null;
        // If a loader with id 4 already exists, LoaderManager reuses it instead of creating a new
        // one; forceLoad then starts a fresh load either way.
        loaderManager.initLoader(4, null, loaderArgs).forceLoad();
    }

    @Override // androidx.fragment.app.B_2
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_cursor_list, container, false);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.list);
        inflate.getContext();
        // Orientation 1 is vertical and the list is not reversed.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(inflate.getContext(), 1, false));
        this.progressBar = (ProgressBar) inflate.findViewById(R.id.progress_bar);
        return inflate;
    }

    @Override // androidx.fragment.app.B_2
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same id 4 as startLoader, so the loader lives only as long as the view.
        LoaderManager.getInstance(this).destroyLoader(4);
    }
}
