// Stand-in for Play Billing's com.android.billingclient.api.BillingClientStateListener (Google
// Play's billing service can't be reached here): told when BillingClient.startConnection ends.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
