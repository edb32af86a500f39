/*
 * Runs the messaging-token job of the service against the local server and checks which token the
 * app keeps in its preferences. run() sends one action with one prefixed extra, runs onHandleWork
 * on its own thread and waits up to 60 seconds. No broadcasts are collected, as the stored token
 * is the only outcome checked.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import app.chatbot.MapUtils;
import app.route.RouteManager;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The messaging token is registered with the server, and kept by the app once acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseServerJobsTest {

    static final String P = "com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service";

    final Context context = RuntimeEnvironment.getApplication();
    FirebaseJobIntentService service;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        RouteManager.instance = new RouteManager(context);
        service = Robolectric.setupService(FirebaseJobIntentService.class);
    }

    void run(final String action, final String extra, final String value) throws Exception {
        // For example, "SAVE_TOKEN_TO_SERVER" and "param_token" give the action P +
        // ".action.SAVE_TOKEN_TO_SERVER" and the extra P + ".extra.param_token".
        final Intent intent = new Intent(context, FirebaseJobIntentService.class).setAction(P + ".action." + action).putExtra(P + ".extra." + extra, value);
        final FutureTask<Void> job = new FutureTask<>(() -> service.onHandleWork(intent), null);
        new Thread(job).start();
        // get() rethrows anything the job throws, so a failing job fails the test; a hung one
        // times out.
        job.get(60, TimeUnit.SECONDS);
    }

    @Test
    public void anAcknowledgedRegistrationKeepsTheToken() throws Exception {
        // No token: the server refuses it, and the app keeps none.
        run("SAVE_TOKEN_TO_SERVER", "param_token", "");
        assertNull(MapUtils.getPreferences(context).getString("FIREBASE_INSTANCE_ID_TOKEN", null));

        // Runs after the empty token, so the stored value shows this acknowledged token and that
        // nothing was kept before.
        run("SAVE_TOKEN_TO_SERVER", "param_token", "token-42");
        assertEquals("token-42", MapUtils.getPreferences(context).getString("FIREBASE_INSTANCE_ID_TOKEN", null));
    }
}
