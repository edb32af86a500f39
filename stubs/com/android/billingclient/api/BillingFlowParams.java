// Stand-in for Play Billing's com.android.billingclient.api.BillingFlowParams (Google Play's
// billing service can't be reached here): what a purchase flow is asked to buy, and for whom.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;
        private List<ProductDetailsParams> productDetailsParamsList;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        /**
         * This stub drops the account id, and the profile id below, unlike Play Billing, which
         * keeps them in the params and later returns them in the purchase's AccountIdentifiers.
         */
        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            return this;
        }

        public BillingFlowParams build() {
            boolean hasProducts = productDetailsParamsList != null && !productDetailsParamsList.isEmpty();
            if (skuDetails == null && !hasProducts) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            if (skuDetails != null && hasProducts) {
                throw new IllegalArgumentException("Set SkuDetails or ProductDetailsParams, not both.");
            }
            // In this stub the params hold none of the products or ids set on the builder, unlike
            // Play Billing's.
            return new BillingFlowParams();
        }
    }

    public static final class ProductDetailsParams {
        private ProductDetailsParams() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                if (productDetails == null) {
                    throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                }
                if ("subs".equals(productDetails.getProductType()) && offerToken == null) {
                    throw new NullPointerException("offerToken is required for constructing ProductDetailsParams for subscriptions.");
                }
                return new ProductDetailsParams();
            }
        }
    }
}
