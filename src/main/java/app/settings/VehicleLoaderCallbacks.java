/*
 * Loads saved vehicle configurations from VehicleContract.CONTENT_URI with a CursorLoader and
 * turns each row into a Bundle kept on the host VehicleSettingsFragment. onCreateLoader clears
 * host.configLoaded, onLoadFinished rebuilds host.savedConfigs and sets the flag, and
 * onLoaderReset clears both. configLoaded true with savedConfigs null means the query returned no
 * rows.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.albetia.route_lib.model.Vehicle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.chatbot.MapUtils;
import app.route.VehicleContract;

public final class VehicleLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    public final VehicleSettingsFragment host;
    public final Context context;

    public VehicleLoaderCallbacks(VehicleSettingsFragment host, Context context) {
        this.host = host;
        this.context = context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        host.configLoaded = false;
        Uri uri = VehicleContract.CONTENT_URI;
        final String[] projection = new String[] {
                "_id", "_data3", "_vdata1"
        };
        // Rows arrive sorted by label ignoring case, and savedConfigs keeps that order.
        final String sortOrder = "_data3 COLLATE NOCASE ASC";
        Context context = this.context;
        return new CursorLoader(context, uri, projection, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Resetting first means a null or empty cursor leaves savedConfigs null while configLoaded
        // is true.
        host.savedConfigs = null;
        host.configLoaded = true;
        if ( data != null && MapUtils.moveToFirstSafely(data) ) {
            host.savedConfigs = new ArrayList<>(data.getCount());
            do {
                // A row whose vehicle JSON fails to parse is skipped. continue inside a do-while
                // still evaluates moveToNext, so the loop goes on to the next row.
                try {
                    int idColIdx = data.getColumnIndexOrThrow("_id");
                    int labelColIdx = data.getColumnIndexOrThrow("_data3");
                    int vehicleColIdx = data.getColumnIndexOrThrow("_vdata1");

                    // Each Bundle carries the row id, the label and the built Vehicle under the
                    // vehicles worker extra keys.
                    Bundle result = new Bundle();
                    result.putLong("com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_id",
                            data.getLong(idColIdx));
                    result.putString("com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_label",
                            data.getString(labelColIdx));
                    result.putParcelable("com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_vehicle",
                            Vehicle.fromJson(new JSONObject(data.getString(vehicleColIdx))).build());
                    host.savedConfigs.add(result);
                } catch (JSONException jx) {
                    continue;
                }
            } while (data.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is no longer valid after a reset, so the list built from it is dropped and
        // marked not loaded.
        host.savedConfigs = null;
        host.configLoaded = false;
    }
}
