/*
 * Bundles several unrelated helpers into one class whose behaviour follows the constructor that
 * built it. An int type plus two untyped slots, primary and secondary, hold whatever each role
 * needs, and every instance method casts them back to that role's types. The roles are
 * gzip-encoding streamed content, tracking in-flight calls in deques, mapping transport backend
 * names to factory classes read from service metadata, reading and writing WorkManager preferences
 * through Room, publishing an operation state to both a LiveData and a future, and pruning a task
 * tracker map on completion. The loader callbacks branch on type: 4 loads itineraries, 5 loads
 * search history, and any other value watches the favorites count.
 */
package app.core;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;

import androidx.work.Operation;
import androidx.work.impl.model.PreferenceDao;
import androidx.lifecycle.LiveData;
import com.google.common.util.concurrent.ListenableFuture;

import app.ui.ActionSpan;
import app.ui.AutoSyncTipClickListener;
import app.ui.DialogClickHandler2;
import app.ui.GeoPlaceAdapter;
import app.ui.ItinerariesFragment;
import app.ui.LinkSpan;

import app.settings.SettingsPrefs;

import androidx.core.content.ContextCompat;

import app.chatbot.MapUtils;
import app.route.RouteProvider;
import androidx.concurrent.futures.ResolvableFuture;
import app.maplayers.GeoPlacesLayerMapFragment;
import com.google.api.client.http.HttpEncoding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.emoji2.viewsintegration.EmojiEditTextHelper;
import androidx.room.RoomSQLiteQuery;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.work.impl.model.Preference;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.work.impl.WorkDatabase;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.util.StreamingContent;
import com.albetia.smarttruckroute4.SearchHistoryFragment;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Each method assumes primary and secondary hold the types its constructor stored. Called on an
 * instance built for another role, its casts throw ClassCastException.
 */
