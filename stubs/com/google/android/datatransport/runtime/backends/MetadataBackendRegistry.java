// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .backends.MetadataBackendRegistry (its uploads go to Google's servers, which can't be reached
// here): the registry the transport's Dagger provider builds, merged into app.core.MultiTypeHolder,
// which nothing calls; it holds no backend.
package com.google.android.datatransport.runtime.backends;

import android.content.Context;

public class MetadataBackendRegistry {
    public MetadataBackendRegistry(Context applicationContext, CreationContextFactory creationContextFactory) {
    }
}
