package app.billing;

import androidx.fragment.app.FragmentActivity;

import app.core.DefaultBillingCallback;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zzaa;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzgg;
import com.google.android.gms.internal.play_billing.zzgh;
import com.google.android.gms.internal.play_billing.zzgk;
import com.google.android.gms.internal.play_billing.zzgl;
import com.google.android.gms.internal.play_billing.zzgn;
import com.google.android.gms.internal.play_billing.zzgr;
import com.google.android.gms.internal.play_billing.zzhg;
import com.google.android.gms.internal.play_billing.zzhi;
import com.google.common.collect.ImmutableList;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Adapter between the billing client callbacks and a BillingCallback. Responses arriving in e and
 * f are forwarded to listener, which starts as defaultListener.
 */
public final class BillingManager implements X0.k_2, X0.g_2, X0.a_2 {
    /**
     * Extracts the raw JSON from ProductDetails toString() text. The greedy group runs to the last
     * "', parsedJson=". For example, ProductDetails{jsonString='{"id":"x"}', parsedJson={...}}
     * gives group 1 = {"id":"x"}.
     */
    public static final Pattern productJsonPattern = Pattern.compile(
            "^.*ProductDetails\\{jsonString='(.+)', parsedJson=.*$", Pattern.CASE_INSENSITIVE);

    public X0.b billingClient;
    public final DefaultBillingCallback defaultListener = new DefaultBillingCallback(4);
    public BillingCallback listener = defaultListener;

    /**
     * Throws with code -1 when not connected. Both paths request "subs" when w.h_2.d(1) returns 1
     * and "inapp" otherwise. They differ only in the PurchaseCallbacks mode: 2 with product
     * details support, 3 without.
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
            billingClient.g(w.h_2.d(1) != 1 ? "inapp" : subs, new PurchaseCallbacks(this, 3));
            return;
        }
        billingClient.g(w.h_2.d(1) != 1 ? "inapp" : subs, new PurchaseCallbacks(this, 2));
    }

    /**
     * Returns false, without throwing, while billingClient is still null.
     */
    public final boolean isConnected() {
        X0.b client = billingClient;
        return client != null && client.a();
    }

