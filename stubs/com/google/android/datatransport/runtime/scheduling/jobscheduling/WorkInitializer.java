// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .scheduling.jobscheduling.WorkInitializer (see TransportContext): schedules uploads for the
// stored events at start.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

public class WorkInitializer {
    public EventStore store;
    public WorkScheduler scheduler;
}
