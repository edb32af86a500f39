package app.billing;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.types.SkuTypeResolver;

import calendar.style.CalendarItemStyle;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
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
        AcknowledgePurchaseResponseListener, BillingClientStateListener {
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
     * Throws with code -1 when not connected. Both paths request "subs" when
     * SkuTypeResolver.resolve(1) returns 1 and "inapp" otherwise. They differ only in the
     * PurchaseCallbacks mode: 2 with product details support, 3 without.
     */
    public final void queryIfConnected() throws BillingException {
        if (!isConnected()) {
            throw new BillingException("Service is not connected", -1);
        }
        boolean productDetailsSupported = isProductDetailsSupported();
        String subs = "subs";
        if (!productDetailsSupported) {
            if (!isConnected()) {
                throw new BillingException("Service is not connected", -1);
            }
            billingClient.queryPurchasesAsync(SkuTypeResolver.resolve(1) != 1 ? "inapp" : subs, new PurchaseCallbacks(this, 3));
            return;
        }
        billingClient.queryPurchasesAsync(SkuTypeResolver.resolve(1) != 1 ? "inapp" : subs, new PurchaseCallbacks(this, 2));
    }

    /**
     * Builds the billing client and connects it. Its answers go to listener until the screen ends
     * the connection (AccountFragment.onDestroy puts defaultListener back).
     */
    public final void startConnection(Context context, BillingCallback listener) {
        this.listener = listener;
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    /**
     * A finished setup reaches the listener as onDisconnected, which the account screen takes as
     * the end of the wait for billing ("When not yet connected, onDisconnected enables the button
     * later"): Subscribe turns on and the purchases are queried. A failed setup is an error.
     */
    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            listener.onDisconnected();
        } else {
            listener.onError(new BillingException(billingResult.getDebugMessage(), billingResult.getResponseCode()));
        }
    }

    /**
     * A lost connection reaches the listener as onConnected, which turns Subscribe off.
     */
    @Override
    public final void onBillingServiceDisconnected() {
        listener.onConnected();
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