    /**
     * Unlike isConnected, this dereferences billingClient without a null check, so call it only
     * after the client is assigned. Every call also sends one log event.
     */
    public final boolean isProductDetailsSupported() {
        X0.b client = billingClient;
        X0.f_2 result;
        if (!client.a()) {
            result = X0.v_2.k;
            if (result.a != 0) {
                ((S0.m_2) client.f).I(X0.t_2.a(2, 5, result));
            } else {
                ((S0.m_2) client.f).J(X0.t_2.b(5));
            }
        } else {
            if (client.q) {
                result = X0.v_2.j;
            } else {
                result = X0.v_2.p;
            }
            // Log the outcome of the feature check
            if (result.a != 0) {
                zzgh event = null;
                // A failure while building the payload is only logged, and the null event is still
                // passed on.
                try {
                    zzgg eventBuilder = zzgh.zzz();
                    zzgn resultBuilder = zzgr.zzz();
                    resultBuilder.zzk(result.a);
                    resultBuilder.zzj(result.b_2);
                    resultBuilder.zzl(20);
                    eventBuilder.zzi(resultBuilder);
                    eventBuilder.zzk(5);
                    zzhg detailsBuilder = zzhi.zzz();
                    detailsBuilder.zzi(10);
                    eventBuilder.zzj((zzhi) detailsBuilder.zzc());
                    event = (zzgh) eventBuilder.zzc();
                } catch (Exception e) {
                    zzb.zzl("BillingLogger", "Unable to create logging payload", e);
                }
                ((S0.m_2) client.f).I(event);
            } else {
                zzgl event = null;
                try {
                    zzgk eventBuilder = zzgl.zzz();
                    eventBuilder.zzj(5);
                    zzhg detailsBuilder = zzhi.zzz();
                    detailsBuilder.zzi(10);
                    eventBuilder.zzi((zzhi) detailsBuilder.zzc());
                    event = (zzgl) eventBuilder.zzc();
                } catch (Exception e) {
                    zzb.zzl("BillingLogger", "Unable to create logging payload", e);
                }
                ((S0.m_2) client.f).J(event);
            }
        }
        // Returns false only for response code -2. Every other code, errors included, counts as
        // supported.
        return result.a != -2;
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
                M.d_2 flowBuilder = new M.d_2(2);
                X0.d_2 updateParams = new X0.d_2();
                updateParams.a = true;
                flowBuilder.f = updateParams;
                // Fallback path: the request is built from the SkuDetails JSON instead of
                // product.productDetails.
                SkuDetails details = new SkuDetails(product.originalJson);
                ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
                skuDetailsList.add(details);
                flowBuilder.e = skuDetailsList;
                flowBuilder.b = upgradeProductId;
                flowBuilder.c = obfuscatedAccountId;
                X0.e_2 flowParams = flowBuilder.c();
                X0.f_2 responseCode = billingClient.b(context, flowParams);
                int code = responseCode.a;
                if (code != 0) {
                    throw new BillingException(responseCode.b_2, code);
                }
                return;
            } catch (JSONException ex) {
                throw new BillingException("Invalid JSON", 6);
            }
        }
        // Product details path: product.productDetails is wrapped into a single-item params list.
        S0.e_2 productDetailsParamsBuilder = new S0.e_2(8);
        X0.j_2 data = product.productDetails;
        productDetailsParamsBuilder.g = data;
        if (data.a() != null) {
            String offerToken = data.a().d;
            if (offerToken != null) {
                productDetailsParamsBuilder.h = offerToken;
            }
        }
        productDetailsParamsBuilder.h = "";
        zzaa.zzc((X0.j_2) productDetailsParamsBuilder.g,
                "ProductDetails is required for constructing ProductDetailsParams.");
        if (((X0.j_2) productDetailsParamsBuilder.g).i != null) {
            zzaa.zzc((String) productDetailsParamsBuilder.h,
                    "offerToken is required for constructing ProductDetailsParams for subscriptions.");
        }
        com.google.common.collect.b productDetailsParamsList =
                ImmutableList.m(new X0.c_2(productDetailsParamsBuilder));
        M.d_2 flowBuilder = new M.d_2(2);
        X0.d_2 updateParams = new X0.d_2();
        updateParams.a = true;
        flowBuilder.f = updateParams;
        flowBuilder.d = new ArrayList<>(productDetailsParamsList);
        flowBuilder.b = upgradeProductId;
        flowBuilder.c = obfuscatedAccountId;
        X0.e_2 flowParams = flowBuilder.c();
        X0.f_2 responseCode = billingClient.b(context, flowParams);
        int code = responseCode.a;
        if (code != 0) {
            throw new BillingException(responseCode.b_2, code);
        }
    }

    /**
     * Only the response code is forwarded; the message in billingResult is dropped.
     */
    @Override
    public final void e(X0.f_2 billingResult) {
        listener.onResponseCode(billingResult.a);
    }

    /**
     * A null purchase list reaches the listener as null. Otherwise null entries are skipped, so
     * three purchases with one null give a read-only list of two.
     */
    @Override
    public final void f(X0.f_2 billingResult, List purchases) {
        if (purchases == null) {
            listener.onPurchasesLoaded(billingResult.a, null);
        } else {
            ArrayList<PurchaseData> list = new ArrayList<>(purchases.size());
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase != null) {
                    // isProductDetailsSupported runs once per purchase, so each purchase adds a
                    // log event.
                    list.add(new PurchaseData(purchase, isProductDetailsSupported()));
                }
            }
            listener.onPurchasesLoaded(billingResult.a, Collections.unmodifiableList(list));
        }
    }
}
