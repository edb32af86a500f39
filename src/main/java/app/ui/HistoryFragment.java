package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.AppUtils;
import app.chatbot.MapMarker;
import app.core.MultiTypeHolder;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;
import androidx.loader.app.LoaderManager;

/**
 * Lists history rows from a cursor. The cursor is loaded while the fragment is started.
 */
public class HistoryFragment extends Fragment {
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public RecyclerView recyclerView;
    public Cursor cursor;
    public RouteEntranceMarker listener;

    @Override
    @UiThread
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement RouteEntranceMarker, or attaching fails with
        // ClassCastException.
        try {
            listener = (RouteEntranceMarker) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context + " must implement MoreHistoryFragment.OnMoreHistoryListener");
        }
    }

    @Nullable
    @Override
    @UiThread
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, Bundle savedState) {
        View root2 = inflater.inflate(2131558515, root, false);

        // Set up the list
        this.recyclerView = root2.findViewById(R.id.recyclerView);
        RecyclerView rv = this.recyclerView;
        Context context = root2.getContext();
        RecyclerView.LayoutManager lm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(lm);
        RecyclerView rv2 = this.recyclerView;
        RecyclerView.Adapter adapter = new PlacesListAdapter(this);
        rv2.setAdapter(adapter);

        Activity activity = getActivity();
        if (!AppUtils.isActivityGone(activity)) activity.setTitle(2131951867);

        return root2;
    }

    @Override
    @UiThread
    public final void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            // A fresh load is forced on every start. Loader id 1 is the same id used in onStop.
            LoaderManager.getInstance(this).initLoader(1, null, new MultiTypeHolder(this, context)).forceLoad();
        }
    }

    @Override
    @UiThread
    public final void onStop() {
        super.onStop();
        LoaderManager.getInstance(this).destroyLoader(1);
    }

    /**
     * Returns null when there is no cursor, the position is out of range, or the move fails. This
     * moves the shared cursor, so callers must not rely on its earlier position.
     */
    public static GeoPlace placeAt(HistoryFragment fragment, int position) {
        Cursor cursor = fragment.cursor;
        if (cursor == null || position < 0 || position >= cursor.getCount() ||
                !cursor.moveToPosition(position)) {
            return null;
        }
        return new GeoPlace.Builder(cursor).build();
    }

    /**
     * Same bounds rules as placeAt, but builds a MapMarker from the row.
     */
    public static MapMarker routeItemAt(HistoryFragment fragment, int position) {
        Cursor cursor = fragment.cursor;
        if (cursor == null || position < 0 || position >= cursor.getCount() ||
                !cursor.moveToPosition(position)) {
            return null;
        }
        return MapMarker.fromCursor(cursor);
    }
}
