// Stand-in for Google Play Billing, whose client needs the Play Store app. It holds the store, answers later on
// the main thread as Play does, and never sells: only tests add owned purchases or pay a flow.
package com.android.billingclient.api;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode { int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7; }
    public interface ProductType { String SUBS = "subs"; }
    /** Hears purchases updated, purchases queried or product details queried. */
    public interface Listener<T> { void answer(BillingResult result, T value); }
    public static class QueryProductDetailsResult {
        private final List<ProductDetails> list; QueryProductDetailsResult(List<ProductDetails> list) { this.list = list; }
        public List<ProductDetails> getProductDetailsList() { return list; }
    }

    /** The store: its subscription products and the purchases owned, both empty at first; and the app's client. */
    public static final List<ProductDetails> catalog = new ArrayList<>();
    public static final List<Purchase> owned = new ArrayList<>();
    public static BillingClient client;
    public Listener<List<Purchase>> listener;
    public int connections;
    public BillingFlowParams flow;
    private boolean ready;

    public static BillingClient newBuilder(Context context) { return client = new BillingClient(); }
    public BillingClient setListener(Listener<List<Purchase>> l) { listener = l; return this; }
    public BillingClient enablePendingPurchases(PendingPurchasesParams params) { return this; }
    public BillingClient enableAutoServiceReconnection() { return this; }
    public BillingClient build() { return this; }

    private static void later(long delay, Runnable answer) { new Handler(Looper.getMainLooper()).postDelayed(answer, delay); }
    public boolean isReady() { return ready; }
    public void endConnection() { ready = false; }
    public void startConnection(BillingClientStateListener l) { connections++; later(0, () -> { ready = true; l.onBillingSetupFinished(new BillingResult(OK)); }); }

    public void queryPurchasesAsync(QueryPurchasesParams params, Listener<List<Purchase>> l) {
        List<Purchase> list = new ArrayList<>(owned); later(0, () -> l.answer(new BillingResult(OK), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, Listener<QueryProductDetailsResult> l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) for (ProductDetails d : catalog)
            if (d.getProductId().equals(p.productId)) list.add(d);
        later(0, () -> l.answer(new BillingResult(OK), new QueryProductDetailsResult(list)));
    }

    /** A product owned is refused; else the user leaves the flow a second later without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams item : params.items)
            if (owned.stream().anyMatch(p -> p.getProducts().contains(item.details.getProductId()))) return new BillingResult(ITEM_ALREADY_OWNED);
        flow = params; later(1000, () -> listener.answer(new BillingResult(USER_CANCELED), null));
        return new BillingResult(OK);
    }
}
