/*
 * Forwards a result from the Activity Result API to SearchActivity.handleActivityResult. The
 * listener's kind becomes a request code: kind 1 becomes 4097 and any other kind 4098. The result
 * code and data intent are passed on unchanged.
 */
package app.ui;

import com.albetia.smarttruckroute4.SearchActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class SearchResultListener implements ActivityResultCallback {
    public final int kind;
    public final SearchActivity activity;

    public SearchResultListener(SearchActivity searchActivity, int i) {
        this.kind = i;
        this.activity = searchActivity;
    }

    @Override
    public void onActivityResult(Object result) {
        SearchActivity searchActivity = this.activity;
        int i = this.kind;
        // The callback is raw-typed, so the result arrives as Object and must be an ActivityResult
        // or the cast throws.
        ActivityResult activityResult = (ActivityResult) result;
        switch (i) {
            case 1:
                float f = SearchActivity.SEARCH_RADIUS;
                searchActivity.getClass();
                searchActivity.handleActivityResult(4097, activityResult.getResultCode(), activityResult.getData());
                return;
            default:
                float f1 = SearchActivity.SEARCH_RADIUS;
                searchActivity.getClass();
                searchActivity.handleActivityResult(4098, activityResult.getResultCode(), activityResult.getData());
                return;
        }
    }
}
