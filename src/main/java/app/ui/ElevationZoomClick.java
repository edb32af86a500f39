/*
 * Zoom buttons for the elevation chart. Type 0 doubles ElevationsActivity.elevationScale up to 16,
 * and any other type halves it down to 1; the chart HTML is then rewritten for the new width.
 * Presses do nothing until the activity's webView exists.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute4.ElevationsActivity;

public final class ElevationZoomClick implements android.view.View.OnClickListener {
    public final int type;
    public final ElevationsActivity activity;

    public ElevationZoomClick(ElevationsActivity elevationsActivity, int i) {
        this.type = i;
        this.activity = elevationsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                if (this.activity.webView != null) {
                    ElevationsActivity elevationsActivity = this.activity;
                    elevationsActivity.elevationScale *= 2.0d;
                    // Doubling runs 1, 2, 4, 8, 16, and 16 doubled is clamped back to 16, so a
                    // scale that starts in 1..16 stays there.
                    if (this.activity.elevationScale > 16.0d) {
                        this.activity.elevationScale = 16.0d;
                    }
                    // Width is floor(screen px / density) times the scale, minus 15. For example,
                    // 1080 px at density 2.625 gives floor(411.43) = 411, and at scale 2 that is
                    // 822 - 15 = 807. Height ignores the scale: floor(2160 / 2.625) = 822, and 822
                    // - 15 = 807.
                    this.activity.writeChartHtml(Double.valueOf(Math.floor((double) this.activity.screenSize.x / this.activity.density) * this.activity.elevationScale).intValue() - 15, Double.valueOf(Math.floor((double) this.activity.screenSize.y / this.activity.density)).intValue() - 15);
                    return;
                }
                return;
            default:
                if (this.activity.webView != null) {
                    ElevationsActivity elevationsActivity2 = this.activity;
                    elevationsActivity2.elevationScale /= 2.0d;
                    // Halving 1 gives 0.5, which is clamped back to 1.
                    if (this.activity.elevationScale < 1.0d) {
                        this.activity.elevationScale = 1.0d;
                    }
                    this.activity.writeChartHtml(Double.valueOf(Math.floor((double) this.activity.screenSize.x / this.activity.density) * this.activity.elevationScale).intValue() - 15, Double.valueOf(Math.floor((double) this.activity.screenSize.y / this.activity.density)).intValue() - 15);
                    return;
                }
                return;
        }
    }
}
