// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .backends.CreationContextFactory (see MetadataBackendRegistry): what the registry would hand
// each backend at creation.
package com.google.android.datatransport.runtime.backends;

public class CreationContextFactory {
}
