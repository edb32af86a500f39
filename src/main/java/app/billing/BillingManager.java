package app.billing;

import androidx.fragment.app.FragmentActivity;

import calendar.style.CalendarItemStyle;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.common.collect.ImmutableList;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Adapter between the billing client callbacks and a BillingCallback. Responses arriving in
 * onAcknowledgePurchaseResponse and onPurchasesUpdated are forwarded to listener, which starts as
 * defaultListener.
 */
public final class BillingManager implements PurchasesUpdatedListener, PurchasesResponseListener,
        AcknowledgePurchaseResponseListener {
    /**
     * Extracts the raw JSON from ProductDetails toString() text. The greedy group runs to the last
     * "', parsedJson=". For example, ProductDetails{jsonString='{"id":"x"}', parsedJson={...}}
     * gives group 1 = {"id":"x"}.
     */
    public static final Pattern productJsonPattern = Pattern.compile(
            "^.*ProductDetails\\{jsonString='(.+)', parsedJson=.*$", Pattern.CASE_INSENSITIVE);

    public BillingClient billingClient;
    public final CalendarItemStyle defaultListener = new CalendarItemStyle(4);
    public BillingCallback listener = defaultListener;

    /**
     * Throws with code -1 when not connected. Both paths request "inapp" purchases, the app's
     * product type. They differ only in the PurchaseCallbacks mode: 2 with product details
     * support, 3 without.
     */
    public final void queryIfConnected() throws BillingException {
        if (!isConnected()) {
            throw new BillingException("Service is not connected", -1);
        }
        boolean productDetailsSupported = isProductDetailsSupported();
        if (!productDetailsSupported) {
            if (!isConnected()) {
                throw new BillingException("Service is not connected", -1);
            }
            billingClient.queryPurchasesAsync("inapp", new PurchaseCallbacks(this, 3));
            return;
        }
        billingClient.queryPurchasesAsync("inapp", new PurchaseCallbacks(this, 2));
    }

    /**
     * Returns false, without throwing, while billingClient is still null.
     */
    public final boolean isConnected() {
        BillingClient client = billingClient;
        return client != null && client.isReady();
    }

    /**
     * Unlike isConnected, this dereferences billingClient without a null check, so call it only
     * after the client is assigned.
     */
    public final boolean isProductDetailsSupported() {
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        // Returns false only for response code -2. Every other code, errors included, counts as
        // supported.
        return result.getResponseCode() != -2;
    }

    /**
     * Throws code -1 when disconnected, 6 when originalJson cannot be parsed, and the client's own
     * code and message when the launch returns anything but 0.
     */
    public final void launchBillingFlow(FragmentActivity context, ProductDetailsInfo product, String upgradeProductId,
            String obfuscatedAccountId) throws BillingException {
        if (!isConnected()) {
            throw new BillingException("Service is not connected", -1);
        }
        if (!isProductDetailsSupported()) {
            if (!isConnected()) {
                throw new BillingException("Service is not connected", -1);
            }
            try {
                // Fallback path: the request is built from the SkuDetails JSON instead of
                // product.productDetails.
                SkuDetails details = new SkuDetails(product.originalJson);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .setObfuscatedAccountId(upgradeProductId)
                        .setObfuscatedProfileId(obfuscatedAccountId)
                        .build();
                BillingResult responseCode = billingClient.launchBillingFlow(context, flowParams);
                int code = responseCode.getResponseCode();
                if (code != 0) {
                    throw new BillingException(responseCode.getDebugMessage(), code);
                }
                return;
            } catch (JSONException ex) {
                throw new BillingException("Invalid JSON", 6);
            }
        }
        // Product details path: product.productDetails is wrapped into a single-item params list,
        // with an empty offer token.
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product.productDetails)
                .setOfferToken("")
                .build();
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(productDetailsParams);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(upgradeProductId)
                .setObfuscatedProfileId(obfuscatedAccountId)
                .build();
        BillingResult responseCode = billingClient.launchBillingFlow(context, flowParams);
        int code = responseCode.getResponseCode();
        if (code != 0) {
            throw new BillingException(responseCode.getDebugMessage(), code);
        }
    }

    /**
     * Only the response code is forwarded; the message in billingResult is dropped.
     */
    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        listener.onResponseCode(billingResult.getResponseCode());
    }

    /**
     * A null purchase list reaches the listener as null. Otherwise null entries are skipped, so
     * three purchases with one null give a read-only list of two.
     */
    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (purchases == null) {
            listener.onPurchasesLoaded(billingResult.getResponseCode(), null);
        } else {
            ArrayList<PurchaseData> list = new ArrayList<>(purchases.size());
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase != null) {
                    // isProductDetailsSupported runs once per purchase.
                    list.add(new PurchaseData(purchase, isProductDetailsSupported()));
                }
            }
            listener.onPurchasesLoaded(billingResult.getResponseCode(), Collections.unmodifiableList(list));
        }
    }

    /**
     * A purchases query answers like a purchase update.
     */
    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
        onPurchasesUpdated(billingResult, purchases);
    }
}
