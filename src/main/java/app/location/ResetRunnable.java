package app.location;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

/**
 * Performs some code on the main UI thread.
 */
public final class ResetRunnable implements Runnable {
    /**
     * If 0, this task will reset the task executor that observes found points of interest. Otherwise, this task does nothing.
     */
    private final int mode;

    public ResetRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Only mode 0 has an effect. ParkingSurveyLookup posts mode 0 to the main looper at the
        // end of its run to clear surveyExecutor.
        switch (this.mode) {
            case 0:
                LocationUpdateService.surveyExecutor = null;
                break;
            default:
        }
    }
}
