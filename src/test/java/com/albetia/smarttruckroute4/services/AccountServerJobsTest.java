/*
 * Drives the account job service directly against the local server and checks the result codes it
 * broadcasts and the account it caches. Before each test the server is started, the device gets a
 * fresh id, a new route manager is installed and the service's local broadcasts start being
 * collected. run() builds an intent with the prefixed action and extras, runs onHandleWork on its
 * own thread, waits for it, and drains the main looper so the broadcast reaches the list. Each
 * result is read from the latest broadcast, so a job that sent none would leave the previous
 * answer to be read.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.chatbot.MapUtils;
import app.route.AccountInfo;
import app.route.RouteManager;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account jobs against the local server: licence and activation refused, registration kept. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerJobsTest {

    /**
     * Common prefix of the service's names: actions are P + ".action." + name and extras are P +
     * "." + key.
     */
    static final String P = "com.albetia.smarttruckroute4.services.broadcast.account_intent_service";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, in the order the broadcasts are delivered.
     */
    List<Intent> broadcasts;
    AccountJobIntentService service;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        // A device of its own for each test, so the server's records of one don't meet another's.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
        RouteManager.instance = new RouteManager(context);
        service = Robolectric.setupService(AccountJobIntentService.class);
        broadcasts = Broadcasts.collect(context, AccountJobIntentService.BROADCAST_ACCOUNT);
    }

    /** Runs the job off the main thread, as the job scheduler does, and delivers its broadcasts. */
    Intent run(final String action, final String... extras) throws Exception {
        final Intent intent = new Intent(context, AccountJobIntentService.class).setAction(P + ".action." + action);
        // Extras come as alternating key and value arguments. For example, "extra_param_phone",
        // "13055550100" becomes the extra P + ".extra_param_phone" with that value; an odd count
        // throws on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(P + "." + extras[i], extras[i + 1]);
        // The void call is wrapped with a null result. get() rethrows anything the job throws
        // inside an ExecutionException, so a failing job fails the test.
        final FutureTask<Void> job = new FutureTask<>(() -> service.onHandleWork(intent), null);
        new Thread(job).start();
        // Waits at most 60 seconds; a hung job ends in TimeoutException instead of blocking the
        // run.
        job.get(60, TimeUnit.SECONDS);
        // Local broadcasts are delivered on the main looper, so the collected list grows only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void licenceAndActivationAreRefusedAndTheAccountStaysUnpaid() throws Exception {
        final Intent licence = run("activate_license", "extra_param_orderid", "GPA.1234", "extra_param_phone", "13055550100");
        // -9 is only the default for a missing extra, so each such assertion also checks that the
        // extra was sent.
        assertEquals(1, licence.getIntExtra(AccountJobIntentService.EXTRA_ACTIVATE_LICENSE_RESULT, -9));
        // The licence answer carries only its own result, not the extras of the restore or
        // registration actions.
        assertFalse(licence.hasExtra(AccountJobIntentService.EXTRA_RESTORE_RESULT));
        assertFalse(licence.hasExtra(AccountJobIntentService.EXTRA_SET_REGISTRATION_RESULT));

        final Intent activate = run("activate_account", "extra_param_email", "driver@example.com", "extra_param_orderid", "GPA.1234");
        assertEquals(1, activate.getIntExtra(AccountJobIntentService.EXTRA_ACTIVATE_RESULT, -9));
        // Nor is there an order to restore.
        assertEquals(-3, run("restore_account", "extra_param_email", "driver@example.com", "extra_param_orderid", "GPA.1234")
                .getIntExtra(AccountJobIntentService.EXTRA_RESTORE_RESULT, -9));

        final Intent account = run("get_account");
        final AccountInfo info = account.getParcelableExtra(AccountJobIntentService.EXTRA_ACCOUNT_RESULT, AccountInfo.class);
        assertEquals(0, info.status);
        // The unpaid account's order id is the empty string, not null.
        assertEquals("", info.orderId);
        // The job also caches the account as JSON in the app preferences. The empty default makes
        // the JSONObject constructor throw, so a missing cache fails the test.
        final JSONObject cached = new JSONObject(MapUtils.getPreferences(context).getString("PREFS_CACHED_ACCOUNT", ""));
        assertEquals(0, cached.getInt("status"));
    }

    @Test
    public void aRegisteredPhoneEndsTheRegistrationPromptAndARestoreByItFindsNoPaidAccount() throws Exception {
        Intent required = run("get_is_registration_required");
        // Before any phone is registered, both registration-required results read 401.
        assertEquals(401, required.getIntExtra(AccountJobIntentService.EXTRA_IS_REGISTRATION_REQUIRED_RESULT, -9));
        assertEquals(401, required.getIntExtra(AccountJobIntentService.EXTRA_IS_REGISTRATION_REQUIRED_IFTA_RESULT, -9));

        assertTrue(run("set_registration_status", "extra_param_registration", "+1 305 555 0100")
                .getBooleanExtra(AccountJobIntentService.EXTRA_SET_REGISTRATION_RESULT, false));

        // After the phone is stored, the main result turns to 0; the second result is not checked
        // again.
        required = run("get_is_registration_required");
        assertEquals(0, required.getIntExtra(AccountJobIntentService.EXTRA_IS_REGISTRATION_REQUIRED_RESULT, -9));

        // A restore by phone finds no paid account to move here.
        assertEquals(-3, run("restore_account", "extra_param_phone", "13055550100")
                .getIntExtra(AccountJobIntentService.EXTRA_RESTORE_RESULT, -9));
    }
}
