/*
 * Turns a billing client product answer into an unmodifiable list of ProductDetailsInfo and passes
 * it to manager.listener.onProductsLoaded. Each response ends in exactly one onProductsLoaded
 * call, whether it carries a list or an exception. Both methods return early on a nonzero response
 * code, then parse each entry's JSON. A JSONException from any entry drops every entry parsed so
 * far and sends the code-6 error instead.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;

/**
 * Answer to a product query, handed to the manager's listener as ProductDetailsInfo entries. Kind
 * 0 answers queryProductDetailsAsync and kind 1 querySkuDetailsAsync. A failed query reaches the
 * listener as a null list with a BillingException of the client's code (6 for unreadable JSON).
 */
public final class QueryResultListener implements ProductDetailsResponseListener, SkuDetailsResponseListener {
    public final BillingManager manager;
    public final int kind;

    public QueryResultListener(BillingManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        int code = billingResult.getResponseCode();
        // 0 is the only success code. Any other code becomes the exception, with the client's
        // debug message as its text.
        if (code != 0) {
            manager.listener.onProductsLoaded(null, new BillingException(billingResult.getDebugMessage(), code));
            return;
        }
        // The capacity counts every returned product, but entries whose text fails the pattern are
        // skipped, so the list can end up shorter.
        ArrayList<ProductDetailsInfo> list = new ArrayList<>(productDetailsList.size());
        try {
            for (ProductDetails details : productDetailsList) {
                // ProductDetails gives its JSON only in its toString text.
                Matcher matcher = BillingManager.productJsonPattern.matcher(details.toString());
                // A product whose toString text does not match is dropped silently. No error is
                // reported for it.
                if (matcher.matches()) {
                    list.add(new ProductDetailsInfo(matcher.group(1), details));
                }
            }
        } catch (JSONException ex) {
            manager.listener.onProductsLoaded(null, new BillingException("Invalid JSON", 6));
            return;
        }
        // Wrapped as unmodifiable so the listener cannot change the list it was given.
        manager.listener.onProductsLoaded(Collections.unmodifiableList(list), null);
    }

    @Override
    public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int code = billingResult.getResponseCode();
        if (code != 0) {
            manager.listener.onProductsLoaded(null, new BillingException(billingResult.getDebugMessage(), code));
            return;
        }
        // A successful answer with a null list reaches the listener with both the list and the
        // exception null. A failure differs because it carries an exception.
        if (skuDetailsList == null) {
            manager.listener.onProductsLoaded(null, null);
            return;
        }
        ArrayList<ProductDetailsInfo> list = new ArrayList<>(skuDetailsList.size());
        try {
            for (SkuDetails details : skuDetailsList) {
                // Passing null productDetails marks each entry as one read from SkuDetails JSON.
                list.add(new ProductDetailsInfo(details.getOriginalJson(), null));
            }
        } catch (JSONException ex) {
            manager.listener.onProductsLoaded(null, new BillingException("Invalid JSON", 6));
            return;
        }
        manager.listener.onProductsLoaded(Collections.unmodifiableList(list), null);
    }
}
