/*
 * Runs a deferred scroll or focus step on the info card fragment, chosen by action. It can open
 * the subject spinner when nothing has been chosen, scroll the report scroll view to its top (and
 * for action 4 also open the spinner), or scroll to the bottom and focus the report body field.
 */
package app.ui;

import android.widget.AdapterView;

import app.chatbot.MapUtils;
import com.albetia.smarttruckroute4.InfocardFragment;

public final class InfocardScrollRunnable implements Runnable {
    public final int action;
    public final InfocardFragment fragment;

    public InfocardScrollRunnable(InfocardFragment infocardFragment, int i) {
        this.action = i;
        this.fragment = infocardFragment;
    }

    @Override
    public final void run() {
        // fullScroll(33) is View.FOCUS_UP and fullScroll(130) is View.FOCUS_DOWN; actions 1, 2 and
        // 3 behave the same.
        switch (this.action) {
            case 0:
                InfocardFragment infocardFragment = this.fragment;
                // Action 0 does nothing once the activity is gone, and clicks the spinner only
                // while its selected position is still 0.
                if (!MapUtils.isActivityGone(infocardFragment.getActivity())) {
                    AdapterView adapterView = infocardFragment.subjectSpinner;
                    if (adapterView != null && adapterView.getSelectedItemPosition() == 0) {
                        infocardFragment.subjectSpinner.performClick();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                this.fragment.reportScrollView.fullScroll(33);
                return;
            case 2:
                this.fragment.reportScrollView.fullScroll(33);
                return;
            case 3:
                this.fragment.reportScrollView.fullScroll(33);
                return;
            case 4:
                InfocardFragment infocardFragment2 = this.fragment;
                infocardFragment2.reportScrollView.fullScroll(33);
                infocardFragment2.subjectSpinner.performClick();
                return;
            default:
                InfocardFragment infocardFragment3 = this.fragment;
                infocardFragment3.reportScrollView.fullScroll(130);
                infocardFragment3.reportBodyEdit.requestFocus();
                return;
        }
    }
}
