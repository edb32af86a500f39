// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .scheduling.jobscheduling.Uploader (see TransportContext).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;

public class Uploader {
    public ClientHealthMetricsStore clientHealthMetricsStore;
}
