/*
 * Gives MapScaleView the main map's projection and builds its distance label in miles. The label
 * is wrapped in a qualifier string chosen by a code from the scale view.
 */
package app.ui;

import com.google.android.gms.maps.Projection;
import com.albetia.common.widget.MapScaleView;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;

public final class MapScaleListener implements MapScaleView.OnMapScaleViewListener {
    public final MainActivity activity;

    public MapScaleListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // com.albetia.common.widget.MapScaleView.OnMapScaleViewListener
    public final Projection getProjection() {
        // A null projection is returned while googleMap is not yet set.
        if (this.activity.googleMap == null) {
            return null;
        }
        return this.activity.googleMap.getProjection();
    }

    @Override // com.albetia.common.widget.MapScaleView.OnMapScaleViewListener
    public final String formatLabel(int i, int i2) {
        String string = this.activity.getString(R.string.miles, new Object[]{Integer.valueOf(i)});
        switch (i2) {
            case 0:
                return this.activity.getString(R.string.partial_scale, new Object[]{string});
            case 1:
                return this.activity.getString(R.string.not_to_scale, new Object[]{string});
            case 2:
                return this.activity.getString(R.string.appromimate_scale, new Object[]{string});
            case 3:
                return this.activity.getString(R.string.with_freeway_junction, new Object[]{string});
            default:
                return string;
        }
    }
}
