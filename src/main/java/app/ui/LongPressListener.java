/*
 * Long-press handler. Kind 0 opens the rename dialog for the current favorites folder. Any other
 * kind starts a search from the centre of the main map.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SearchActivity;

public final class LongPressListener implements View.OnLongClickListener {
    public final int kind;
    public final Object target;

    public LongPressListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0:
                FavoritesFragment favoritesFragment = (FavoritesFragment) this.target;
                String folder = favoritesFragment.inFolder;
                if (folder != null) {
                    favoritesFragment.showRenameDialog(folder);
                }
                // The press is reported as handled even outside a folder, where nothing happens.
                return true;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                GoogleMap googleMap = mainActivity.googleMap;
                // Without a map, false is returned and the long press is left unconsumed.
                if (googleMap == null) {
                    return false;
                }
                if (mainActivity.confirmDialog != null) {
                    // The camera target's latitude and longitude go into the search extras, with
                    // EXTRA_SEARCH_FROM set to true. If confirmDialog is null, nothing opens but
                    // the press still counts as handled.
                    LatLng latLng = googleMap.getCameraPosition().target;
                    mainActivity.confirmDialog.launch(new Intent(mainActivity, SearchActivity.class).putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LAT", latLng.latitude).putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LON", latLng.longitude).putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_FROM", true));
                }
                return true;
        }
    }
}
