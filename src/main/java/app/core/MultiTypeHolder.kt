/*
 * Holds two untyped slots, first and second, plus an integer kind fixed at construction, and each
 * method casts the slots to the types it expects. A method called on a holder built for another
 * purpose fails with a ClassCastException. In one layout, a lock object guards an
 * insertion-ordered map from WorkGenerationalId to StartStopToken, and every access runs inside
 * synchronized(first). In the kind-7 layout, map overlay items are indexed twice: a
 * LongSparseArray by numeric place id and a HashMap by string key. put, removeRequest, clearAll
 * and the evict methods keep both indexes in step, and the find methods raise each item's state
 * counter that the evict passes lower. Other layouts adapt a WorkDatabase, loader callbacks for a
 * history fragment, a Joiner, two providers, a font callback with its handler, a window-insets
 * listener and a pair of Insets.
 */
package app.core

import com.google.android.material.internal.ViewUtils
import androidx.collection.LongSparseArray
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.provider.FontsContractCompat
import androidx.core.graphics.Insets
import app.ui.HistoryFragment
import app.ui.PlacesListAdapter
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.chatbot.MapOverlayItem
import app.route.RouteProvider
import app.route.Placemark
import app.billing.PoiMarker
import javax.inject.Provider
import android.graphics.Typeface
import com.google.android.datatransport.runtime.backends.CreationContextFactory
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry
import androidx.room.RoomSQLiteQuery
import androidx.work.impl.StartStopToken
import androidx.work.impl.model.WorkGenerationalId
import android.content.Context
import android.content.res.XmlResourceParser
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.SparseArray
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkDatabase
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.common.base.Joiner
import java.io.IOException
import org.xmlpull.v1.XmlPullParserException
import app.chatbot.MapUtils

/**
 * Multi-purpose holder: the meaning of [first] and [second] depends on [kind].
 */
class MultiTypeHolder : OnApplyWindowInsetsListener, LoaderManager.LoaderCallbacks<Any?>, Provider<Any> {
    /**
     * Every method below reads these slots through unchecked casts, so the constructor chosen
     * decides which methods are usable; kind is only consulted by toString.
     */
    @JvmField
    var first: Any?
    @JvmField
    var second: Any?
    @JvmField
    val kind: Int

    /**
     * Builds a kind-2 holder by copying both lists element by element into fresh primitive arrays
     * sized to list; list2 needs at least list.size elements or the loop throws
     * IndexOutOfBoundsException, and any extra floats are ignored.
     */
    constructor(list: ArrayList<Int>, list2: ArrayList<Float>) : this(
        2, IntArray(list.size), FloatArray(list.size)
    ) {
        var i = 0
        val size: Int = list.size
        while (i < size) {
            (first as IntArray)[i] = list[i]
            (second as FloatArray)[i] = list2[i]
            i++
        }
    }

    /**
     * All other constructors delegate here; the slots are stored as given, with no check that they
     * suit the kind.
     */
    constructor(i: Int, obj: Any?, obj2: Any?) {
        kind = i
        first = obj
        second = obj2
    }

    /**
     * Pairs the two ints with positions 0 and 1, the same array layout the list constructor
     * produces.
     */
    constructor(i: Int, i2: Int) : this(
        2, intArrayOf(i, i2), floatArrayOf(0.0f, 1.0f)
    )

    /**
     * Three ints sit at positions 0, 0.5 and 1, so the middle value lands exactly halfway.
     */
    constructor(i: Int, i2: Int, i3: Int) : this(
        2, intArrayOf(i, i2, i3), floatArrayOf(0.0f, 0.5f, 1.0f)
    )

    /**
     * Kind 0 keeps the database in first and its tag DAO in second; getTagsForWorkSpec reads only
     * first.
     */
    constructor(workDatabase: WorkDatabase) : this(0, workDatabase, null) {
        second = workDatabase.workTagDao()
    }

