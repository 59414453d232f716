/*
 * Connects a Capacitor web layer to Google Play Billing for subscriptions. Both plugin methods
 * first go through connected, which runs work on the UI thread once the billing client is ready.
 * purchases then lists the owned subscriptions, while purchase looks up one product, picks a
 * single yearly offer and launches the billing flow. The open purchase call waits in purchaseCall
 * until the client-wide purchase listener set up in load answers it. load must run first because
 * it builds the client, and handleOnDestroy rejects whatever is still waiting.
 */
package com.zalravio.app;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Exposes Google Play subscription purchases and purchase queries to the web layer.
 * Only offers whose last pricing phase bills yearly can be bought.
 */
@CapacitorPlugin(name = "PlayBilling")
public class PlayBillingPlugin extends Plugin {
    /**
     * Built once in load and ended in handleOnDestroy, so every other method assumes it is
     * non-null.
     */
    private BillingClient client;
    /**
     * At most one purchase is open at a time. It is cleared before it is answered, so a later
     * callback sees null and leaves the call alone.
     */
    private PluginCall purchaseCall;
    /**
     * Index-aligned with ready: the calls here are rejected if setup fails, while the matching
     * actions run if it succeeds.
     */
    private final List<PluginCall> waiting = new ArrayList<>();
    private final List<Runnable> ready = new ArrayList<>();
    /**
     * Keeps a single startConnection in flight; calls arriving meanwhile only join the queues.
     */
    private boolean connecting;

