// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .scheduling.persistence.EventStoreConfig (see TransportContext).
package com.google.android.datatransport.runtime.scheduling.persistence;

public abstract class EventStoreConfig {
    public abstract long getEventCleanUpAge();
}
