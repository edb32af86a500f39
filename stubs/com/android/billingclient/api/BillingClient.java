// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (Google Play's billing
// service can't be reached here). It connects, but answers unpaid: the store offers no products,
// holds no purchases and no purchase flow can be launched (BILLING_UNAVAILABLE). Answers go to
// the listeners on the main looper; the app has no way to become paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Readiness is set at once here: startConnection marks the client connected before posting its OK
 * answer, so isReady is already true when the listener runs, and onBillingServiceDisconnected is
 * never called. The library binds to the Play Store service asynchronously and reports a lost
 * connection through that callback.
 */
public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";

        private FeatureType() {
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int connectionState = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, while the library uses it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        if (connectionState == CLOSED) {
            handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client was already closed and can't be reused.")));
            return;
        }
        connectionState = CONNECTED;
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return connectionState == CONNECTED;
    }

    public void endConnection() {
        connectionState = CLOSED;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return disconnected();
        }
        // Only the product-details feature is reported as supported, and every other feature gets
        // FEATURE_NOT_SUPPORTED here, while the library asks the Play Store.
        return FeatureType.PRODUCT_DETAILS.equals(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature " + feature + " is not supported here.");
    }

    /** No purchase can be made here: BILLING_UNAVAILABLE once connected. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "Google Play billing can't be reached here.");
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        BillingResult result;
        List<Purchase> purchases = new ArrayList<>();
        if (!isReady()) {
            result = disconnected();
        } else if (TextUtils.isEmpty(productType)) {
            result = result(BillingResponseCode.DEVELOPER_ERROR, "Please provide a valid product type.");
        } else {
            result = result(BillingResponseCode.OK, "");
        }
        handler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    /** The store offers no products: an empty list once connected. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult result = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        handler.post(() -> listener.onProductDetailsResponse(result, new ArrayList<>()));
    }

    /** The store offers no products: an empty list once connected, null on failure. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result;
        List<SkuDetails> skuDetails = null;
        if (!isReady()) {
            result = disconnected();
        } else if (TextUtils.isEmpty(params.skuType)) {
            result = result(BillingResponseCode.DEVELOPER_ERROR, "Please fix the input params. SKU type can't be empty.");
        } else {
            result = result(BillingResponseCode.OK, "");
            skuDetails = new ArrayList<>();
        }
        List<SkuDetails> answer = skuDetails;
        handler.post(() -> listener.onSkuDetailsResponse(result, answer));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result;
        if (!isReady()) {
            result = disconnected();
        } else if (TextUtils.isEmpty(params.purchaseToken)) {
            result = result(BillingResponseCode.DEVELOPER_ERROR, "Please provide a valid purchase token.");
        } else {
            result = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.");
        }
        BillingResult answer = result;
        handler.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, while in the library this turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
