// Stand-in for Google Play Billing.
package com.android.billingclient.api;

public class AccountIdentifiers {
    private final String account;
    AccountIdentifiers(String account) { this.account = account; }
    public String getObfuscatedAccountId() { return account; }
}