    /**
     * Kind 7 gets the sparse array plus HashMap used by the overlay methods, kind 11 leaves both
     * slots null, and any other kind gets a plain lock object plus a LinkedHashMap for the
     * synchronized token methods.
     */
    constructor(i: Int) : this(i, null, null) {
        if (i != 7) {
            if (i != 11) {
                first = Any()
                second = LinkedHashMap<Any?, Any?>()
            } else {
                return
            }
        } else {
            first = LongSparseArray<Any?>()
            second = HashMap<Any?, Any?>()
        }
    }

    /**
     * Kind 4: the context in first feeds onCreateLoader and the fragment in second receives the
     * loaded cursor.
     */
    constructor(history: HistoryFragment, context: Context) : this(4, context, history)

    /**
     * Kind 9: the "=" in second becomes the key-value separator in appendEntries.
     */
    constructor(joiner: Joiner) : this(9, joiner, "=")

    @Throws(IOException::class)
    fun appendEntries(sb: StringBuilder, it: MutableIterator<*>) {
        // Writes key, the separator in [second], then value for each entry, with the joiner's separator between
        // entries. An empty iterator appends nothing, and the iterator is consumed.
        (first as Joiner).withKeyValueSeparator(second as String).appendTo(sb, it as Iterator<Map.Entry<*, *>>)
    }

    /**
     * Both indexes hold the same items, so the sparse array can be cleared first; hiding each item
     * before the map is cleared ensures no overlay stays on the map once its entry is gone.
     */
    fun clearAll() {
        (first as LongSparseArray<Any?>).clear()
        for (mapOverlayItem in (second as HashMap<*, MapOverlayItem>).values) {
            mapOverlayItem.hide()
        }
        (second as HashMap<*, *>).clear()
    }

    /**
     * Locks on the same monitor as removeById, removeByWorkSpecId and getOrCreate, so the lookup
     * never sees a map in mid-update; a holder with a null first throws on first!!.
     */
    fun containsKey2(id: WorkGenerationalId): Boolean {
        var containsKey: Boolean
        synchronized(first!!) {
            containsKey = (second as LinkedHashMap<WorkGenerationalId?, StartStopToken?>).containsKey(
                id
            )
        }
        return containsKey
    }

    /**
     * Unlinks one item from both indexes and hides it; map entries are removed by overlay id, so
     * only entries put under that same id string are found.
     */
    fun removeRequest(mapOverlayItem: MapOverlayItem) {
        if (4 == mapOverlayItem.kind) {
            val numericId: Long? = mapOverlayItem.asPlace().numericId
            if (numericId != null) {
                (first as LongSparseArray<Any?>).remove(numericId.toLong())
            }
        }
        // If the item has a marker, only the marker id is removed; circle and polyline ids are
        // tried only when the marker is null.
        val hashMap: HashMap<Any?, Any?> = second as HashMap<Any?, Any?>
        val marker: Marker? = mapOverlayItem.marker
        if (marker == null) {
            val circle: Circle? = mapOverlayItem.circle
            if (circle != null) {
                hashMap.remove(circle.id)
            }
            val polyline: Polyline? = mapOverlayItem.polyline
            if (polyline != null) {
                hashMap.remove(polyline.id)
            }
        } else {
            hashMap.remove(marker.id)
        }
        mapOverlayItem.hide()
    }

    /**
     * With a numeric id, the lookup is a direct sparse-array get; without one, the map is scanned
     * for the first kind-4 item whose place key matches, in HashMap order.
     */
    fun findByRequest(poiMarker: PoiMarker): MapOverlayItem? {
        val numericId: Long? = poiMarker.numericId
        var mapOverlayItem: MapOverlayItem? = null
        if (numericId == null) {
            val iterator = (second as HashMap<String?, MapOverlayItem>).values.iterator()
            while (iterator.hasNext()) {
                val next: MapOverlayItem = iterator.next()
                if (4 == next.kind && poiMarker.key.equals(next.asPlace().key)) {
                    mapOverlayItem = next
                    break
                }
            }
        } else {
            mapOverlayItem = (first as LongSparseArray<Any?>).get(numericId.toLong(), null) as MapOverlayItem?
        }
        // A hit counts as a refresh: state 3 becomes 4, while 5 becomes 6 and is pulled back to 5.
        // A miss returns null and changes nothing.
        if (mapOverlayItem != null) {
            val i: Int = mapOverlayItem.state + 1
            mapOverlayItem.state = i
            if (i > 5) {
                mapOverlayItem.state = 5
            }
        }
        return mapOverlayItem
    }

