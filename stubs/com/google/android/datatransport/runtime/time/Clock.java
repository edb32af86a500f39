// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .time.Clock (see TransportContext).
package com.google.android.datatransport.runtime.time;

public interface Clock {
    long getTime();
}
