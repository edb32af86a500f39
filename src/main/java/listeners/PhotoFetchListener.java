package listeners;

import com.albetia.smarttruckroute4.NavPanelFragment;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Ends the nav panel's coachmark tour: once the step at lastPosition is dismissed, the panel drops
 * the tour, so a back press is no longer taken by it.
 */
public final class PhotoFetchListener implements MaterialShowcaseSequence.OnSequenceItemDismissedListener {
    public final NavPanelFragment fragment;
    public final int lastPosition;

    public PhotoFetchListener(NavPanelFragment fragment, int lastPosition) {
        this.fragment = fragment;
        this.lastPosition = lastPosition;
    }

    @Override
    public final void onDismiss(MaterialShowcaseView itemView, int position) {
        if (position >= lastPosition) {
            fragment.coachmarkTour = null;
        }
    }
}
