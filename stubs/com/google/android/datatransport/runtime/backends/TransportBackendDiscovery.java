// Stand-in for Firebase's event transport library's com.google.android.datatransport.runtime
// .backends.TransportBackendDiscovery (its uploads go to Google's servers, which can't be reached
// here): the service entry whose meta-data would list the backends; it binds to nothing.
package com.google.android.datatransport.runtime.backends;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TransportBackendDiscovery extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