    @Override
    public void load() {
        client = BillingClient.newBuilder(getContext())
                .setListener((result, purchases) -> {
                    // Taking and clearing the field first means a purchase update with no open
                    // purchase, such as a pending one completing later, only fires the event
                    // below.
                    PluginCall call = purchaseCall; purchaseCall = null;
                    if (call != null) {
                        // A cancel resolves with {cancelled: true} instead of rejecting, and
                        // ITEM_ALREADY_OWNED answers with the current subscriptions through query.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            JSObject cancelled = new JSObject(); cancelled.put("cancelled", true); call.resolve(cancelled);
                        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            call.resolve(pack(purchases));
                        else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                            query(call);
                        else
                            call.reject("Google Play konnte den Kauf nicht abschließen (" + result.getResponseCode() + ")");
                    }
                    // Sent with retain set to true, so a listener added later still receives the
                    // last event.
                    notifyListeners("purchasesChanged", new JSObject(), true);
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
                .enableAutoServiceReconnection()
                .build();
    }

    /**
     * Returns {purchases: [...]}; a null list gives an empty array rather than an error.
     */
    private JSObject pack(List<Purchase> purchases) {
        JSArray list = new JSArray();
        if (purchases != null) for (Purchase p : purchases) {
            JSObject row = new JSObject();
            row.put("purchaseToken", p.getPurchaseToken());
            row.put("products", new JSArray(p.getProducts()));
            // A state that is neither PURCHASED nor PENDING leaves both flags false.
            row.put("purchased", p.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
            row.put("pending", p.getPurchaseState() == Purchase.PurchaseState.PENDING);
            AccountIdentifiers ids = p.getAccountIdentifiers();
            // Missing account identifiers become an empty string, so every row has the accountId
            // key.
            row.put("accountId", ids == null ? "" : ids.getObfuscatedAccountId());
            list.put(row);
        }
        JSObject out = new JSObject(); out.put("purchases", list); return out;
    }

    /**
     * All queue and flag changes happen inside this UI-thread runnable, so the lists are not
     * touched from two threads here.
     */
    private void connected(PluginCall call, Runnable action) {
        getActivity().runOnUiThread(() -> {
            if (client.isReady()) { action.run(); return; }
            waiting.add(call); ready.add(action); if (connecting) return; connecting = true;
            client.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult result) {
                    // The queues are copied and cleared before any task runs, so they are empty
                    // again by the time queued work executes.
                    connecting = false; List<Runnable> tasks = new ArrayList<>(ready); List<PluginCall> calls = new ArrayList<>(waiting);
                    ready.clear(); waiting.clear();
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) for (Runnable task : tasks) task.run();
                    else for (PluginCall c : calls) c.reject("Google Play ist derzeit nicht verfügbar (" + result.getResponseCode() + ")");
                }
                // Disconnects are not tracked; the next connected call checks isReady again.
                @Override public void onBillingServiceDisconnected() {}
            });
        });
    }

    /**
     * Asks only for subscription purchases and answers the given call directly, without touching
     * purchaseCall.
     */
    private void query(PluginCall call) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            (result, purchases) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) call.resolve(pack(purchases));
                else call.reject("Käufe konnten nicht geladen werden (" + result.getResponseCode() + ")");
            });
    }

    @PluginMethod public void purchases(PluginCall call) { connected(call, () -> query(call)); }

    @PluginMethod public void purchase(PluginCall call) {
        String product = call.getString("productId", ""); String account = call.getString("accountId", "");
        String offerId = call.getString("offerId"); String basePlan = call.getString("basePlanId");
        // Checked before connecting. For example, "pro_year" passes as a product id, and the
        // account id must be exactly 64 lowercase hex characters, so an uppercase or shorter value
        // is rejected.
        if (!product.matches("[a-z0-9_.]{1,100}") || !account.matches("[0-9a-f]{64}")) { call.reject("Ungültige Kaufdaten"); return; }
        connected(call, () -> {
            // Checked inside the action, after connecting, so two purchases queued during setup
            // cannot both become open.
            if (purchaseCall != null) { call.reject("Ein Kauf ist bereits geöffnet"); return; }
            purchaseCall = call;
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(
                Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product).setProductType(BillingClient.ProductType.SUBS).build())).build();
            client.queryProductDetailsAsync(params, (result, response) -> {
                // If handleOnDestroy cleared purchaseCall or another call replaced it, the stale
                // lookup is dropped without answering.
                if (purchaseCall != call) return;
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || response.getProductDetailsList().size() != 1) {
                    purchaseCall = null; call.reject("Dieses Produkt ist in Google Play noch nicht verfügbar"); return;
                }
                ProductDetails detail = response.getProductDetailsList().get(0);
                // Exactly one offer must match the requested offer/base plan and bill yearly.
                List<ProductDetails.SubscriptionOfferDetails> matches = new ArrayList<>();
                if (detail.getSubscriptionOfferDetails() != null) for (ProductDetails.SubscriptionOfferDetails o : detail.getSubscriptionOfferDetails()) {
                    // Objects.equals lets a null offerId match only offers whose own offer id is
                    // null, meaning the base-plan offer itself.
                    if (!Objects.equals(offerId, o.getOfferId())) continue;
                    // A null basePlanId accepts any base plan.
                    if (basePlan != null && !basePlan.equals(o.getBasePlanId())) continue;
                    List<ProductDetails.PricingPhase> phases = o.getPricingPhases().getPricingPhaseList();
                    // Only the last phase counts. Phases [P1M, P1Y] match, while [P1Y, P1M] or a
                    // lone P1M do not.
                    if (!phases.isEmpty() && "P1Y".equals(phases.get(phases.size() - 1).getBillingPeriod())) matches.add(o);
                }
                // Zero matches and several matches are both rejected, so the offer token is never
                // picked at random.
                if (matches.size() != 1) { purchaseCall = null; call.reject("Der Jahresplan bzw. das Gutscheinangebot ist nicht eindeutig verfügbar"); return; }
                BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(detail).setOfferToken(matches.get(0).getOfferToken()).build();
                BillingFlowParams flow = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(item))
                    .setObfuscatedAccountId(account).build();
                getActivity().runOnUiThread(() -> {
                    BillingResult started = client.launchBillingFlow(getActivity(), flow);
                    // The purchaseCall == call test keeps the listener and this branch from both
                    // answering the same call.
                    if (started.getResponseCode() != BillingClient.BillingResponseCode.OK && purchaseCall == call) {
                        purchaseCall = null;
                        if (started.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) query(call);
                        else call.reject("Kauf konnte nicht geöffnet werden (" + started.getResponseCode() + ")");
                    }
                });
            });
        });
    }

    /**
     * Each resume fires the event, so the web layer can recheck its purchases.
     */
    @Override protected void handleOnResume() { notifyListeners("purchasesChanged", new JSObject(), true); }
    @Override protected void handleOnDestroy() {
        // Rejects the open purchase and every queued call so none is left unanswered, then clears
        // both queues together.
        if (purchaseCall != null) { purchaseCall.reject("App geschlossen. Käufe werden beim nächsten Start geprüft."); purchaseCall = null; }
        for (PluginCall call : waiting) call.reject("App geschlossen"); waiting.clear(); ready.clear();
        if (client != null) client.endConnection();
    }
}
