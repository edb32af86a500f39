// Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.PrefsManager (the
// library is not on Maven Central): reads how far the showcase sequence of one id has got, kept in
// private preferences; 0 means never started, -1 finished, any other value the steps already shown.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;

public class PrefsManager {
    public static final int SEQUENCE_NEVER_STARTED = 0;
    public static final int SEQUENCE_FINISHED = -1;

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String STATUS = "status_";

    private final Context context;
    private final String showcaseID;

    public PrefsManager(Context context, String showcaseID) {
        this.context = context;
        this.showcaseID = showcaseID;
    }

    public int getSequenceStatus() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(STATUS + showcaseID, SEQUENCE_NEVER_STARTED);
    }
}
