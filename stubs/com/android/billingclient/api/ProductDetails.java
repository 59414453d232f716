// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.*;
import org.json.*;

/** Read as {productId, offers: [{basePlanId, offerId (absent: the base plan), offerToken, phases: [P1W, P1Y]}]}. */
public class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();
    public ProductDetails(JSONObject json) throws JSONException {
        // A product without offers fails to parse here, while Play Billing gives one-time products
        // null offer details.
        productId = json.getString("productId"); JSONArray list = json.getJSONArray("offers");
        for (int i = 0; i < list.length(); i++) offers.add(new SubscriptionOfferDetails(list.getJSONObject(i)));
    }
    public String getProductId() { return productId; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    /** Also its own list of pricing phases. */
    public static class SubscriptionOfferDetails {
        private final JSONObject json; private final List<PricingPhase> phases = new ArrayList<>();
        SubscriptionOfferDetails(JSONObject json) throws JSONException {
            this.json = json; JSONArray list = json.getJSONArray("phases");
            for (int i = 0; i < list.length(); i++) phases.add(new PricingPhase(list.getString(i)));
        }
        public String getBasePlanId() { return json.optString("basePlanId"); }
        public String getOfferId() { return json.optString("offerId", null); }
        public String getOfferToken() { return json.optString("offerToken"); }
        /**
         * Returns the offer itself, unlike Play Billing's separate PricingPhases object.
         */
        public SubscriptionOfferDetails getPricingPhases() { return this; }
        public List<PricingPhase> getPricingPhaseList() { return phases; }
    }

    public static class PricingPhase {
        private final String period; PricingPhase(String period) { this.period = period; }
        public String getBillingPeriod() { return period; }
    }
}
