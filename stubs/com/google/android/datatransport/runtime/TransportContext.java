// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .TransportContext (its uploads go to Google's servers, which can't be reached here): the
// backend and priority that events are sent under. The app names it only in the transport's own
// code merged into app.storage.CallbackDispatcher (kinds 16-20), which nothing calls.
package com.google.android.datatransport.runtime;

public abstract class TransportContext {
}
