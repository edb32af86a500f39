// Stand-in for Play Billing's com.android.billingclient.api.ProductDetailsResponseListener (Google
// Play's billing service can't be reached here): receives BillingClient.queryProductDetailsAsync's answer.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
