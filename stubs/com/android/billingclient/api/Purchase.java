// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public interface PurchaseState { int PURCHASED = 1, PENDING = 2; }
    private final String token; private final List<String> products; private final int state; private final String account;
    /**
     * Built from fields here; Play Billing builds purchases from JSON and a signature.
     */
    public Purchase(String token, List<String> products, int state, String account) { this.token = token; this.products = products; this.state = state; this.account = account; }
    public String getPurchaseToken() { return token; }
    public List<String> getProducts() { return products; }
    public int getPurchaseState() { return state; }
    public AccountIdentifiers getAccountIdentifiers() { return account == null ? null : new AccountIdentifiers(account); }
}
