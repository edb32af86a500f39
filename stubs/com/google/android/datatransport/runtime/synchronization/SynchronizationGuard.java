// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .synchronization.SynchronizationGuard (see TransportContext): the event store's lock, taken
// around a critical section.
package com.google.android.datatransport.runtime.synchronization;

public interface SynchronizationGuard {
    interface CriticalSection<T> {
        T execute();
    }
}
