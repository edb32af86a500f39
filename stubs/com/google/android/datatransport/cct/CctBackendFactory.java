// Stand-in for Firebase's event transport library's com.google.android.datatransport.cct
// .CctBackendFactory (its uploads go to Google's servers, which can't be reached here). The app
// only names it in the transport's own backend lookup, merged into app.core.DataCallbacks, which
// nothing calls; it makes no backend.
package com.google.android.datatransport.cct;

public class CctBackendFactory {
    public CctBackendFactory() {
    }
}
