// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .scheduling.jobscheduling.WorkScheduler (see TransportContext).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import com.google.android.datatransport.runtime.TransportContext;

public interface WorkScheduler {
    void schedule(TransportContext transportContext, int attemptNumber, boolean force);
}
