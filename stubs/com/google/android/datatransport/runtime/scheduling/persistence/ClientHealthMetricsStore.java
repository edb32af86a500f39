// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .scheduling.persistence.ClientHealthMetricsStore (see TransportContext).
package com.google.android.datatransport.runtime.scheduling.persistence;

public interface ClientHealthMetricsStore {
}
