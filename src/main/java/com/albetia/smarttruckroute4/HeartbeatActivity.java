/*
 * Reports the app's state to the calling activity and closes at once without showing anything:
 * three flags for whether the location service is running, whether the map is not ready, and
 * whether navigation is active.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import android.content.Intent;
import android.os.Bundle;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

public class HeartbeatActivity extends BaseActivity {

    @Override
    public final void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Bundle bundle = new Bundle();
        bundle.putBoolean("IsRunning", LocationUpdateService.running);
        // IsInBackground is the inverse of Application.isMapReady().
        bundle.putBoolean("IsInBackground", !Application.isMapReady());
        bundle.putBoolean("IsNavigating", Application.isNavigating());

        setResult( RESULT_OK, new Intent().putExtra( "data", bundle ));
        finish();
    }
}
