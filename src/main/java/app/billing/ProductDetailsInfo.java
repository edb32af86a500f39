package app.billing;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product offered by the store, read from its JSON: the SkuDetails JSON on the older path, or
 * the ProductDetails JSON, which is then also kept as productDetails. The title, description and
 * price are the texts shown in the product list.
 */
public final class ProductDetailsInfo {
    public final String originalJson;
    public final ProductDetails productDetails;
    public final String info_title;
    public final String info_description;
    public final String info_price;

    public ProductDetailsInfo(String originalJson, ProductDetails productDetails) throws JSONException {
        this.originalJson = originalJson;
        this.productDetails = productDetails;
        JSONObject json = new JSONObject(originalJson);
        this.info_title = json.optString("title");
        this.info_description = json.optString("description");
        // SkuDetails JSON has the price at the top; ProductDetails JSON has it in the one-time
        // offer, or in the first pricing phase of the first subscription offer.
        String price = json.optString("price");
        JSONObject oneTimeOffer = json.optJSONObject("oneTimePurchaseOfferDetails");
        JSONArray subscriptionOffers = json.optJSONArray("subscriptionOfferDetails");
        if (oneTimeOffer != null) {
            price = oneTimeOffer.optString("formattedPrice");
        } else if (subscriptionOffers != null && subscriptionOffers.length() > 0) {
            JSONArray phases = subscriptionOffers.getJSONObject(0).optJSONArray("pricingPhases");
            if (phases != null && phases.length() > 0) {
                price = phases.getJSONObject(0).optString("formattedPrice");
            }
        }
        this.info_price = price;
    }
}
