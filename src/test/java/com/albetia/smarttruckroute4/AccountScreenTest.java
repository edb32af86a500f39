package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.route.RouteManager;

import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The account screen shows what the orders server and billing answer: unpaid, nothing to buy. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

    final Context context = RuntimeEnvironment.getApplication();

    /** Runs the screen's request off the main thread, as the job scheduler does, and delivers its answer. */
    void run(final String action) throws Exception {
        final AccountJobIntentService service = Robolectric.setupService(AccountJobIntentService.class);
        final Intent intent = new Intent(context, AccountJobIntentService.class)
                .setAction(AccountJobIntentService.BROADCAST_ACCOUNT + ".action." + action);
        final FutureTask<Void> job = new FutureTask<>(() -> service.onHandleWork(intent), null);
        new Thread(job).start();
        job.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUnpaidAccountShowsAndNoSubscriptionIsOffered() throws Exception {
        LocalServer.start();
        RouteManager.instance = new RouteManager(context);
        final AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        run("get_account");
        assertEquals("Not subscribed", ((TextView) activity.findViewById(R.id.text_account_plan_status)).getText().toString());

        // Billing has connected: Subscribe is on. The server's products are not in the store.
        final Button subscribe = activity.findViewById(R.id.button_subscribe);
        assertTrue(subscribe.isEnabled());
        subscribe.performClick();
        run("get_product_skus");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.message_no_products_available),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void fuelTaxReportOfASignedOutDriverTakesTheOdometerReading() {
        final RouteDetailsActivity activity = Robolectric.buildActivity(RouteDetailsActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.item_export_list);
        // Signed out: the report asks to sign in first, then for the odometer reading.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog reading = (AlertDialog) ShadowDialog.getLatestDialog();
        // An empty reading is refused and the dialog stays; a reading is taken and closes it.
        reading.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(reading.isShowing());
        ((TextView) reading.findViewById(android.R.id.text1)).setText("123456");
        reading.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(reading.isShowing());
    }
}
