// Stand-in for Play Billing's com.android.billingclient.api.SkuDetailsResponseListener (Google
// Play's billing service can't be reached here): receives BillingClient.querySkuDetailsAsync's answer.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
