/*
 * Registers a LocalBroadcastManager receiver for the given actions and returns the live list it
 * appends each matching intent to. The receiver stays registered, so the list keeps growing while
 * the context lives; callers read its last entry after idling the main looper.
 */
package com.albetia.smarttruckroute4.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** The services' local broadcasts of the given actions, collected as the app's screens receive them. */
public final class Broadcasts {

    public static List<Intent> collect(final Context context, final String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list is returned empty and is filled only as broadcasts are delivered later.
        return received;
    }
}
