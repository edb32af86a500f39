package app.layout;

import android.graphics.Point;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.MapFragment;
import app.chatbot.AppUtils;
import app.ui.DayHoursAdapter;

import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.ElevationsActivity;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

/**
 * One-shot layout listener chosen by kind: each removes itself from the view it watches on the
 * first layout and then does the work that needed the view's size.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Object owner;
    public final int kind;

    public LayoutListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onGlobalLayout() {
        switch (kind) {
            case 1: {
                // The map's screen corners, taken once the map view has its size.
                MapFragment fragment = (MapFragment) owner;
                fragment.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fragment.updateScreenCorners();
                return;
            }
            case 2: {
                // The ELD chart is asked for once its web view is laid out, for the range the
                // spinner position stands for.
                EldActivity activity = (EldActivity) owner;
                activity.chartWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (AppUtils.isActivityGone(activity)) {
                    return;
                }
                int position = AppUtils.getPreferences(activity).getInt("PREFS_ELD_HOUR_POSITION", EldActivity.defaultPosition);
                if (position == 0) {
                    TripStatsJobIntentService.enqueueQueryEld(activity, activity.hourStart, activity.hourEnd);
                } else {
                    long hourEnd = System.currentTimeMillis();
                    TripStatsJobIntentService.enqueueQueryEld(activity, hourEnd - (activity.hourOffsets[position] * DateUtils.HOUR_IN_MILLIS), hourEnd);
                }
                return;
            }
            case 3: {
                // The elevation chart is written at the web view's size in dp, less a margin, as
                // the zoom buttons write it.
                ElevationsActivity activity = (ElevationsActivity) owner;
                activity.webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                activity.screenSize = new Point(activity.webView.getWidth(), activity.webView.getHeight());
                activity.writeChartHtml(Double.valueOf(Math.floor((double) activity.screenSize.x / activity.density) * activity.elevationScale).intValue() - 15,
                        Double.valueOf(Math.floor((double) activity.screenSize.y / activity.density)).intValue() - 15);
                return;
            }
            case 4: {
                // The parking hours list shows the current hour once the day's rows are laid out.
                InfocardFragment fragment = (InfocardFragment) owner;
                fragment.parkingAvailabilitySection.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RecyclerView hoursList = fragment.hoursList;
                if (hoursList != null && hoursList.getAdapter() instanceof DayHoursAdapter) {
                    hoursList.scrollToPosition(((DayHoursAdapter) hoursList.getAdapter()).currentHour);
                }
                return;
            }
            default:
                // The route details content: only the first layout is awaited.
                ((View) owner).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
