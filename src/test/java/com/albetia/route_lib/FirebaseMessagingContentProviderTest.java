/*
 * Registers the push message provider under its authority and stores messages whose id goes in
 * _data90 and payload in _data95. The tests read a message back by its item URI, list unread
 * messages, mark one read by setting _data96 through its item URI, and cap the list with
 * PARAM_LIMIT. Deleting, updating the list URI and inserting on an item URI all throw
 * IllegalArgumentException.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.route.FirebaseMessagingContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages are stored, read back, listed while unread and marked read one by one; never deleted. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingContentProviderTest {

    ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the provider so the resolver routes the contract's URIs to it; this must come
        // before any resolver call.
        Robolectric.setupContentProvider(FirebaseMessagingContentProvider.class, "com.albetia.smarttruckroute4.route_lib.provider.firebasemessaging");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    Uri insert(final String messageId, final String data) {
        final ContentValues values = new ContentValues();
        values.put("_data90", messageId);
        values.put("_data95", data);
        return resolver.insert(FirebaseMessagingContract.CONTENT_URI, values);
    }

    /**
     * Closes the cursor in finally, so it is released even when getCount throws.
     */
    static int count(final Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void messagesAreStoredListedUnreadAndMarkedRead() {
        final Uri first = insert("m1", "{\"message\":\"Road closed\"}");
        insert("m2", "{}");
        final Cursor cursor = resolver.query(first, new String[] {"_data90", "_data95"}, null, null, null);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals("m1", cursor.getString(0));
            assertEquals("{\"message\":\"Road closed\"}", cursor.getString(1));
        } finally {
            cursor.close();
        }
        final Uri unread = Uri.withAppendedPath(FirebaseMessagingContract.CONTENT_URI, "query_unread");
        // The query_unread path lists messages not yet marked read; both new ones count.
        assertEquals(2, count(resolver.query(unread, null, null, null, null)));

        final ContentValues read = new ContentValues();
        read.put("_data96", 1);
        // Setting _data96 to 1 through the item URI marks one message, so the unread count drops
        // to 1 while the full list keeps 2.
        assertEquals(1, resolver.update(first, read, null, null));
        assertEquals(1, count(resolver.query(unread, null, null, null, null)));
        assertEquals(2, count(resolver.query(FirebaseMessagingContract.CONTENT_URI, null, null, null, null)));
        // PARAM_LIMIT caps the list
        assertEquals(1, count(resolver.query(FirebaseMessagingContract.CONTENT_URI.buildUpon().appendQueryParameter("PARAM_LIMIT", "1").build(), null, null, null, null)));
        // the item's own id narrows the caller's selection
        assertEquals(0, count(resolver.query(first, null, "_data90 = ?", new String[] {"m2"}, null)));
    }

    @Test
    public void deleteAndListUpdatesAreRejected() {
        final Uri first = insert("m1", null);
        // In the fresh store of each test, the first message gets id 1.
        assertEquals(1L, ContentUris.parseId(first));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(first, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(FirebaseMessagingContract.CONTENT_URI, new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(first, new ContentValues()));
        final ContentValues read = new ContentValues();
        read.put("_data96", 1);
        // Marking an unknown id (99) updates nothing and returns 0 rather than throwing.
        assertEquals(0, resolver.update(ContentUris.withAppendedId(FirebaseMessagingContract.CONTENT_URI, 99), read, null, null));
    }
}
