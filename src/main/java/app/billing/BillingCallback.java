package app.billing;

import java.util.List;

/**
 * Receives what BillingManager learns from the billing client. Callbacks may come on any thread.
 */
public interface BillingCallback {

    /**
     * A product query's answer: the products, or null with the exception when the query failed.
     */
    void onProductsLoaded(List productDetails, BillingException exception);

    void onConnected();

    /**
     * The billing client's response code with the purchases, or null when it gave none.
     */
    void onPurchasesLoaded(int responseCode, List<PurchaseData> purchases);

    void onError(BillingException exception);

    /**
     * The response code of an acknowledge request.
     */
    void onResponseCode(int code);

    void onDisconnected();

    /**
     * The response code of a consume request, with its purchase token.
     */
    void onFeatureResult(int result, String token);
}
