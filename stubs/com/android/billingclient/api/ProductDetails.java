// Stand-in for Play Billing's com.android.billingclient.api.ProductDetails (Google Play's billing
// service can't be reached here): a product read from its JSON ("productId", "type"). The
// stand-in BillingClient offers no products, so none is made outside this package.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final String jsonString;
    private final JSONObject parsedJson;

    ProductDetails(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.parsedJson = new JSONObject(jsonString);
    }

    public String getProductType() {
        return parsedJson.optString("type");
    }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + jsonString + "', parsedJson=" + parsedJson + "}";
    }
}
