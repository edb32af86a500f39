// Stand-in for Play Billing's com.android.billingclient.api.SkuDetails (Google Play's billing
// service can't be reached here): a product of the older query, read from its JSON (which must
// name a "productId"). The stand-in BillingClient offers no products.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        if (new JSONObject(jsonSkuDetails).optString("productId").isEmpty()) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

}
