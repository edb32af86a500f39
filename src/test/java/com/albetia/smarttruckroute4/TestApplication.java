package com.albetia.smarttruckroute4;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import androidx.startup.InitializationProvider;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The application Robolectric builds in the tests (it takes "Test" + the manifest's application
 * class, in its package). On a phone androidx.startup's provider, which the manifest declares with
 * the WorkManager and process lifecycle initializers, has run when the app starts; Robolectric
 * installs no provider, so this runs it before each test, as the host's part.
 */
public class TestApplication extends Application implements TestLifecycleApplication {

    @Override
    public void beforeTest(final Method method) {
        try {
            new InitializationProvider().attachInfo(this, getPackageManager().getProviderInfo(new ComponentName(this, InitializationProvider.class), 0));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void prepareTest(final Object test) {
    }

    @Override
    public void afterTest(final Method method) {
    }
}
