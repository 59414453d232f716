/*
 * Drives MainActivity under Robolectric as the page would: send posts bridge messages through the
 * WebView's androidBridge interface, and run drains the plugin thread and the main looper and
 * returns every script Capacitor evaluated. Each instance clears BillingClient's static catalog
 * and owned lists before setting up its activity. Tests fill those lists with sell or owned.add,
 * and read or drive BillingClient.client through its connections, flow and listener.
 */
package com.zalravio.app;

import static com.android.billingclient.api.Purchase.PurchaseState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.*;
import com.android.billingclient.api.*;
import com.getcapacitor.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

/** Plays the host and the page: starts the app with an empty store and calls PlayBilling as the page does. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = {PlayBillingTest.View.class, PlayBillingTest.Workers.class})
public class PlayBillingTest {
    /** The WebView keeps what Capacitor sends the page. */
    @Implements(WebView.class) public static class View extends ShadowWebView {
        static final List<String> received = new ArrayList<>();
        /**
         * Only records the script; the callback is never invoked.
         */
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) { received.add(script); }
        @Implementation protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo(); info.packageName = "webview"; info.versionName = "140"; return info;
        }
    }

    /** Robolectric has no WebView provider. */
    @Implements(ServiceWorkerController.class) public static class Workers {
        @Implementation protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    // ACCOUNT is 64 hex characters; YEARLY is one offer on base plan y with no offerId and a
    // single P1Y phase.
    static final String ACCOUNT = "0123456789abcdef".repeat(4), YEARLY = "{basePlanId:y,offerToken:y,phases:[P1Y]}";
    { BillingClient.catalog.clear(); BillingClient.owned.clear(); }
    // Field initializers run in written order, so the store is already empty when this activity is
    // set up.
    final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    final Bridge bridge = app.get().getBridge();
    int calls;

    // Options are pasted in raw, so they must be text org.json can parse.
    void send(String method, String options) {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage("{type:message,callbackId:"
            + ++calls + ",pluginId:PlayBilling,methodName:" + method + ",options:" + options + "}");
    }

    // Queues a countdown behind work already posted to the bridge and waits up to nine seconds,
    // returning also on timeout.
    void settle() throws InterruptedException { CountDownLatch done = new CountDownLatch(1); bridge.execute(done::countDown); done.await(9, TimeUnit.SECONDS); }

    /** Lets the plugin's thread, then the main thread (a second longer if later) finish; returns what the page got. */
    String run(boolean later) throws InterruptedException {
        // One second of idling lets BillingClient's cancel, posted 1000 ms after a flow opens,
        // reach the page; zero runs only tasks already due.
        settle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(later ? 1 : 0));
        String out = String.join("\n", View.received); View.received.clear(); return out;
    }

    /** The example (README). */
    @Test public void example() throws Exception {
        // Runs only when the calls property names a JSON file with a catalog array and a calls
        // array of method and options strings.
        Assume.assumeNotNull(System.getProperty("calls"));
        JSONObject input = new JSONObject(Files.readString(Path.of(System.getProperty("calls"))));
        JSONArray catalog = input.getJSONArray("catalog"), list = input.getJSONArray("calls");
        for (int i = 0; i < catalog.length(); i++) BillingClient.catalog.add(new ProductDetails(catalog.getJSONObject(i)));
        print("addListener", "{eventName:purchasesChanged}");
        for (int i = 0; i < list.length(); i++) print(list.getJSONObject(i).getString("method"), list.getJSONObject(i).getString("options"));
        app.pause().resume(); System.out.println("> pause, resume\n" + run(true));
        app.pause().stop().destroy(); System.out.println("> close\n" + run(true));
    }

    void print(String method, String options) throws InterruptedException { send(method, options); System.out.println("> " + method + " " + options + "\n" + run(true)); }

    String buy(String options, boolean later) throws Exception { send("purchase", "{accountId:'" + ACCOUNT + "'," + options + "}"); return run(later); }

    static void sell(String product, String offers) throws Exception {
        BillingClient.catalog.add(new ProductDetails(new JSONObject("{productId:" + product + ",offers:[" + offers + "]}")));
    }

    @Test public void starts() {
        assertTrue(bridge.getPlugin("PlayBilling").getInstance() instanceof PlayBillingPlugin);
    }

    @Test public void purchasesListsWhatIsOwnedOverOneConnection() throws Exception {
        BillingClient.owned.add(new Purchase("a", List.of("pro"), PURCHASED, ACCOUNT));
        BillingClient.owned.add(new Purchase("b", List.of("pro", "max"), PENDING, null));
        // Both calls are sent before any connection answers, and the test expects them to share
        // one.
        send("purchases", "{}"); send("purchases", "{}");
        String got = run(false);
        // A pending purchase with no account reads purchased false, pending true and an empty
        // accountId.
        assertTrue(got.contains("\"data\":{\"purchases\":[{\"purchaseToken\":\"a\",\"products\":[\"pro\"],\"purchased\":true,\"pending\":false,\"accountId\":\""
            + ACCOUNT + "\"},{\"purchaseToken\":\"b\",\"products\":[\"pro\",\"max\"],\"purchased\":false,\"pending\":true,\"accountId\":\"\"}]}"));
        // Three pieces around the marker mean two successful replies.
        assertEquals(3, got.split("\"success\":true").length);
        assertEquals(1, BillingClient.client.connections);
    }

    @Test public void purchaseRefusesBadInputThenUnknownProducts() throws Exception {
        // An upper-case product id and a three-character account are both refused with the same
        // message, before any connection.
        send("purchase", "{productId:Pro,accountId:'" + ACCOUNT + "'}"); send("purchase", "{productId:pro,accountId:abc}");
        assertEquals(3, run(false).split("\"message\":\"Ungültige Kaufdaten\"").length);
        assertEquals(0, BillingClient.client.connections);
        assertTrue(buy("productId:pro", false).contains("noch nicht verfügbar"));
    }

    /** Buys pro unpaid; returns the flow's offer token, or else the reply. */
    String offer(String options) throws Exception {
        // Resetting flow tells a launched flow apart from a plain reply; run(true) also lets its
        // cancel arrive.
        BillingClient.client.flow = null; String reply = buy("productId:pro" + options, true);
        return BillingClient.client.flow == null ? reply : BillingClient.client.flow.items.get(0).offerToken;
    }

    @Test public void purchaseOpensTheOneYearlyOffer() throws Exception {
        // Traced: no offerId picks y, the only offer without one; offerId a keeps y/a, whose last
        // phase is P1Y, over monthly ma and phaseless za; b with basePlanId z gives zb; b alone
        // matches b and zb, both yearly, and is refused.
        sell("pro", YEARLY + ",{basePlanId:y,offerId:a,offerToken:a,phases:[P1W,P1Y]},{basePlanId:m,offerId:a,offerToken:ma,phases:[P1W,P1M]},"
            + "{basePlanId:z,offerId:a,offerToken:za,phases:[]},{basePlanId:y,offerId:b,offerToken:b,phases:[P1Y]},{basePlanId:z,offerId:b,offerToken:zb,phases:[P1Y]}");
        assertEquals("y", offer(""));
        assertEquals(ACCOUNT, BillingClient.client.flow.obfuscatedAccountId);
        assertEquals("a", offer(",offerId:a"));
        assertEquals("zb", offer(",offerId:b,basePlanId:z"));
        assertTrue(offer(",offerId:b").contains("nicht eindeutig verfügbar"));
    }

    @Test public void purchaseEndsUnpaidOwnedOrPaidAndTellsThePage() throws Exception {
        // addListener goes first, so callbackId 1 is the purchasesChanged listener.
        sell("pro", YEARLY); sell("max", YEARLY); send("addListener", "{eventName:purchasesChanged}"); run(false);
        String got = buy("productId:max", true);
        // After a second the cancel resolves the purchase as cancelled and also reaches the
        // listener.
        assertTrue(got.contains("\"data\":{\"cancelled\":true}") && got.contains("\"callbackId\":\"1\""));
        BillingClient.owned.add(new Purchase("a", List.of("pro"), PURCHASED, null));
        // With pro owned, launchBillingFlow refuses it, and the call resolves with the owned
        // purchases.
        assertTrue(buy("productId:pro", false).contains("{\"purchases\":[{\"purchaseToken\":\"a\""));
        // Left unrun, so its flow is still open when the next purchase arrives.
        send("purchase", "{productId:max,accountId:'" + ACCOUNT + "'}");
        assertTrue(buy("productId:max", false).contains("Ein Kauf ist bereits geöffnet"));
        // Acts as Play reporting purchase b paid for max; the listener should receive it.
        BillingClient.client.listener.answer(new BillingResult(0), List.of(new Purchase("b", List.of("max"), PURCHASED, ACCOUNT)));
        got = run(false);
        assertTrue(got.contains("{\"purchases\":[{\"purchaseToken\":\"b\"") && got.contains("\"callbackId\":\"1\""));
        app.pause().resume();
        assertTrue(run(false).contains("\"callbackId\":\"1\""));
    }

    @Test public void closingRejectsOpenAndWaitingCallsAndEndsTheConnection() throws Exception {
        // run(false) keeps the flow open, so this purchase is still unanswered at close.
        sell("pro", YEARLY); buy("productId:pro", false);
        app.pause().stop().destroy();
        assertFalse(BillingClient.client.isReady());
        assertTrue(run(false).contains("Käufe werden beim nächsten Start geprüft"));
        // A second instance sets up another activity and clears the shared store again.
        PlayBillingTest other = new PlayBillingTest(); other.send("purchases", "{}");
        // Runs just one main-looper task, so the purchases call is still waiting when the activity
        // closes.
        other.settle(); shadowOf(Looper.getMainLooper()).runOneTask(); other.app.pause().stop().destroy();
        assertTrue(other.run(false).contains("\"message\":\"App geschlossen\""));
    }
}
