/*
 * Routes activity results, LiveData updates, preference callbacks, task-success listeners,
 * transport-store database work and SQLite helper creation through one class. Each callback casts
 * target to the type it needs, so a dispatcher built with a kind and a target that do not match
 * fails with a ClassCastException. Activity results mostly check for RESULT_OK (-1) and read a
 * GeoPlace from the search result bundle. They then either insert that place into an on-screen
 * list or copy the screen's state into the returned Intent and finish the host activity. The
 * event-store paths run their SQL inside explicit transactions. Kind 17 builds a second dispatcher
 * of kind 20, whose apply records the expired event counts before those rows are deleted.
 */
package app.storage

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.lifecycle.Observer
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import androidx.preference.TwoStatePreference
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.billing.BillingException
import app.billing.ProductDetailsInfo
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnSuccessListener
import com.albetia.route_lib.model.GeoPlace
import com.albetia.route_lib.model.PoiAmenities
import com.albetia.smarttruckroute4.RouteDetailsActivity
import com.albetia.smarttruckroute4.SearchActivity
import com.albetia.smarttruckroute4.SearchHistoryFragment
import com.albetia.smarttruckroute4.SearchPoiFragment
import com.albetia.smarttruckroute4.ViaActivity
import com.albetia.smarttruckroute4.services.FirebaseJobIntentService
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService
import com.albetia.smarttruckroute4.services.MyFirebaseMessagingService
import com.albetia.smarttruckroute4.services.TextToSpeechService
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService
import java.lang.ref.WeakReference
import app.chatbot.ChatBotMessage
import app.chatbot.MapMarker
import app.chatbot.MapUtils
import app.chatbot.DriveHelper
import app.roads.RoadPatterns
import app.route.RouteManager
import app.settings.SettingsPrefs
import app.settings.TtsSettingsFragment
import app.settings.VehicleDialogClickListener
import app.settings.VehicleSettingsFragment
import app.ui.AccountFragment
import app.ui.ChatBotFragment
import app.ui.DialogClickHandler2
import app.ui.TripStatsFragment
import app.ui.ItinerariesFragment
import app.ui.ItineraryFragment
import androidx.core.app.JobIntentService