    /**
     * Scans every map value for a kind-1 item whose payload equals the placemark; a null value in
     * the map would throw on the !! before any match is tried.
     */
    fun find(placemark: Placemark): MapOverlayItem? {
        val iterator = (second as HashMap<String?, MapOverlayItem?>).values.iterator()
        while (iterator.hasNext()) {
            val mapOverlayItem = iterator.next() as MapOverlayItem?
            if (1 == mapOverlayItem!!.kind && placemark == mapOverlayItem.payload) {
                // Same capped bump as findByRequest, written as two early returns: 4 returns as 5,
                // and 5 becomes 6, is reset to 5 and returned.
                val i: Int = mapOverlayItem.state + 1
                mapOverlayItem.state = i
                if (i <= 5) {
                    return mapOverlayItem
                }
                mapOverlayItem.state = 5
                return mapOverlayItem
            }
        }
        return null
    }

    /**
     * A plain map lookup that leaves state untouched, so reading an item this way does not delay
     * its eviction.
     */
    fun getByTag(
        str: String?
    ): MapOverlayItem? {
        return (second as HashMap<String?, MapOverlayItem?>)[str] as MapOverlayItem?
    }

    override fun get(): Any {
        // Builds a new MetadataBackendRegistry on every call, reading both providers fresh each
        // time; [first] and [second] must be Provider instances.
        val context = (first as Provider<*>).get() as Context?
        val settings = (second as Provider<*>).get()
        return MetadataBackendRegistry(context, settings as CreationContextFactory?)
    }

