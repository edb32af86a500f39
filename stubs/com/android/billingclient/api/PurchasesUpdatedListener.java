// Stand-in for Play Billing's com.android.billingclient.api.PurchasesUpdatedListener (Google
// Play's billing service can't be reached here): told the outcome of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
