// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .scheduling.persistence.SQLiteEventStore (see TransportContext): no event database is kept
// here, so asking for it throws.
package com.google.android.datatransport.runtime.scheduling.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Each database method here throws UnsupportedOperationException, while the library's store reads
 * and writes its SQLite event database.
 */
public class SQLiteEventStore implements EventStore, ClientHealthMetricsStore {
    public interface Function<T, U> {
        U apply(T input);
    }

    public Clock wallClock;
    public EventStoreConfig config;

    public SQLiteDatabase getDb() {
        throw new UnsupportedOperationException("no event store here");
    }

    public static <T> T tryWithCursor(Cursor cursor, Function<? super Cursor, T> function) {
        try {
            return function.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    public void recordLogEventDropped(long eventsDroppedCount, LogEventDropped.Reason reason, String logSource) {
        throw new UnsupportedOperationException("no event store here");
    }

    public ClientMetrics loadClientMetrics() {
        throw new UnsupportedOperationException("no event store here");
    }

    @Override
    public Iterable<TransportContext> loadActiveContexts() {
        throw new UnsupportedOperationException("no event store here");
    }
}
