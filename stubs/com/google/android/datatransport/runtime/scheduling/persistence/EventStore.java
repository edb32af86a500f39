// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .scheduling.persistence.EventStore (see TransportContext).
package com.google.android.datatransport.runtime.scheduling.persistence;

import com.google.android.datatransport.runtime.TransportContext;

public interface EventStore {
    Iterable<TransportContext> loadActiveContexts();
}