// One callback object shared by several components; [kind] selects what each callback does.
class CallbackDispatcher(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) :
    SupportSQLiteOpenHelper.Factory,
    ActivityResultCallback<ActivityResult>,
    Observer<Any?>,
    Preference.SummaryProvider<Preference>,
    Preference.OnPreferenceChangeListener,
    OnSuccessListener<Any?>,
    SynchronizationGuard.CriticalSection<Any?>,
    SQLiteEventStore.Function<Any?, Any?> {

    /**
     * Branches on kind, and each branch casts target to its own screen. Kinds 1, 3, 4, 5, 6, 7 and
     * 8 have their own branches; any other kind goes to the ViaActivity branch.
     */
    override fun onActivityResult(o: ActivityResult) {
        val result = o as ActivityResult
        when (kind) {
            // Runs only when every guard holds: RESULT_OK, data present, the activity still alive
            // and product details cached earlier. Any failed guard skips the purchase silently.
            1 -> {
                val fragment = target as AccountFragment
                if (result.resultCode == -1) {
                    val data = result.data
                    if (data != null) {
                        val activity = fragment.activity
                        if (!MapUtils.isActivityGone(activity)) {
                            // The details were saved under this key before the account picker was
                            // launched. They are read here and removed at the end of the branch.
                            val details = fragment.viewModel.cache.get("SAVED_SKUDETAILS") as ProductDetailsInfo?
                            if (details != null) {
                                try {
                                    // "authAccount" is the AccountManager key for the chosen
                                    // account name. If it is empty, a toast shows a string
                                    // resource instead of starting billing.
                                    val accountName = data.getStringExtra("authAccount")
                                    if (TextUtils.isEmpty(accountName)) {
                                        throw IllegalArgumentException(fragment.getString(2131953257))
                                    }
                                    val token = RouteManager.getInstance().getDeviceHash("ttt")
                                    if (TextUtils.isEmpty(token)) {
                                        throw IllegalArgumentException(fragment.getString(2131953258))
                                    }
                                    // The hashed account name becomes a preference key that maps
                                    // back to the plain name. The same hash goes to the billing
                                    // flow, so the account can be looked up later from the hash.
                                    val accountKey = RoadPatterns.hash(accountName)
                                    MapUtils.getPreferences(activity).edit().putString(accountKey, accountName).apply()
                                    fragment.billingManager.launchBillingFlow(activity, details, accountKey, token)
                                } catch (ex: BillingException) {
                                    // Billing failures and the two empty-value checks both end in
                                    // a short toast; neither is rethrown.
                                    Toast.makeText(activity, AccountFragment.getErrorMessage(activity!!, ex), Toast.LENGTH_SHORT).show()
                                } catch (ex: IllegalArgumentException) {
                                    Toast.makeText(activity, ex.message, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
                // Runs whatever the result was, including a cancel, so a later result cannot reuse
                // stale product details.
                fragment.viewModel.cache.remove("SAVED_SKUDETAILS")
            }
            // On Drive authorization success, the menu shows loading and an itinerary sync is
            // queued. On failure, the sync setting is switched off and loading is cleared, so the
            // setting never stays on without authorization.
            3 -> {
                val fragment = target as ItinerariesFragment
                val context = fragment.requireContext()
                if (DriveHelper.handleAuthorizationResult(context, result.data)) {
                    ItinerariesFragment.setMenuLoading(true, false, fragment.menuItem)
                    GeoPlacesJobIntentService.enqueueSyncItineraries(context)
                } else {
                    SettingsPrefs.setUseSyncItineraries(context, false)
                    ItinerariesFragment.setMenuLoading(false, false, fragment.menuItem)
                }
            }
            // A returned place whose keyword is the "!@YOUR_LOCATION@!" marker goes into the list.
            // Any other OK result packs the itinerary into the Intent and finishes the activity.
            4 -> {
                val fragment = target as ItineraryFragment
                val resultCode = result.resultCode
                if (resultCode == -1) {
                    val data = result.data
                    if (data != null) {
                        if (data.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                            val bundleExtra = data.getBundleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")
                            if (bundleExtra != null
                                && bundleExtra.containsKey("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT")
                            ) {
                                val place = MapUtils.getParcelableFromBundle(
                                    bundleExtra,
                                    "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                                    GeoPlace::class.java
                                ) as GeoPlace?
                                if (place != null && "!@YOUR_LOCATION@!" == place.keyword) {
                                    // A missing adapter ends the callback without inserting the
                                    // place or finishing the activity.
                                    val adapter = fragment.adapter ?: return
                                    // Insert before the last entry when the list is not empty
                                    var size = adapter.places.size
                                    // For example, with 3 places the new one goes to index 2, so
                                    // the entry that was last stays last. With an empty list it
                                    // goes to index 0.
                                    if (size > 0) {
                                        size--
                                        fragment.adapter.places.add(size, place)
                                    } else {
                                        fragment.adapter.places.add(place)
                                    }
                                    // The index used here is the same one used for the insert, so
                                    // the adapter animates the right row.
                                    fragment.adapter.notifyItemInserted(size)
                                    return
                                }
                            }
                        }
                        // A missing list becomes an empty one, so the result bundle always carries
                        // a list.
                        var list = MapUtils.getParcelableArrayListExtraCompat(
                            fragment.buildItineraryIntent(),
                            "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list",
                            GeoPlace::class.java
                        ) as ArrayList<GeoPlace>?
                        if (list == null) {
                            list = ArrayList()
                        }
                        // The fragment's own arguments bundle is reused when present, so the label
                        // and list are also written into it.
                        var arguments = fragment.arguments
                        if (arguments == null) {
                            arguments = Bundle()
                        }
                        arguments.putString(
                            "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_label",
                            fragment.label
                        )
                        arguments.putParcelableArrayList(
                            "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list",
                            list
                        )
                        // The search result Intent itself is sent back with the itinerary bundle
                        // added. The original search extras stay in it.
                        data.putExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle", arguments)
                        val activity: Activity? = fragment.activity
                        if (activity != null) {
                            // Uses the same result code, -1, that passed the check above.
                            activity.setResult(resultCode, data)
                            activity.finish()
                        }
                    }
                }
            }
            // Same pattern as kind 3, for trip statistics. On a refused authorization, odometer
            // sync is switched off and the menu item returns to its idle state.
            5 -> {
                val fragment = target as TripStatsFragment
                val context = fragment.requireContext()
                if (DriveHelper.handleAuthorizationResult(context, result.data)) {
                    TripStatsFragment.updateSyncMenuItem(true, false, fragment.syncMenuItem)
                    TripStatsJobIntentService.enqueueEnableSync(context)
                } else {
                    SettingsPrefs.setUseSyncOdometer(context, false)
                    TripStatsFragment.updateSyncMenuItem(false, false, fragment.syncMenuItem)
                }
            }
            // Passes an OK result and its data straight up to the caller. Any other result leaves
            // the activity open.
            6 -> {
                val activity: Activity = target as RouteDetailsActivity
                if (-1 == result.resultCode) {
                    activity.setResult(-1, result.data)
                    activity.finish()
                }
            }
            // A place is required. The favorite marker may be null and is passed on as null. The
            // listener must be a SearchActivity.
            7 -> {
                val fragment = target as SearchHistoryFragment
                if (result.resultCode == -1) {
                    val data = result.data
                    if (data != null
                        && data.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")
                    ) {
                        val bundleExtra = data.getBundleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")
                        if (bundleExtra != null) {
                            val place = MapUtils.getParcelableFromBundle(
                                bundleExtra,
                                "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                                GeoPlace::class.java
                            ) as GeoPlace?
                            if (place != null) {
                                val favorite = MapUtils.getParcelableFromBundle(
                                    bundleExtra,
                                    "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT",
                                    MapMarker::class.java
                                ) as MapMarker?
                                (fragment.listener as SearchActivity).selectPlace(place, favorite)
                            }
                        }
                    }
                }
            }
            // Unlike kind 7, this branch does not check for a null place or null amenities. Both
            // are passed on as read.
            8 -> {
                val fragment = target as SearchPoiFragment
                if (result.resultCode == -1) {
                    val data = result.data
                    if (data != null) {
                        val bundleExtra = data.getBundleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")
                        if (bundleExtra != null) {
                            val place = MapUtils.getParcelableFromBundle(
                                bundleExtra,
                                "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                                GeoPlace::class.java
                            ) as GeoPlace?
                            val amenities = MapUtils.getParcelableFromBundle(
                                bundleExtra,
                                "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT",
                                PoiAmenities::class.java
                            ) as PoiAmenities?
                            val resId = data.getIntExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", 0)
                            // A missing poi type or resource id arrives as 0.
                            val poiType = data.getIntExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_POI_TYPE", 0)
                            (fragment.listener as SearchActivity).returnPoiResult(place, amenities, poiType, resId)
                        }
                    }
                }
            }
            else -> {
                // Any kind not handled above lands here, so such a dispatcher needs a ViaActivity
                // target. The location-marker insert mirrors kind 4, but it works on the via
                // fragment's items.
                val activity = target as ViaActivity
                val resultCode = result.resultCode
                if (resultCode == -1) {
                    val data = result.data
                    if (data != null) {
                        val bundleExtra = data.getBundleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")
                        if (bundleExtra != null) {
                            val place = MapUtils.getParcelableFromBundle(
                                bundleExtra,
                                "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                                GeoPlace::class.java
                            ) as GeoPlace?
                            if (place != null && "!@YOUR_LOCATION@!" == place.keyword) {
                                val viaFragment = activity.viaFragment
                                val adapter = viaFragment.adapter ?: return
                                // Insert before the last entry when the list is not empty
                                var size = adapter.items.size
                                // With 4 items the place goes to index 3, before the current last
                                // entry. With none it goes to index 0.
                                if (size > 0) {
                                    size--
                                    viaFragment.adapter.items.add(size, place)
                                } else {
                                    viaFragment.adapter.items.add(place)
                                }
                                viaFragment.adapter.notifyItemInserted(size)
                                return
                            }
                        }
                        // Start, destination and via list are copied from the fragment's result
                        // Intent into a fresh bundle. The via list defaults to empty, while start
                        // and destination are put as read, even when null.
                        val intent = activity.viaFragment.createResultIntent()
                        val bundle = Bundle()
                        bundle.putParcelable(
                            "com.albetia.smarttruckroute4.viaactivity.extra_via_start",
                            MapUtils.getParcelableExtraCompat(
                                intent,
                                "com.albetia.smarttruckroute4.viaactivity.extra_via_start",
                                GeoPlace::class.java
                            )
                        )
                        bundle.putParcelable(
                            "com.albetia.smarttruckroute4.viaactivity.extra_via_destination",
                            MapUtils.getParcelableExtraCompat(
                                intent,
                                "com.albetia.smarttruckroute4.viaactivity.extra_via_destination",
                                GeoPlace::class.java
                            )
                        )
                        val list = MapUtils.getParcelableArrayListExtraCompat(
                            intent,
                            "com.albetia.smarttruckroute4.viaactivity.extra_via_list",
                            GeoPlace::class.java
                        ) as ArrayList<GeoPlace>?
                        bundle.putParcelableArrayList(
                            "com.albetia.smarttruckroute4.viaactivity.extra_via_list",
                            list ?: ArrayList()
                        )
                        // The bundle is added to the search result Intent, and that Intent is
                        // returned with the same OK code.
                        data.putExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_bundle", bundle)
                        activity.setResult(resultCode, data)
                        activity.finish()
                    }
                }
            }
        }
    }

    // Records every expired transport's event count as dropped
    override fun apply(input: Any?): Any? {
        // The cursor columns follow the kind 17 query: index 0 is COUNT(*) and index 1 is
        // transport_name. Kind is not read here.
        val cursor = input as Cursor
        val store = target as SQLiteEventStore
        while (cursor.moveToNext()) {
            // For example, a row (5, "t1") records 5 events dropped as MESSAGE_TOO_OLD for
            // transport t1.
            val count = cursor.getInt(0)
            val transportName = cursor.getString(1)
            store.recordLogEventDropped(count.toLong(), LogEventDropped.Reason.MESSAGE_TOO_OLD, transportName)
        }
        return null
    }

    /**
     * Runs inside the store's synchronization guard. The return value is the metrics summary for
     * kind 16, the deleted row count for kind 17, and null otherwise.
     */
    override fun execute(): Any? {
        when (kind) {
            16 -> {
                val store = target as SQLiteEventStore
                // Kind 16 reads the dropped-event table inside a transaction (the store's
                // loadClientMetrics). The summary is returned only after the commit.
                val summary: ClientMetrics = store.loadClientMetrics()
                return summary
            }
            17 -> {
                // Example: a clock of 1,000,000 ms and a clean-up age of 600,000 ms give a cutoff
                // of 400,000. Only events with timestamp_ms below that are counted and deleted.
                val store = target as SQLiteEventStore
                // Events older than this timestamp are removed
                val cutoff = store.wallClock.time - store.config.eventCleanUpAge
                val database = store.db
                // The count and the delete share one transaction and the same cutoff argument, so
                // the recorded drop counts match the rows removed.
                database.beginTransaction()
                val deleted: Int
                try {
                    val args = arrayOf(cutoff.toString())
                    // The tryWithCursor call hands the grouped cursor to a kind 20 dispatcher,
                    // whose apply writes one dropped-event record per transport.
                    SQLiteEventStore.tryWithCursor(
                        database.rawQuery(
                            "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            args
                        ),
                        CallbackDispatcher(store, 20)
                    )
                    // Without setTransactionSuccessful, endTransaction rolls back both the delete
                    // and the dropped-event records.
                    deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Returned only after endTransaction has committed.
                return deleted
            }
            // Clears every dropped-event row and stamps the current time as the last metrics
            // upload. Both happen in one transaction, so either both persist or neither does.
            18 -> {
                val store = (target as Uploader).clientHealthMetricsStore as SQLiteEventStore
                val database = store.db
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    // The timestamp is a long read from the clock and is concatenated directly
                    // into the statement.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.wallClock.time)
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // Kinds other than 16, 17 and 18 need a WorkInitializer target.
                val holder = target as WorkInitializer
                for (transportContext in holder.store.loadActiveContexts() as Iterable<TransportContext>) {
                    // Called once for every transport context that loadActiveContexts returns.
                    holder.scheduler.schedule(transportContext, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Picks one of four string resources: whether an engine name is known, crossed with whether
     * the switch is on. When a name is known, the shortened name is passed in as a format
     * argument.
     */
    override fun provideSummary(preference: Preference): CharSequence {
        val fragment = target as TtsSettingsFragment
        val switchPreference: TwoStatePreference = preference as SwitchPreference
        val engine = TextToSpeechService.engineName
        val summary: String
        if (!TextUtils.isEmpty(engine)) {
            // Only a leading "com." is removed, for example "com.example.tts" becomes
            // "example.tts". Names without that prefix stay as they are.
            val engineLabel = engine!!.replaceFirst("^com\\.".toRegex(), "")
            // Four summary strings cover engine known or unknown, each paired with
            // switchPreference.isChecked.
            summary = if (switchPreference.isChecked) {
                fragment.getString(2131952931, engineLabel)
            } else {
                fragment.getString(2131952929, engineLabel)
            }
        } else {
            summary = if (switchPreference.isChecked) {
                fragment.getString(2131952930)
            } else {
                fragment.getString(2131952928)
            }
        }
        return summary
    }

    /**
     * Kind 11, the vehicle screen's metric switch. Unsaved changes of the open configuration are
     * saved or dropped first: the switch then stays as it is, and the dialog's buttons flip it.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val fragment = target as VehicleSettingsFragment
        val context = fragment.requireContext()
        // With nothing unsaved the change is accepted at once and the switch flips.
        if (!fragment.hasUnsavedChanges(context)) {
            return true
        }
        val builder = MaterialAlertDialogBuilder(context)
        builder.setMessage("Save the changes to this vehicle before switching units?")
        // Save is handled by DialogClickHandler2 with code 12, and discard by
        // VehicleDialogClickListener with code 1. Cancel has no handler, so the switch keeps its
        // old value.
        builder.setPositiveButton("Save", DialogClickHandler2(12, fragment, context))
        builder.setNeutralButton("Discard changes", VehicleDialogClickListener(fragment, 1))
        builder.setNegativeButton(android.R.string.cancel, null)
        MapUtils.showDialog(builder.create())
        // Returning false rejects the change, so the preference value is left for the dialog's
        // buttons to update.
        return false
    }

    /**
     * Wraps committed IME content as a ContentInfoCompat and offers it to the target view. It
     * returns true only when the view consumes all of it.
     */
    fun commitContent(inputContent: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        var committed = false
        var extras = opts
        // Flag 1 asks for a read-URI grant. On API 25 and above the permission is requested first;
        // if that fails, false is returned and nothing is delivered.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                inputContent.requestPermission()
            } catch (ex: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", ex)
                return committed
            }
            // The original extras are copied, not changed, and the unwrapped input content info is
            // added under the androidx key so receivers can reach it.
            val parcelable = inputContent.unwrap() as Parcelable?
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val content = inputContent
        // The clip holds one item, the content URI, with the content's description.
        val data = ClipData(content.description, ClipData.Item(content.contentUri))
        val builder: ContentInfoCompat.Builder
        if (sdkInt >= 31) {
            // Source 2 is the input-method source in ContentInfoCompat.
            builder = ContentInfoCompat.Builder(data, 2)
        } else {
            val compatBuilder = ContentInfoCompat.Builder(data, 2)
            builder = compatBuilder
        }
        builder.setLinkUri(content.linkUri)
        builder.setExtras(extras)
        val payload = builder.build()
        // performReceiveContent returns the part nobody consumed, so only a null result counts as
        // committed.
        if (ViewCompat.performReceiveContent(target as View, payload) == null) {
            committed = true
        }
        return committed
    }

    /**
     * Builds a framework SQLite helper for the context target. It keeps the caller's name and
     * callback, but places the file in the no-backup directory and allows data loss on recovery.
     */
    override fun create(config: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val context = target as Context
        val callback = config.callback
        val name = config.name
        // A null or empty name is rejected before any helper is built, because the file needs a
        // name to be placed in that directory.
        if (name == null || name.isEmpty()) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(callback)
                .noBackupDirectory(true).allowDataLossOnRecovery(true).build()
        )
    }

    /**
     * A null value is ignored, so the list and the input field stay as they are.
     */
    override fun onChanged(value: Any?) {
        val marker = value as ChatBotMessage?
        val fragment = target as ChatBotFragment
        if (marker != null) {
            val adapter = fragment.messageAdapter
            (adapter.items as ArrayList<ChatBotMessage>).add(marker)
            // The size is read after the add. For example, 3 items become 4 and row 3 is
            // announced.
            adapter.notifyItemInserted((adapter.items as ArrayList<*>).size - 1)
            adapter.scheduleScrollToBottom()
            // The input field is re-enabled only after a message arrives; a missing field is
            // skipped.
            val view = fragment.inputField
            if (view != null) {
                view.isEnabled = true
            }
        }
    }

    /**
     * The value is cast to a nullable String. An empty token never starts any work.
     */
    override fun onSuccess(value: Any?) {
        val token = value as String?
        when (kind) {
            // This branch sends every non-empty token without comparing it to the stored one.
            13 -> {
                val context: Context = target as MyFirebaseMessagingService
                if (!TextUtils.isEmpty(token)) {
                    val applicationContext = context.applicationContext
                    val intent = Intent(applicationContext, FirebaseJobIntentService::class.java)
                    intent.action = "com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.action.SAVE_TOKEN_TO_SERVER"
                    intent.putExtra(
                        "com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_token",
                        token
                    )
                    // Both branches queue the work with the same job id and the same action, so
                    // they end in the same FirebaseJobIntentService handling.
                    JobIntentService.enqueueWork(applicationContext, FirebaseJobIntentService::class.java, 2147481647, intent)
                }
            }
            else -> {
                if (!TextUtils.isEmpty(token)) {
                    val reference = target as WeakReference<*>
                    // The context may already be collected. In that case nothing is sent, but the
                    // reference is still cleared below.
                    val context = reference.get() as Context?
                    // Only send the token when it differs from the stored one
                    if (context != null
                        && token != MapUtils.getPreferences(context).getString("FIREBASE_INSTANCE_ID_TOKEN", null)
                    ) {
                        val applicationContext = context.applicationContext
                        val intent = Intent(applicationContext, FirebaseJobIntentService::class.java)
                        intent.action = "com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.action.SAVE_TOKEN_TO_SERVER"
                        intent.putExtra(
                            "com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_token",
                            token
                        )
                        JobIntentService.enqueueWork(applicationContext, FirebaseJobIntentService::class.java, 2147481647, intent)
                    }
                    // Cleared after each non-empty token, whether or not it was sent. The
                    // reference is not cleared for an empty token.
                    reference.clear()
                }
            }
        }
    }
}
