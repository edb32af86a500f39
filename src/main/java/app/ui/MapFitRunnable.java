/*
 * Animates a MainActivity's map camera so that a bounds box fills the map area below the action
 * bar. It runs as a Runnable that carries the activity, the bounds and a mode code. Both switch
 * branches show the action bar, pad the top of the map by the bar's height and animate to the
 * bounds with a 48dp margin. If the map cannot size that update, they fall back to the display's
 * width and height.
 */
package app.ui;

import android.util.DisplayMetrics;

import app.chatbot.MapUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.smarttruckroute4.MainActivity;
import androidx.appcompat.app.ActionBar;

public final class MapFitRunnable implements Runnable {
    /**
     * Chooses the switch branch in run.
     */
    public final int mode;
    public final MainActivity activity;
    public final LatLngBounds bounds;

    public MapFitRunnable(MainActivity mainActivity, LatLngBounds latLngBounds, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.bounds = latLngBounds;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        LatLngBounds latLngBounds = this.bounds;
        switch (this.mode) {
            case 0:
                boolean z = MainActivity.defaultFlagEnabled;
                // Nothing happens once the activity is gone, so a run that arrives after the
                // activity finishes is skipped.
                if (!MapUtils.isActivityGone(mainActivity)) {
                    ActionBar supportActionBar = mainActivity.getSupportActionBar();
                    if (supportActionBar != null) {
                        supportActionBar.show();
                    }
                    // Nothing is moved when the map is not available.
                    if (mainActivity.googleMap != null) {
                        // Top padding equals the action bar height only when the bar exists and is
                        // showing, and is 0 otherwise, so the fitted bounds sit below the bar.
                        mainActivity.googleMap.setPadding(0, (supportActionBar == null || !supportActionBar.isShowing()) ? 0 : supportActionBar.getHeight(), 0, 0);
                        // 48dp converted to pixels and rounded; at density 2.0 this gives 96 px,
                        // at 1.5 it gives 72 px.
                        int iRound = Math.round(48.0f * mainActivity.getResources().getDisplayMetrics().density);
                        CameraUpdate cameraUpdateNewLatLngBounds = null;
                        // newLatLngBounds with only a padding throws IllegalStateException when
                        // the map has not been laid out yet; the fallback passes the display's
                        // width and height explicitly so the update can still be computed.
                        try {
                            cameraUpdateNewLatLngBounds = CameraUpdateFactory.newLatLngBounds(latLngBounds, iRound);
                            mainActivity.googleMap.animateCamera(cameraUpdateNewLatLngBounds);
                        } catch (IllegalStateException e) {
                            DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
                            cameraUpdateNewLatLngBounds = CameraUpdateFactory.newLatLngBounds(latLngBounds, displayMetrics.widthPixels, displayMetrics.heightPixels, iRound);
                            mainActivity.googleMap.animateCamera(cameraUpdateNewLatLngBounds);
                        }
                    }
                }
                break;
            // Performs the same steps as mode 0 for any other mode value.
            default:
                boolean z2 = MainActivity.defaultFlagEnabled;
                if (!MapUtils.isActivityGone(mainActivity)) {
                    ActionBar supportActionBar2 = mainActivity.getSupportActionBar();
                    if (supportActionBar2 != null) {
                        supportActionBar2.show();
                    }
                    if (mainActivity.googleMap != null) {
                        mainActivity.googleMap.setPadding(0, (supportActionBar2 == null || !supportActionBar2.isShowing()) ? 0 : supportActionBar2.getHeight(), 0, 0);
                        int iRound2 = Math.round(48.0f * mainActivity.getResources().getDisplayMetrics().density);
                        CameraUpdate cameraUpdateNewLatLngBounds2 = null;
                        try {
                            cameraUpdateNewLatLngBounds2 = CameraUpdateFactory.newLatLngBounds(latLngBounds, iRound2);
                            mainActivity.googleMap.animateCamera(cameraUpdateNewLatLngBounds2);
                        } catch (IllegalStateException e2) {
                            DisplayMetrics displayMetrics2 = mainActivity.getResources().getDisplayMetrics();
                            cameraUpdateNewLatLngBounds2 = CameraUpdateFactory.newLatLngBounds(latLngBounds, displayMetrics2.widthPixels, displayMetrics2.heightPixels, iRound2);
                            mainActivity.googleMap.animateCamera(cameraUpdateNewLatLngBounds2);
                        }
                    }
                }
                break;
        }
    }
}
