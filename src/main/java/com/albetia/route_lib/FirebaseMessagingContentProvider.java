/*
 * Exposes one SQLite table named firebasemessaging through a content provider, backed by a
 * database helper opened in onCreate. Every method switches on the shared uriMatcher codes to
 * decide which URI shapes it accepts. query reads the whole table, one row by numeric id, or only
 * rows whose `_data96` column is null. insert accepts only the table URI and update only the row
 * URI, while delete always throws. Successful writes notify the contract's content URI, and every
 * query cursor watches that same URI, so open readers are told to refresh.
 */
package com.albetia.route_lib;

import app.route.FirebaseMessagingContract;
import app.route.FirebaseMessagingDatabase;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Objects;

public class FirebaseMessagingContentProvider extends ContentProvider {
	/**
	 * Code 1 is the table, 2 a row by numeric id, and 3 the rows with null `_data96`; any other
	 * URI yields NO_MATCH and reaches the default branches. Because "#" matches only digits,
	 * "query_unread" resolves to code 3, not 2.
	 */
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// if URI ends in "firebasemessaging", the query
		// applies to all messages
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.firebasemessaging", "firebasemessaging", 1);
		
        // If URI ends in firebasemessaging/N, the query
		// applies to the message with _id = N
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.firebasemessaging", "firebasemessaging/#", 2);
		
        // If URI ends in firebasemessaging/query_unread, the query
		// applies to the messages whose _data96 field is null
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.firebasemessaging", "firebasemessaging/query_unread", 3);
	}
	
	/**
	 * Assigned only in onCreate, so it is null until onCreate has returned true.
	 */
	public FirebaseMessagingDatabase database;
	
	@Override
	public final boolean onCreate() {
		final Context context = getContext();
		if (context == null)
			return false;
		// The application context is passed rather than the provider's own context reference.
		database = new FirebaseMessagingDatabase(context.getApplicationContext(), "firebasemessaging.db", null, 1, 0);
		return true;
	}
	
	@Override
	public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		// An absent PARAM_LIMIT gives null, which adds no LIMIT clause; the limit applies to all
		// three query shapes.
		final String limit = uri.getQueryParameter("PARAM_LIMIT");
		Cursor cursor = null;
		final int match = uriMatcher.match(uri);
		
		switch (match) {
			case 1:
				cursor = database.getReadableDatabase().query("firebasemessaging", projection, selection, selectionArgs, null, null, sortOrder, limit);
				break;
				
			case 2:
				try {
					final String where;
					final String[] args;
					// A digits-only segment can still overflow a long, for example twenty nines,
					// and that NumberFormatException becomes an IllegalArgumentException below.
					final long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
					if (TextUtils.isEmpty(selection)) {
						where = "`_id` = ?";
						args = new String[]{Long.toString(id)};
					} else {
						where = "(" + selection + ") AND (`_id` = ?)";
						if ((selectionArgs == null) || (selectionArgs.length == 0))
							args = new String[]{Long.toString(id)};
						else {
							args = new String[selectionArgs.length + 1];
							System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
							args[selectionArgs.length] = Long.toString(id);
						}
					}
					cursor = database.getReadableDatabase().query("firebasemessaging", projection, where, args, null, null, sortOrder, limit);
				} catch (NumberFormatException | NullPointerException nfe) {
					throw new IllegalArgumentException("invalid item: " + uri);
				}
				break;
				
			case 3:
				// IS NULL adds no placeholder, so the caller's selectionArgs pass through
				// unchanged.
				final String where = TextUtils.isEmpty(selection) ? "`_data96` IS NULL" : "(" + selection + ") AND (`_data96` IS NULL)";
				cursor = database.getReadableDatabase().query("firebasemessaging", projection, where, selectionArgs, null, null, sortOrder, limit);
				break;
				
			default:
				throw new IllegalArgumentException("unsupported query for: " + uri);
		}
		
		// The cursor is non-null here because every branch that does not throw assigns it.
		final Context context = getContext();
		if (context != null)
			cursor.setNotificationUri(context.getContentResolver(), FirebaseMessagingContract.CONTENT_URI);
		return cursor;
	}
	
	@Override
	public final Uri insert(final Uri uri, final ContentValues values) {
		final int match = uriMatcher.match(uri);
		switch (match) {
			case 1:
				break;
				
			default:
				throw new IllegalArgumentException("unsupported insert for: " + uri);
		}
		
		// SQLiteDatabase.insert returns -1 on failure; no notification is sent then, yet the
		// returned URI still ends in "/-1".
		final long itemId = database.getWritableDatabase().insert("firebasemessaging", null, values);
		if (itemId != -1L) {
			final Context context = getContext();
			if (context != null)
				context.getContentResolver().notifyChange(FirebaseMessagingContract.CONTENT_URI, null);
		}
		return ContentUris.withAppendedId(uri, itemId);
	}
	
	@Override
	public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		final int match = uriMatcher.match(uri);
		switch (match) {
			case 2:
				break;
				
			default:
				throw new IllegalArgumentException("unsupported update for: " + uri);
		}
		
		final int rows;
		try {
			// Only the id from the path selects the row; the selection and selectionArgs
			// parameters are ignored.
			final long rowid = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
			rows = database.getWritableDatabase().update("firebasemessaging", values, "`_id` = ?", new String[]{Long.toString(rowid)});
		} catch (NumberFormatException | NullPointerException nfe) {
			throw new IllegalArgumentException("invalid item: " + uri);
		}
		if (rows > 0) {
			final Context context = getContext();
			if (context != null)
				context.getContentResolver().notifyChange(FirebaseMessagingContract.CONTENT_URI, null);
		}
		return rows;
	}
	
	@Override
	public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		throw new IllegalArgumentException("unsupported delete for: " + uri);
	}
	
	@Override
	// may be null
	public final String getType(final Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1:
				return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.route_lib.provider.firebasemessaging_firebasemessaging";
				
			case 2:
				return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.route_lib.provider.firebasemessaging_firebasemessaging";
				
			default:
				return null;
		}
	}
}
