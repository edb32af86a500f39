/*
 * Loader callbacks for MainActivity over the reports content URI, in two modes chosen by type.
 * Mode 0 keeps the full cursor on the activity, marks cursorLoaded around the load and refreshes
 * the pending-reports banner. The other mode runs a count query and shows or hides the
 * queued-reports drawer item. Each mode undoes its effect in onLoaderReset.
 */
package app.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import app.chatbot.MapUtils;
import app.route.ChangeUris;
import app.route.MapShapesContract;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * type 0 loads ChangeUris.REPORTS_URI into pendingReportsCursor. Any other type reads the queued
 * report count to show or hide the menu item.
 */
public final class MainLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    public final int type;
    public final MainActivity activity;

    public MainLoaderCallbacks(MainActivity mainActivity, int i) {
        this.type = i;
        this.activity = mainActivity;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle bundle) {
        switch (this.type) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // Cleared here and set again in onLoadFinished, so cursorLoaded is false while a
                // load is running.
                mainActivity.cursorLoaded = false;
                Uri uri = ChangeUris.REPORTS_URI;
                // No projection, selection or sort order, so every column of every row at
                // REPORTS_URI is loaded.
                return new CursorLoader(mainActivity, uri, null, null, null, null);
            }
            default: {
                // Counts the queued reports; onLoadFinished reads a "count" column from the
                // first row.
                Uri uri = ChangeUris.REPORTS_URI;
                return new CursorLoader(this.activity, uri, new String[]{"count(*) AS count"}, null, null, null);
            }
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        switch (this.type) {
            case 0: {
                Cursor cursor = (Cursor) data;
                MainActivity mainActivity = this.activity;
                // The LoaderManager owns this cursor; the activity keeps a reference only until
                // onLoaderReset sets it to null.
                mainActivity.cursorLoaded = true;
                mainActivity.pendingReportsCursor = cursor;
                mainActivity.updatePendingReportsBanner();
                return;
            }
            default: {
                Cursor cursor = (Cursor) data;
                // A null cursor leaves the menu item as it was.
                if (cursor != null) {
                    MainActivity mainActivity = this.activity;
                    if (!MapUtils.isActivityGone(mainActivity)) {
                        Menu menu = mainActivity.navigationView.getMenu();
                        // When moveToFirstSafely reports no first row, the item is hidden.
                        // Otherwise a count of 0 hides it, and a count of 1 or more shows it.
                        if (MapUtils.moveToFirstSafely(cursor)) {
                            menu.findItem(R.id.menu_report_queued_reports)
                                    .setVisible(cursor.getInt(cursor.getColumnIndexOrThrow("count")) > 0);
                        } else {
                            menu.findItem(R.id.menu_report_queued_reports).setVisible(false);
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        switch (this.type) {
            case 0:
                // Drops the reference so the activity doesn't read a cursor the loader is about to
                // release.
                this.activity.pendingReportsCursor = null;
                return;
            default:
                MainActivity mainActivity = this.activity;
                if (!MapUtils.isActivityGone(mainActivity)) {
                    // With no data, the queued-reports item is hidden as long as the activity is
                    // still alive.
                    mainActivity.navigationView.getMenu().findItem(R.id.menu_report_queued_reports).setVisible(false);
                    return;
                }
                return;
        }
    }
}