    /**
     * A null id binds SQL NULL, and work_spec_id=NULL matches no row in SQL, so the result is an
     * empty list.
     */
    fun getTagsForWorkSpec(str: String?): ArrayList<String?> {
        val query = RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1)
        if (str == null) {
            query.bindNull(1)
        } else {
            query.bindString(1, str)
        }
        val workDatabase = first as WorkDatabase
        // Room's check that this blocking query is not issued inside a suspending transaction; it
        // throws rather than querying in that case.
        workDatabase.assertNotSuspendingTransaction()
        val cursor: Cursor = workDatabase.query(query, null)
        try {
            // Sized to the row count up front; a NULL tag column is kept as a null entry rather
            // than skipped.
            val arrayList = ArrayList<String?>(
                cursor.count
            )
            while (cursor.moveToNext()) {
                arrayList.add(if (cursor.isNull(0)) null else cursor.getString(0))
            }
            return arrayList
        } finally {
            // Runs even when reading fails; the query returns to Room's pool on release and must
            // not be used afterwards.
            cursor.close()
            query.release()
        }
    }

    /**
     * Code 0 means success and the typeface must then be non-null, otherwise the !! throws on the
     * handler's thread rather than the caller's; any other value is passed on as the failure
     * reason.
     */
    fun postResult(typeface: Typeface?, i: Int) {
        val handler: Handler = second as Handler
        val callback = first as FontsContractCompat.FontRequestCallback
        if (i == 0) {
            handler.post { callback.onTypefaceRetrieved(typeface!!) }
        } else {
            handler.post { callback.onTypefaceRequestFailed(i) }
        }
    }

    /**
     * Only the first attribute named "id" counts; once one is seen, the set is loaded from the
     * parser's current element and the loop stops, and an element with no id attribute stores
     * nothing.
     */
    fun loadConstraintSet(context: Context, xmlResourceParser: XmlResourceParser) {
        val constraintSet = ConstraintSet()
        val attributeCount: Int = xmlResourceParser.attributeCount
        var i3 = 0
        while (i3 < attributeCount) {
            if ("id" != xmlResourceParser.getAttributeName(i3)) {
                i3++
                continue
            }
            val attributeValue = xmlResourceParser.getAttributeValue(i3)
            var i: Int
            // A value such as "@+id/start" is resolved by the name after the slash, here "start",
            // through the package's id resources.
            if (attributeValue.contains("/")) {
                val substring =
                    attributeValue.substring(attributeValue.indexOf('/') + 1)
                i = context.resources.getIdentifier(substring, "id", context.packageName)
            } else {
                i = -1
            }
            // Without a slash, everything after the first character is parsed as a number, so
            // "x42" gives 42; non-digits throw NumberFormatException, and a value of length 0 or 1
            // is logged and stored under -1.
            if (i == -1) {
                if (attributeValue.length > 1) {
                    i = Integer.parseInt(attributeValue.substring(1))
                } else {
                    Log.e("ConstraintLayoutStates", "error in parsing id")
                }
            }
            constraintSet.load(context, xmlResourceParser)
            (second as SparseArray<ConstraintSet?>).put(i, constraintSet)
            break
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // The bottom sheet's own listener in [first] applies the insets from a copy of the view's
        // initial padding in [second], so repeated dispatches never accumulate.
        return (first as ViewUtils.OnApplyWindowInsetsListener).onApplyWindowInsets(view, insets, ViewUtils.RelativePadding(second as ViewUtils.RelativePadding))
    }

    fun evictExpired() {
        val arrayList = ArrayList<MapOverlayItem>()
        // A refresh via findByRequest or find raises state by one, capped at 5, and every
        // eviction pass lowers it by one, dropping the item at 0 or below. An item at 5 that is
        // never found again survives four passes and is removed on the fifth.
        val it = (second as HashMap<String?, MapOverlayItem>).values.iterator()
        // Expired items are only collected here, because removing from second while iterating its
        // values would throw ConcurrentModificationException.
        while (it.hasNext()) {
            val next: MapOverlayItem = it.next()
            val i = next.state - 1
            next.state = i
            if (i <= 0) {
                arrayList.add(next)
            }
        }
        // Each expired item is removed under all three overlay ids, unlike removeRequest, which
        // skips circle and polyline ids when a marker is present.
        val it2: MutableIterator<*> = arrayList.iterator()
        while (it2.hasNext()) {
            val mapOverlayItem: MapOverlayItem = it2.next() as MapOverlayItem
            if (4 == mapOverlayItem.kind) {
                val numericId: Long? = mapOverlayItem.asPlace().numericId
                if (numericId != null) {
                    (first as LongSparseArray<Any?>).remove(numericId.toLong())
                }
            }
            val circle: Circle? = mapOverlayItem.circle
            if (circle != null) {
                (second as HashMap<Any?, MapOverlayItem>).remove(circle.id)
            }
            val polyline: Polyline? = mapOverlayItem.polyline
            if (polyline != null) {
                (second as HashMap<Any?, MapOverlayItem>).remove(polyline.id)
            }
            val userLocation: Marker? = mapOverlayItem.marker
            if (userLocation != null) {
                (second as HashMap<Any?, MapOverlayItem>).remove(userLocation.id)
            }
            mapOverlayItem.hide()
        }
    }

    /**
     * Places whose maxHeight exceeds d are reset to 0, so the shared decrement takes them to -1
     * and evicts them in this pass, however recently they were found; e.g. with d 10, maxHeight 12
     * is evicted, while maxHeight 8 at state 3 drops to 2 and stays.
     */
    fun evictBelowSpeed(d: Double) {
        val arrayList = ArrayList<MapOverlayItem>()
        val it = (second as HashMap<String?, MapOverlayItem>).values.iterator()
        while (it.hasNext()) {
            val next: MapOverlayItem = it.next()
            val asPlace: PoiMarker? = next.asPlace()
            // Items without a place are never forced out here and only age by one, as in
            // evictExpired.
            if (asPlace != null && d < asPlace.maxHeight) {
                next.state = 0
            }
            val i = next.state - 1
            next.state = i
            if (i <= 0) {
                arrayList.add(next)
            }
        }
        val it2: MutableIterator<*> = arrayList.iterator()
        while (it2.hasNext()) {
            val mapOverlayItem: MapOverlayItem = it2.next() as MapOverlayItem
            if (4 == mapOverlayItem.kind) {
                val numericId: Long? = mapOverlayItem.asPlace().numericId
                if (numericId != null) {
                    (first as LongSparseArray<Any?>).remove(numericId.toLong())
                }
            }
            val circle: Circle? = mapOverlayItem.circle
            if (circle != null) {
                (second as HashMap<Any?, MapOverlayItem>).remove(circle.id)
            }
            val polyline: Polyline? = mapOverlayItem.polyline
            if (polyline != null) {
                (second as HashMap<Any?, MapOverlayItem>).remove(polyline.id)
            }
            val userLocation: Marker? = mapOverlayItem.marker
            if (userLocation != null) {
                (second as HashMap<Any?, MapOverlayItem>).remove(userLocation.id)
            }
            mapOverlayItem.hide()
        }
    }

    /**
     * i selects the place kind; i2 of -1 evicts every place of that kind, and any other i2 evicts
     * those whose sortOrder equals it, while all items, matched or not, also age by one.
     */
    fun evictMatching(i: Int, i2: Int) {
        val arrayList: ArrayList<MapOverlayItem> = ArrayList()
        val it: MutableIterator<MapOverlayItem> = (second as HashMap<String?, MapOverlayItem>).values.iterator()
        while (it.hasNext()) {
            val next: MapOverlayItem = it.next()
            val asPlace: PoiMarker? = next.asPlace()
            if (asPlace != null && i == asPlace.kind) {
                if (i2 == -1) {
                    next.state = 0
                } else {
                    val i3: Int = asPlace.sortOrder
                    // For this kind with i2 0, the rule is inverted: every place of the kind is
                    // evicted except those whose sortOrder is in the listed set.
                    if (i2 == 0 && 9522 == i) {
                        if (!(i3 == 21 || i3 == 138 || i3 == 573 || i3 == 4798 || i3 == 9900000 || i3 == 9900004 || i3 == 9900006 || i3 == 5001 || i3 == 5002)) {
                            next.state = 0
                        }
                    } else if (i2 == i3) {
                        next.state = 0
                    }
                }
            }
            val i4: Int = next.state - 1
            next.state = i4
            if (i4 <= 0) {
                arrayList.add(next)
            }
        }
        // Removal mirrors evictExpired: both indexes, all three overlay ids, then hide.
        val it2: MutableIterator<*> = arrayList.iterator()
        while (it2.hasNext()) {
            val mapOverlayItem: MapOverlayItem = it2.next() as MapOverlayItem
            if (4 == mapOverlayItem.kind) {
                val numericId: Long? = mapOverlayItem.asPlace().numericId
                if (numericId != null) {
                    (first as LongSparseArray<Any?>).remove(numericId.toLong())
                }
            }
            val circle: Circle? = mapOverlayItem.circle
            if (circle != null) {
                (second as HashMap<Any?, MapOverlayItem>).remove(circle.id)
            }
            val polyline: Polyline? = mapOverlayItem.polyline
            if (polyline != null) {
                (second as HashMap<Any?, MapOverlayItem>).remove(polyline.id)
            }
            val userLocation: Marker? = mapOverlayItem.marker
            if (userLocation != null) {
                (second as HashMap<Any?, MapOverlayItem>).remove(userLocation.id)
            }
            mapOverlayItem.hide()
        }
    }

    /**
     * Kind-4 items with a numeric id are also indexed in the sparse array, which lets
     * findByRequest skip the scan; reusing a key replaces the old map entry without hiding the
     * item it held.
     */
    fun put(
        str: String?,
        mapOverlayItem: MapOverlayItem
    ) {
        if (4 == mapOverlayItem.kind) {
            val numericId: Long? = mapOverlayItem.asPlace().numericId
            if (numericId != null) {
                (first as LongSparseArray<Any?>).put(numericId.toLong(), mapOverlayItem)
            }
        }
        (second as HashMap<String?, MapOverlayItem?>)[str] = mapOverlayItem
    }

    /**
     * Ignores the loader id and bundle; asks the history URI for at most 30 rows through a query
     * parameter, sorted descending by _data21, with first cast to Context.
     */
    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Any?> {
        return CursorLoader(
            first as Context,
            RouteProvider.URI_HISTORY.buildUpon()
                .appendQueryParameter("PARAM_LIMIT", "30")
                .build(),
            null as Array<String?>?,
            null as String?,
            null as Array<String?>?,
            "_data21 DESC"
        ) as Loader<Any?>
    }

    /**
     * The adapter must be a PlacesListAdapter or the cast throws; with no recycler view or no
     * adapter, the cursor is still stored but nothing is redrawn.
     */
    override fun onLoadFinished(
        loader: Loader<Any?>,
        obj: Any?
    ) {
        val historyFragment: HistoryFragment = second as HistoryFragment
        historyFragment.cursor = obj as Cursor?
        val recyclerView: RecyclerView? = historyFragment.recyclerView
        if (recyclerView != null) {
            val adapter: PlacesListAdapter? = recyclerView.adapter as PlacesListAdapter?
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Announces that every current row is gone and empties the recycled view pool before dropping
     * the cursor, so no cached holder stays bound to rows from the old cursor.
     */
    override fun onLoaderReset(loader: Loader<Any?>) {
        val historyFragment: HistoryFragment = second as HistoryFragment
        var adapter: RecyclerView.Adapter<*>? = null
        val recyclerView: RecyclerView? = historyFragment.recyclerView
        if (recyclerView != null) {
            adapter = recyclerView.adapter
            if (adapter != null) {
                adapter.notifyItemRangeRemoved(0, adapter.itemCount)
            }
            historyFragment.recyclerView!!.recycledViewPool.clear()
        }
        historyFragment.cursor = null as Cursor?
        adapter?.notifyDataSetChanged()
    }

    /**
     * Returns the removed token, or null when the id was never registered or was already removed.
     */
    fun removeById(id: WorkGenerationalId): StartStopToken? {
        var remove: StartStopToken?
        synchronized(first!!) { remove = (second as LinkedHashMap<WorkGenerationalId?, StartStopToken?>).remove(
            id
        ) }
        return remove
    }

    /**
     * Matches every generation that shares the work spec id; entries are copied out first and
     * deleted afterwards, since removing during iteration would throw. The list follows insertion
     * order and is empty when nothing matches.
     */
    fun removeByWorkSpecId(workSpecId: String): List<StartStopToken?> {
        var entries: List<StartStopToken?>
        synchronized(first!!) {
            val linkedHashMap: LinkedHashMap<WorkGenerationalId?, StartStopToken?> =
                LinkedHashMap()
            for (entry in (second as LinkedHashMap<WorkGenerationalId?, StartStopToken?>).entries) {
                if ((entry.key as WorkGenerationalId).workSpecId == workSpecId) {
                    linkedHashMap.put(entry.key, entry.value)
                }
            }
            for (id in linkedHashMap.keys) {
                (second as LinkedHashMap<WorkGenerationalId?, StartStopToken?>).remove(id)
            }
            entries = linkedHashMap.values.toList()
        }
        return entries
    }

    /**
     * The check and the insert happen under one lock, so concurrent callers with the same id get
     * the same token and at most one is created.
     */
    fun getOrCreate(id: WorkGenerationalId): StartStopToken? {
        var workSpecEntry: StartStopToken
        synchronized(first!!) {
            var workSpecEntry2: StartStopToken? = (second as LinkedHashMap<WorkGenerationalId?, StartStopToken?>)[id]
            if (workSpecEntry2 == null) {
                workSpecEntry2 = StartStopToken(id)
                (second as LinkedHashMap<WorkGenerationalId?, StartStopToken?>).put(id, workSpecEntry2)
            }
            workSpecEntry = workSpecEntry2
        }
        return workSpecEntry
    }

    /**
     * Kind 6 prints its two Insets as lower and upper bounds; every other kind falls back to
     * Object.toString.
     */
    override fun toString(): String {
        when (kind) {
            6 -> {
                val sb2: StringBuilder = StringBuilder()
                sb2.append("Bounds{lower=")
                sb2.append(first as Insets?)
                sb2.append(" upper=")
                sb2.append(second as Insets?)
                sb2.append("}")
                return sb2.toString()
            }
            else -> return super.toString()
        }
    }
}
