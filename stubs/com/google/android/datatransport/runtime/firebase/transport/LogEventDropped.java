// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .firebase.transport.LogEventDropped (see TransportContext): why events were dropped.
package com.google.android.datatransport.runtime.firebase.transport;

public final class LogEventDropped {
    public enum Reason {
        MESSAGE_TOO_OLD
    }
}
