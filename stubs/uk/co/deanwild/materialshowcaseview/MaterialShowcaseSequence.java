// Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
// (the library is not on Maven Central): the coachmarks over a screen's views, shown one after the
// other until the sequence of that id is finished. Nothing is drawn here: start() skips the items
// already seen and hands each other one to the item-dismissed listener in turn, as if the user had
// dismissed it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;

public class MaterialShowcaseSequence {
    private final PrefsManager prefsManager;
    private final Queue<MaterialShowcaseView> showcaseQueue = new LinkedList<>();
    private OnSequenceItemDismissedListener onItemDismissedListener;

    public MaterialShowcaseSequence(Activity activity, String sequenceID) {
        prefsManager = new PrefsManager(activity, sequenceID);
    }

    public MaterialShowcaseSequence addSequenceItem(View targetView, String content, String dismissText) {
        showcaseQueue.add(new MaterialShowcaseView());
        return this;
    }

    public void setConfig(ShowcaseConfig config) {
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        onItemDismissedListener = listener;
    }

    public boolean hasFired() {
        return prefsManager.getSequenceStatus() == PrefsManager.SEQUENCE_FINISHED;
    }

    public void start() {
        if (hasFired()) {
            return;
        }
        int position = prefsManager.getSequenceStatus();
        for (int i = 0; i < position; i++) {
            showcaseQueue.poll();
        }
        while (!showcaseQueue.isEmpty()) {
            MaterialShowcaseView item = showcaseQueue.remove();
            if (onItemDismissedListener != null) {
                onItemDismissedListener.onDismiss(item, position);
            }
            position++;
        }
    }

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }
}
