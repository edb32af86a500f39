/*
 * Checks the odometer's trip statistics and the registration prompt on its report screen. A shadow
 * of the job scheduler records the intent of each enqueued work item in a static list. The tests
 * then pick out the intents whose action ends with a given name and run them through the matching
 * service by hand. The first test feeds two simulated locations to the location service, runs the
 * queued trip-stat inserts and compares the summed distance with Location.distanceBetween. The
 * second walks the sync dialogs, types a phone number and runs the queued registration against the
 * local server.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.settings.SettingsPrefs;

import com.albetia.smarttruckroute4.OdometerReportActivity;
import com.albetia.smarttruckroute4.R;

import com.albetia.smarttruckroute4.Fixes;
import com.albetia.smarttruckroute4.MainScreenAnswersTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

/** The odometer counts a drive's distance in the state it is driven in, from the location fixes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OdometerTest.KeptWork.class)
public class OdometerTest {

    /** The host's job scheduler, keeping the work the app enqueues so that the test can run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeptWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it outlives a single test and keeps every item until some test clears it. The
         * loops below therefore run each matching item in the list.
         */
        public static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is kept first, then the work is handed on, so the base shadow still
            // records it as usual.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    @Test
    public void twoFixesInKentuckyAddTheDistanceBetweenThemToKentucky() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUpdateService locations = Robolectric.setupService(LocationUpdateService.class);
        // as the main screen asks when it binds the service
        locations.setUpdateParameters(0L, 0L, 0f);
        shadowOf(Looper.getMainLooper()).idle();
        long start = System.currentTimeMillis();
        // Two locations 0.01 degree of latitude apart (38.04, then 38.05 at -84.50) with
        // timestamps 60 seconds apart. The minute of idle after each lets timed main-thread work
        // run before the next.
        for (int i = 0; i < 2; i++) {
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(Fixes.driving(38.04 + i * 0.01, -84.50, start + i * 60_000L));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }

        // Collected only now, because the totals are broadcast when the insert work runs below.
        List<Intent> totals = Broadcasts.collect(app, "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service");
        TripStatsJobIntentService trips = Robolectric.setupService(TripStatsJobIntentService.class);
        for (Intent intent : KeptWork.work) {
            // Only the trip-stat inserts run; any other queued work is left alone.
            if (intent.getAction().endsWith(".action.insert_tripstat")) trips.onHandleWork(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The latest broadcast holds the running totals for the state the locations lie in.
        Intent kentucky = totals.get(totals.size() - 1);
        String p = "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.extra_result_";
        assertEquals("KY", kentucky.getStringExtra(p + "region"));
        float[] metres = new float[1];
        // The expected value is the distance between the two locations, about 1.1 km (0.01 degree
        // of latitude). The assertion allows 1 metre either way.
        Location.distanceBetween(38.04, -84.50, 38.05, -84.50, metres);
        assertEquals(metres[0], kentucky.getDoubleExtra(p + "dist_sum", 0), 1.0);
    }

    @Test
    public void aPhoneNumberTypedInTheTripStatsSyncDialogRegistersTheDevice() throws Exception {
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        OdometerReportActivity screen = Robolectric.setupActivity(OdometerReportActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The sync icon opens a first dialog; its positive button leads to the phone-number input
        // read next.
        screen.findViewById(R.id.export_sync_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(android.R.id.text1)).setText("5135551234");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The registration the dialog queued, run as the job scheduler runs it.
        AccountJobIntentService accounts = Robolectric.setupService(AccountJobIntentService.class);
        // Only the registration work is run. Its toast and the stored registered flag are checked
        // after the main looper is idled.
        for (Intent intent : KeptWork.work) {
            if (intent.getAction().endsWith(".action.set_registration_status")) {
                MainScreenAnswersTest.run(() -> accounts.onHandleWork(intent));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Registration complete.", ShadowToast.getTextOfLatestToast());
        // getUserRegistered returns an Integer, so the expected value is boxed for
        // assertEquals(Object, Object).
        assertEquals(Integer.valueOf(1), SettingsPrefs.getUserRegistered(app));
    }
}
