/*
 * Forwards its launch to MainActivity and closes itself. The launching intent's action and data
 * are copied, and NEW_TASK with CLEAR_TOP clears any activities above an existing MainActivity.
 * The crash flag is copied only when that extra was present, and finish keeps this screen off the
 * back stack.
 */
package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;

import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends BaseActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final Intent startIntent = (new Intent(this, MainActivity.class)).setAction(intent.getAction()).setData(intent.getData()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (intent.hasExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.crash")) {
            startIntent.putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.crash", getIntent().getBooleanExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.crash", false));
        }
        startActivity(startIntent);
        finish();
    }
}
