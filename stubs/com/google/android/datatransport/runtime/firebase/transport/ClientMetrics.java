// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .firebase.transport.ClientMetrics (see TransportContext): the dropped-event summary.
package com.google.android.datatransport.runtime.firebase.transport;

public final class ClientMetrics {
}
