// Stand-in for Play Billing's com.android.billingclient.api.PurchasesResponseListener (Google
// Play's billing service can't be reached here): receives BillingClient.queryPurchasesAsync's answer.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
