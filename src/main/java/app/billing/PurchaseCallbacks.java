package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/**
 * Answer to BillingManager's purchases query. Mode 2 is the query made with product details
 * support and mode 3 the one made without; both hand the purchases on like a purchase update.
 */
public final class PurchaseCallbacks implements PurchasesResponseListener {
    public final BillingManager manager;
    public final int mode;

    public PurchaseCallbacks(BillingManager manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        manager.onPurchasesUpdated(billingResult, purchases);
    }
}
