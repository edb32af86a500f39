// Stand-in for Play Billing's com.android.billingclient.api.AcknowledgePurchaseResponseListener
// (Google Play's billing service can't be reached here): receives BillingClient.acknowledgePurchase's answer.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
