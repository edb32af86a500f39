// Stand-in for Play Billing's com.android.billingclient.api.SkuDetailsParams (Google Play's
// billing service can't be reached here): the products and type of the older product query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKU list is required and copied, but the built params keep only the type, while the library
 * keeps both.
 */
public final class SkuDetailsParams {
    final String skuType;

    private SkuDetailsParams(String skuType) {
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String skuType;
        private List<String> skusList;

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            if (skuType == null) {
                throw new IllegalArgumentException("SKU type must be set");
            }
            if (skusList == null) {
                throw new IllegalArgumentException("SKU list must be set");
            }
            return new SkuDetailsParams(skuType);
        }
    }
}
