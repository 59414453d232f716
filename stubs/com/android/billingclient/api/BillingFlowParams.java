// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    public List<ProductDetailsParams> items;
    public String obfuscatedAccountId;
    /**
     * Returns the params object itself as builder, unlike Play Billing, whose newBuilder gives a
     * separate Builder.
     */
    public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }
    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> list) { items = list; return this; }
    public BillingFlowParams setObfuscatedAccountId(String id) { obfuscatedAccountId = id; return this; }
    public BillingFlowParams build() { return this; }

    public static class ProductDetailsParams {
        public ProductDetails details; public String offerToken;
        public static ProductDetailsParams newBuilder() { return new ProductDetailsParams(); }
        public ProductDetailsParams setProductDetails(ProductDetails d) { details = d; return this; }
        public ProductDetailsParams setOfferToken(String token) { offerToken = token; return this; }
        public ProductDetailsParams build() { return this; }
    }
}
