/*
 * Reacts to edits of a search field on one of three activities, chosen by type. Code 0 filters the
 * favourites list, code 1 filters the itineraries list, and any other code runs a delayed place
 * search on SearchActivity. Only afterTextChanged does any work. lastText holds the last trimmed
 * query, so text that trims to the previous query does not reload. It starts as null, so the first
 * query that passes the length test always runs.
 */
package app.ui;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;

import app.billing.BaseActivity;

import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.route_lib.model.GeoPlace;

public final class SearchTextWatcher implements TextWatcher {
    public final BaseActivity target;
    public final int type;
    public String lastText;

    public SearchTextWatcher(@NonNull BaseActivity target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (type) {
            // Do nothing
            default: {
                break;
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (type) {
            // Do nothing
            default: {
                break;
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        BaseActivity target = this.target;
        switch (type) {
            case 0: {
                String query = s.toString().trim();
                final int length = query.length();
                FavoritesActivity activity = (FavoritesActivity) target;
                // Reloads only for a new non-empty query. Clearing the field reloads with null and
                // hides the icon, and the same text again does nothing.
                if (length > 0 && !query.equals(lastText)) {
                    // Pass the query to the list and show the icon
                    activity.listFragment.loadFavorites(query);
                    activity.searchIcon.setVisibility(View.VISIBLE);

                } else if (length == 0) {
                    // Hide the icon and clear the query
                    activity.searchIcon.setVisibility(View.GONE);
                    activity.listFragment.loadFavorites(null);
                }
                // Updated on every edit, including empty and unchanged text. For example, typing
                // "ab", clearing the field, then typing "ab" again reloads both times.
                lastText = query;
                break;
            }

            case 1: {
                String query = s.toString().trim();
                final int length = query.length();
                ItinerariesActivity activity = (ItinerariesActivity) target;
                // Same rules as type 0 without a search icon; the activity itself is passed to
                // loadItineraries.
                if (length > 0 && !query.equals(lastText)) {
                    // Pass the query to the list
                    activity.itineraryListFragment.loadItineraries(activity, query);
                } else if (length == 0) {
                    // Clear the query
                    activity.itineraryListFragment.loadItineraries(activity, null);
                }
                lastText = query;
                break;
            }

            default: {
                final float searchRadius = SearchActivity.SEARCH_RADIUS;
                float radius = searchRadius;
                SearchActivity activity = (SearchActivity) target;
                // Menu icons and results visibility are refreshed on every edit, before the length
                // test.
                activity.updateMenuIcons();
                activity.updateResultsVisibility();
                // Trigger search task
                String query = s.toString().trim();
                final int length = query.length();
                // At least two characters are needed; a single character changes only lastText.
                if (length > 1 && !query.equals(lastText)) {
                    SearchActivity.setProgressVisible(activity, true);
                    // Each search gets a new id from elapsedRealtime, and the earlier runnable is
                    // removed before the new one is posted. Typing again within 1000 ms therefore
                    // restarts the delay, and only a query left unchanged for 1000 ms runs.
                    activity.pendingId = SystemClock.elapsedRealtime();
                    SearchRunnable runnable = activity.pendingSearch;
                    if (runnable != null) activity.handler.removeCallbacks(runnable);
                    // The runnable carries the id, the query and the activity's current search
                    // bounds at the moment it is posted.
                    activity.pendingSearch = runnable =
                            new SearchRunnable(activity, activity.pendingId, query,
                                    activity.searchBounds);
                    activity.handler.postDelayed(runnable, 1000L);
                } else if (length == 0) {
                    // An empty field hides the progress and the results list, sets pendingId to -1
                    // and clears the adapter's results.
                    SearchActivity.setProgressVisible(activity, false);
                    activity.resultsList.setVisibility(View.GONE);
                    activity.pendingId = -1L;
                    activity.resultsAdapter.updateResults(null, null);
                }
                lastText = query;
                break;
            }
        }
    }
}