public final class DataCallbacks
        implements Operation, LoaderManager.LoaderCallbacks, OnCompleteListener, StreamingContent {
    private void noop(final Loader loader) {
    }
    /**
     * A response is storable only if its status is listed below and neither it nor the request
     * carries no-store; the request's parsed Cache-Control is memoised on it.
     */
    public static boolean isCacheable(final Response response, final Request request) {
        // Temporary redirects are only cacheable with explicit freshness information
        switch (response.code()) {
            // These statuses go straight on to the no-store checks below. 307 and 308 are written
            // as literals because HttpURLConnection has no constants for them.
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_GONE:
            case HttpURLConnection.HTTP_REQ_TOO_LONG:
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
            case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
            case HttpURLConnection.HTTP_NO_CONTENT:
            case 308:
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_BAD_METHOD:
            case HttpURLConnection.HTTP_MULT_CHOICE:
            case HttpURLConnection.HTTP_MOVED_PERM: {
                break;
            }
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case 307: {
                // Example: a 302 with Cache-Control max-age=60 has no Expires, but maxAgeSeconds
                // returns 60 rather than -1. It therefore breaks out and is judged on no-store
                // like a 200.
                if (response.header("Expires") != null) {
                    break;
                }
                if (response.cacheControl().maxAgeSeconds() != -1 || response.cacheControl().isPublic() || response.cacheControl().isPrivate()) {
                    break;
                }
            }
            // A 302 or 307 with no Expires, max-age, public or private falls through to here and
            // is rejected.
            default: {
                return false;
            }
        }
        // Example: a 200 whose request sent no-store passes the status switch but still returns
        // false.
        if (!response.cacheControl().noStore()) {
            if (!request.cacheControl().noStore()) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        // primary must be the StreamingContent from the type 9 constructor. The buffer batches
        // compressed output before it reaches outputStream.
        final OutputStream gzipOutputStream = new GZIPOutputStream(new BufferedOutputStream(outputStream));
        ((StreamingContent) primary).writeTo(gzipOutputStream);
        // Closing finishes the deflater and writes the gzip trailer, then closes the buffer and
        // the caller's stream too. Without it the body would be truncated.
        gzipOutputStream.close();
    }
    /**
     * secondary must be the ArrayDeque from the int constructor's default branch. The method lock
     * is the same monitor that removeInFlight's block uses.
     */
    public synchronized void addInFlight(final Call call) {
        ((ArrayDeque<Call>) secondary).add(call);
    }
    public void removeInFlight(final Call call) {
        synchronized (DataCallbacks.this) {
            // Removing a call that was never added, or removing it twice, throws AssertionError
            // while the lock is held. Each addInFlight must be paired with exactly one
            // removeInFlight.
            if (!((ArrayDeque<Call>) secondary).remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
            checkInFlight();
        }
    }
    public synchronized void checkInFlight() {
        ((ArrayDeque<Call>) primary).size();
        ((ArrayDeque<Call>) secondary).size();
    }
    public CctBackendFactory findBackend(final String historyItemName) {
        // secondary starts null from the Context constructor and is filled on first use. An empty
        // map from failed discovery is also non-null, so later calls reuse it rather than
        // retrying.
        if ((Map) secondary == null) {
            secondary = discover((Context) primary);
        }
        // The map goes from backend name to factory class name; an unknown name returns null.
        final String str = (String) ((Map) secondary).get(historyItemName);
        if (str == null) {
            return null;
        }
        try {
            // Missing classes, missing or inaccessible no-argument constructors and constructor
            // exceptions are logged below and yield null. A class that is not a CctBackendFactory
            // makes asSubclass throw ClassCastException, which is not caught here.
            return Class.forName(str).asSubclass(CctBackendFactory.class).getDeclaredConstructor().newInstance();
        } catch (final ClassNotFoundException e) {
            Log.w("BackendRegistry", "Class " + str + " is not found.", e);
        } catch (IllegalAccessException e2) {
            Log.w("BackendRegistry", "Could not instantiate " + str + ".", e2);
        } catch (final InstantiationException e3) {
            Log.w("BackendRegistry", "Could not instantiate " + str + ".", e3);
        } catch (final NoSuchMethodException e4) {
            Log.w("BackendRegistry", "Could not instantiate " + str, e4);
        } catch (final InvocationTargetException e5) {
            Log.w("BackendRegistry", "Could not instantiate " + str, e5);
        }
        return null;
    }
    private Map discover(final Context context) {
        final Bundle metaData = getMetadata(context);
        // Missing metadata gives an empty map, so every lookup afterwards returns null.
        if (metaData == null) {
            Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.");
            return Collections.emptyMap();
        }
        final HashMap<String, String> hashMap = new HashMap<>();
        for (final String str : metaData.keySet()) {
            final Object value = metaData.get(str);
            if (value instanceof String) {
                // Only string values under keys starting with backend: count. Cutting the
                // 8-character prefix leaves the factory class name, and each comma-separated entry
                // of the value becomes a backend name mapped to it. Example: key backend:a.B with
                // value "x, y," maps x and y to a.B; split with -1 keeps the trailing empty piece,
                // which the isEmpty check drops. A name listed under two keys keeps whichever key
                // the Bundle visits last.
                if (str.startsWith("backend:")) {
                    for (final String s : ((String) value).split(",", -1)) {
                        final String trim = s.trim();
                        if (!trim.isEmpty()) {
                            hashMap.put(trim, str.substring(8));
                        }
                    }
                }
            }
        }
        return hashMap;
    }
    private Bundle getMetadata(final Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // GET_META_DATA is required or metaData comes back null. Each failure path logs
                // and returns null, which discover turns into an empty map.
                final ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(context, (Class) TransportBackendDiscovery.class), PackageManager.GET_META_DATA);
                if (serviceInfo != null) {
                    return serviceInfo.metaData;
                }
                Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
                return null;
            }
            Log.w("BackendRegistry", "Context has no PackageManager.");
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("BackendRegistry", "Application info not found.");
            return null;
        }
    }
    public Long getLongPreference(final String str) {
        // The second argument is the count of bind arguments. acquire can hand back a pooled
        // query, which is why release in the finally returns it.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT long_value FROM Preference where `key`=?", 1);
        query.bindString(1, str);
        final WorkDatabase db = (WorkDatabase) primary;
        // Throws if called inside a suspending Room transaction, where this blocking query must
        // not run.
        db.assertNotSuspendingTransaction();
        Long value = null;
        final Cursor cursor = db.query(query, null);
        try {
            // Only the first row is read. Null comes back both when no row has this key and when
            // its long_value is SQL NULL.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getLong(0);
            }
            return value;
        } finally {
            // The cursor is closed and the query released on every path, including when the read
            // throws.
            cursor.close();
            query.release();
        }
    }
    public void insert(Preference preference5) {
        final WorkDatabase db = (WorkDatabase) primary;
        db.assertNotSuspendingTransaction();
        // If insertPreference throws, setTransactionSuccessful is skipped and endTransaction rolls
        // the insert back.
        db.beginTransaction();
        try {
            ((PreferenceDao) secondary).insertPreference(preference5);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Passes the state to primary, then mirrors it into the future: a SUCCESS completes it,
     * a FAILURE fails it with its throwable, anything else leaves it pending.
     */
    public void observe(final Operation.State accountChangeEventsListener) {
        ((MutableLiveData) primary).postValue(accountChangeEventsListener);
        if (accountChangeEventsListener instanceof Operation.State.SUCCESS) {
            ((ResolvableFuture) secondary).set((Operation.State.SUCCESS) accountChangeEventsListener);
        } else if (accountChangeEventsListener instanceof Operation.State.FAILURE) {
            ((ResolvableFuture) secondary).setException(((Operation.State.FAILURE) accountChangeEventsListener).getThrowable());
        }
    }
    @Override
    public LiveData<Operation.State> getState() {
        // Meaningful only on type 3 instances, where primary is the MutableLiveData.
        return (LiveData<Operation.State>) primary;
    }
    @Override
    public ListenableFuture<Operation.State.SUCCESS> getResult() {
        return (ListenableFuture<Operation.State.SUCCESS>) secondary;
    }
    @Override
    public void onComplete(final Task task) {
        // The Task outcome is not read, so success, failure and cancellation all just drop
        // secondary's completion source from the shared map in primary.
        final Map<TaskCompletionSource<Object>, Boolean> tracker = (Map) DataCallbacks.this.primary;
        final TaskCompletionSource<Object> object = (TaskCompletionSource<Object>) secondary;
        // Locks on the map itself, so any other code editing it must hold the same monitor.
        synchronized (tracker) {
            tracker.remove(object);
        }
    }
    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        // Branches on the instance's type, not the loader id, so one instance serves one kind of
        // loader.
        switch (type) {
            case 4: {
                final String query;
                final String[] searchPhrases;
                if (args != null && args.containsKey("search_phrase")) {
                    final String searchPhrase = args.getString("search_phrase");
                    if (searchPhrase != null && !TextUtils.isEmpty(searchPhrase)) {
                        // A single character matches _data3 values starting with it, so "a"
                        // becomes "a%". Longer phrases match anywhere, so "ab" becomes "%ab%",
                        // bound to both placeholders of the OR. An absent, null or empty phrase
                        // leaves selection and arguments null and loads every itinerary.
                        if (searchPhrase.length() == 1) {
                            query = "(`_data3` LIKE ?)";
                            searchPhrases = new String[] {
                                searchPhrase.concat("%")
                            };
                        } else {
                            query = "(`_data3` LIKE ?) OR (`_data3` LIKE ?)";
                            String searchPhrase2 = "%" + searchPhrase + "%";
                            searchPhrases = new String[] {
                                searchPhrase2, searchPhrase2
                            };
                        }
                    } else {
                        query = null;
                        searchPhrases = null;
                    }
                } else {
                    query = null;
                    searchPhrases = null;
                }
                return new CursorLoader((Context) primary, RouteProvider.URI_ITINERARIES, new String[] {
                        "_id", "_data3", "_idata1"
                }, query, searchPhrases, "_data3 COLLATE NOCASE ASC");
            }
            case 5: {
                final SearchHistoryFragment searchHistoryFragment = (SearchHistoryFragment) secondary;
                // The progress view is shown and old rows cleared only while the activity is
                // alive; the load is created either way.
                if (!MapUtils.isActivityGone(searchHistoryFragment.getActivity())) {
                    searchHistoryFragment.progressView.setVisibility(View.VISIBLE);
                    searchHistoryFragment.clearHistoryItems((Context) primary);
                }
                // PARAM_LIMIT 6 matches the six history rows, indices 0 to 5, that onLoadFinished
                // can bind.
                return new CursorLoader((Context) primary, RouteProvider.URI_HISTORY.buildUpon().appendQueryParameter("PARAM_LIMIT", "6").build(), null, null, null, "_data21 DESC");
            }
            default: {
                // Any other type loads the favorites COUNT path with no projection, filter or
                // sort.
                return new CursorLoader((Context) primary, Uri.withAppendedPath(RouteProvider.URI_FAVORITES, "COUNT"), null, null, null, null);
            }
        }
    }
    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        switch (type) {
            case 4: {
                final Cursor newCursor = (Cursor) data;
                final ItinerariesFragment itinerariesFragment = (ItinerariesFragment) secondary;
                itinerariesFragment.cursor = newCursor;
                if (itinerariesFragment.itineraryList != null) {
                    final GeoPlaceAdapter geoPlaceAdapter = (GeoPlaceAdapter) itinerariesFragment.itineraryList.getAdapter();
                    if (geoPlaceAdapter != null) {
                        geoPlaceAdapter.notifyDataSetChanged();
                    }
                }
                final Context context = (Context) primary;
                final boolean autoSyncEnabled = SettingsPrefs.isUseSyncItineraries(context);
                // A null cursor counts as empty, so a load with no data also shows the tip.
                if (itinerariesFragment.cursor == null || itinerariesFragment.cursor.getCount() == 0) {
                    // A bracketed placeholder is 20 characters long, its inner marker 16
                    if (autoSyncEnabled) {
                        final String linkText = itinerariesFragment.getString(2131953295);
                        final String tip = itinerariesFragment.getString(2131953299, "[ !@PLACEHOLDER1@! ]", linkText);
                        // Every placeholder and linkText must occur in the formatted string. A
                        // missing one makes indexOf return -1 and setSpan throw.
                        final int iconStart = TextUtils.indexOf(tip, "!@PLACEHOLDER1@!");
                        final int iconLinkStart = TextUtils.indexOf(tip, "[ !@PLACEHOLDER1@! ]");
                        final int linkStart = TextUtils.indexOf(tip, linkText);
                        final SpannableString spannable = new SpannableString(tip);
                        // The link span covers the whole bracketed placeholder while the ImageSpan
                        // covers only its inner marker. The icon is drawn in place of the marker,
                        // and tapping it or its brackets triggers the link.
                        spannable.setSpan(new LinkSpan(itinerariesFragment, 2), iconLinkStart, 20 + iconLinkStart, 33);
                        final Drawable icon = MapUtils.getTintedDrawable(context, 2131231350, ContextCompat.getColor(context, 2131099695), PorterDuff.Mode.SRC_IN);
                        // An ImageSpan sizes itself from the drawable's bounds, so they are set to
                        // the intrinsic size first.
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                        spannable.setSpan(new ImageSpan(icon, 0), iconStart, iconStart + 16, 33);
                        spannable.setSpan(new LinkSpan(itinerariesFragment, 3), linkStart, linkText.length() + linkStart, 33);
                        itinerariesFragment.tipView.setText(spannable);
                    } else {
                        final String linkText = itinerariesFragment.getString(2131953295);
                        // With auto-sync off the tip carries two icons: the first bracket gets an
                        // ActionSpan and the second a LinkSpan, with linkText getting its own
                        // LinkSpan.
                        final String tip = itinerariesFragment.getString(2131953298, "[ !@PLACEHOLDER1@! ]", "[ !@PLACEHOLDER2@! ]", linkText);
                        final int firstIconStart = TextUtils.indexOf(tip, "!@PLACEHOLDER1@!");
                        final int firstIconLinkStart = TextUtils.indexOf(tip, "[ !@PLACEHOLDER1@! ]");
                        final int secondIconStart = TextUtils.indexOf(tip, "!@PLACEHOLDER2@!");
                        final int secondIconLinkStart = TextUtils.indexOf(tip, "[ !@PLACEHOLDER2@! ]");
                        final int linkStart = TextUtils.indexOf(tip, linkText);
                        final SpannableString spannable = new SpannableString(tip);
                        spannable.setSpan(new ActionSpan(itinerariesFragment, context), firstIconLinkStart, 20 + firstIconLinkStart, 33);
                        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
                        final Drawable firstIcon = MapUtils.getTintedDrawable(context, 2131231377, ContextCompat.getColor(context, 2131099695), mode);
                        firstIcon.setBounds(0, 0, firstIcon.getIntrinsicWidth(), firstIcon.getIntrinsicHeight());
                        final ImageSpan firstIconSpan = new ImageSpan(firstIcon, 0);
                        spannable.setSpan(new LinkSpan(itinerariesFragment, 0), secondIconLinkStart, 20 + secondIconLinkStart, 33);
                        final Drawable secondIcon = MapUtils.getTintedDrawable(context, 2131231350, ContextCompat.getColor(context, 2131099695), mode);
                        secondIcon.setBounds(0, 0, secondIcon.getIntrinsicWidth(), secondIcon.getIntrinsicHeight());
                        final ImageSpan secondIconSpan = new ImageSpan(secondIcon, 0);
                        spannable.setSpan(firstIconSpan, firstIconStart, firstIconStart + 16, 33);
                        spannable.setSpan(secondIconSpan, secondIconStart, secondIconStart + 16, 33);
                        spannable.setSpan(new LinkSpan(itinerariesFragment, 1), linkStart, linkText.length() + linkStart, 33);
                        itinerariesFragment.tipView.setText(spannable);
                    }
                    itinerariesFragment.tipView.setVisibility(View.VISIBLE);
                    // LinkMovementMethod delivers taps to the clickable spans; without it the
                    // links do nothing.
                    itinerariesFragment.tipView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    itinerariesFragment.tipView.setVisibility(View.GONE);
                    itinerariesFragment.tipView.setText((CharSequence) null);
                    // With auto-sync on, the do-not-remind flag is cleared, so the prompt can
                    // return if auto-sync is later turned off.
                    if (autoSyncEnabled) {
                        MapUtils.getPreferences(context).edit().remove("PREFS_DO_NOT_REMIND_AUTO_SYNC_ITINERARIES").apply();
                    } else if (!MapUtils.getPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_ITINERARIES",
                            false) && !itinerariesFragment.errorShown) {
                        // errorShown is set before the dialog is shown, so later load results on
                        // this fragment skip it while the flag stays true.
                        itinerariesFragment.errorShown = true;
                        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
                        alertDialogBuilder.setTitle("Enable Auto-sync?");
                        alertDialogBuilder.setMessage("Your Itineraries are not backed up with Auto-sync.\nThey will be lost if your device ever gets damaged.\nEnabling Auto-Sync will automatically save your Itineraries for retrieval when you have to reinstall GoNavigator.");
                        // Remind me later has no listener, so it only dismisses and leaves the
                        // do-not-remind flag unset.
                        alertDialogBuilder.setNeutralButton("Remind me later", null);
                        alertDialogBuilder.setNegativeButton("No", new AutoSyncTipClickListener(context, 1));
                        alertDialogBuilder.setPositiveButton("Yes", new DialogClickHandler2(4, DataCallbacks.this, context));
                        MapUtils.showDialog(alertDialogBuilder.create());
                    }
                }
                break;
            }
            case 5: {
                final Cursor newCursor = (Cursor) data;
                final SearchHistoryFragment searchHistoryFragment = (SearchHistoryFragment) secondary;
                // With the activity gone, only the cursor is kept and no views are touched.
                if (MapUtils.isActivityGone(searchHistoryFragment.getActivity())) {
                    searchHistoryFragment.cursor = newCursor;
                    break;
                }
                final FragmentActivity activity = searchHistoryFragment.getActivity();
                if (MapUtils.isActivityGone(activity)) {
                    break;
                }
                searchHistoryFragment.progressView.setVisibility(View.GONE);
                // Old rows are cleared only when a previous cursor existed, before the new one
                // replaces it.
                if (searchHistoryFragment.cursor != null) {
                    searchHistoryFragment.clearHistoryItems((Context) activity);
                }
                searchHistoryFragment.cursor = newCursor;
                // An empty result shows row 0 as a disabled message instead of history.
                if (searchHistoryFragment.cursor == null || searchHistoryFragment.cursor.getCount() == 0) {
                    searchHistoryFragment.historyViews[0].setText(2131952025);
                    searchHistoryFragment.historyViews[0].setVisibility(View.VISIBLE);
                    searchHistoryFragment.historyViews[0].setEnabled(false);
                } else {
                    // Cases fall through to bind rows from count - 1 down to 0, so a count of 3
                    // binds 2, then 1, then 0. Six or more use default and bind rows 0 to 5. A
                    // count of 0 never reaches this switch.
                    switch (searchHistoryFragment.cursor.getCount()) {
                        default: {
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 0);
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 1);
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 2);
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 3);
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 4);
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 5);
                            break;
                        }
                        case 5: {
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 4);
                            //$FALL-THROUGH$
                        }
                        case 4: {
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 3);
                            //$FALL-THROUGH$
                        }
                        case 3: {
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 2);
                            //$FALL-THROUGH$
                        }
                        case 2: {
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 1);
                            //$FALL-THROUGH$
                        }
                        case 1: {
                            SearchHistoryFragment.bindHistoryItem(searchHistoryFragment, activity, 0);
                            break;
                        }
                    }
                }
                searchHistoryFragment.historyContainer.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                final Cursor newCursor = (Cursor) data;
                final GeoPlacesLayerMapFragment geoPlacesLayer = (GeoPlacesLayerMapFragment) secondary;
                // Whatever the count, each load result clears the layer's cache and then calls
                // queryInBounds.
                geoPlacesLayer.cache.clearAll();
                geoPlacesLayer.queryInBounds();
                break;
            }
        }
    }
    @Override
    public void onLoaderReset(final Loader loader) {
        // Types other than 4 and 5 need no cleanup.
        switch (type) {
            case 4: {
                final ItinerariesFragment itinerariesFragment = (ItinerariesFragment) secondary;
                // Drops the reference to the cursor the loader is about to close, then refreshes
                // the adapter if one is attached.
                itinerariesFragment.cursor = null;
                if (itinerariesFragment.itineraryList != null) {
                    final GeoPlaceAdapter geoPlaceAdapter = (GeoPlaceAdapter) itinerariesFragment.itineraryList
                            .getAdapter();
                    if (geoPlaceAdapter != null) {
                        geoPlaceAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                break;
            }
            case 5: {
                final SearchHistoryFragment searchHistoryFragment = (SearchHistoryFragment) secondary;
                // Rows are cleared only if a cursor was bound and the activity still exists. The
                // cursor reference is dropped either way, and the container is hidden if present.
                if (searchHistoryFragment.cursor != null) {
                    final FragmentActivity activity = searchHistoryFragment.getActivity();
                    if (!MapUtils.isActivityGone(activity)) {
                        searchHistoryFragment.clearHistoryItems((Context) activity);
                    }
                    searchHistoryFragment.cursor = null;
                }
                if (searchHistoryFragment.historyContainer != null) {
                    searchHistoryFragment.historyContainer.setVisibility(View.GONE);
                    break;
                }
                break;
            }
        }
    }
    /**
     * Slots are stored as given; their meaning follows type.
     */
    public DataCallbacks(final int type, final Object primary, final Object secondary) {
        this.type = type;
        this.primary = primary;
        this.secondary = secondary;
    }
    /**
     * Type 0 holds the database and its preference DAO, for getLongPreference and insert.
     */
    public DataCallbacks(final WorkDatabase db) {
        type = 0;
        primary = db;
        secondary = db.preferenceDao();
    }
    /**
     * Stores its first object in secondary and its second in primary, the reverse of the
     * three-argument constructor. The boolean is not read.
     */
    public DataCallbacks(Object primary, Object secondary, int type, boolean b) {
        this.type = type;
        this.secondary = primary;
        this.primary = secondary;
    }
    public DataCallbacks(final StreamingContent content, final HttpEncoding encoding) {
        type = 9;
        primary = content;
        // A null encoding throws NullPointerException, so this constructor never yields an
        // instance without one.
        if (encoding != null) {
            secondary = encoding;
            return;
        }
        throw new NullPointerException();
    }
    public DataCallbacks(final Context context) {
        type = 10;
        // secondary stays null so findBackend runs discovery on first use.
        secondary = null;
        primary = context;
    }
    public DataCallbacks(final EditText editText) {
        type = 11;
        primary = editText;
        // Type 11 pairs the EditText with an EmojiEditTextHelper built on it.
        secondary = new EmojiEditTextHelper(editText);
    }
    public DataCallbacks(int type) {
        this.type = type;
        switch (type) {
            // Type 3 backs getState, getResult and observe.
            case 3: {
                primary = new MutableLiveData();
                secondary = ResolvableFuture.create();
                // Seeds the LiveData with IN_PROGRESS; the future completes only once observe sees a
                // SUCCESS or FAILURE.
                observe(Operation.IN_PROGRESS);
                break;
            }
            case 8: {
                // Type 8 leaves both slots null.
                break;
            }
            case 12: {
                // Type 12 holds two fresh Rects.
                primary = new Rect();
                secondary = new Rect();
                break;
            }
            default: {
                new ArrayDeque();
                // Every other type gets two empty ArrayDeques, used by the in-flight call methods.
                primary = new ArrayDeque();
                secondary = new ArrayDeque();
                break;
            }
        }
    }
    /**
     * Selects the loader branch. The constructors set it to 0, 9, 10 or 11, or take it from the
     * caller.
     */
    public final int type;
    /**
     * Public and mutable: findBackend fills secondary lazily after construction.
     */
    public Object primary;
    public Object secondary;
}
