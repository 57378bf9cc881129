/*
 * Drives PaymentActivity end to end under Robolectric, against the pay server and the in-process
 * BillingClient. Each test chooses whether the user pays and launches through PayHost. It then
 * checks what the host was told, which endpoints received which form fields, which purchases stay
 * owned and the steps of the uploaded log. Owned purchases are process-wide and the server's
 * record grows over the whole run, so tearDown empties the owned purchases and lookups pick this
 * test's entries out of the record.
 */
package com.valmelor.globalsdk.plugin.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.valmelor.globalsdk.PurchaseParams;
import com.valmelor.globalsdk.internal.PurchaseParamsSerializer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets its own PayHost while
     * the server stays shared.
     */
    private final PayHost host = new PayHost();
    private PayServer server;
    private BillingClient billing;

    @Before
    public void setUp() throws Exception {
        // The server's served() record keeps calls from every earlier test, so the lookups below
        // match on a random cpOrderId or take the latest entry.
        server = PayHost.server();
        // Owned purchases live in BillingClient's process-wide map, so this client can see and
        // consume what the flow under test buys. Its no-op listener means a flow launched here
        // just leaves its purchase owned.
        billing = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((result, purchases) -> { }).build();
        // startConnection answers at once, so the client is already connected when setUp returns.
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @After
    public void tearDown() {
        // Paying is reset first, so that a test which turned it on cannot carry it into the next
        // test.
        BillingClient.setUserPaysForTesting(false);
        consumeOwned();
    }

    private void consumeOwned() {
        for (Purchase purchase : owned()) {
            // consumeAsync removes the purchase at the call itself. Its posted answer never runs,
            // and the owned list empties without it.
            billing.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (r, t) -> { });
        }
    }

    private List<Purchase> owned() {
        List<Purchase> all = new ArrayList<>(billing.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList());
        all.addAll(billing.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());
        return all;
    }

    private static String json(PurchaseParams.Type type, String product, String cpOrderId) {
        return PurchaseParamsSerializer.toJson(new PurchaseParams.Build(product).setType(type)
                .setProductName(product).setOrderId(cpOrderId).setServerName("S1").build());
    }

    private PayHost buy(PurchaseParams.Type type, String product, String cpOrderId) throws Exception {
        // Returns once the activity is finishing, when host.result holds what the host was told.
        host.launch(json(type, product, cpOrderId)).runUntilFinished();
        return host;
    }

    /** The uploaded log of the flow for this caller's order, as "actionId:status" items. */
    private List<String> log(String cpOrderId) throws Exception {
        List<String> steps = new ArrayList<>();
        // The log can be uploaded after the activity finishes, so the looper is run until the log
        // arrives.
        host.runUntil(() -> logJson(cpOrderId) != null);
        JSONArray actions = new JSONObject(logJson(cpOrderId)).getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            // Each step reads as actionId:status; for example, "2:-1" is action 2 with status -1.
            steps.add(action.getInt("actionId") + ":" + action.getInt("status"));
        }
        return steps;
    }

    private String logJson(String cpOrderId) {
        for (Map<String, String> form : server.served("Index/addGoogleOrderLog")) {
            // Matches a substring of the raw log JSON. An empty id looks for "cpOrderId":"" and
            // takes the first upload that contains it.
            if (form.get("log").contains("\"cpOrderId\":\"" + cpOrderId + "\"")) {
                return form.get("log");
            }
        }
        return null;
    }

    private boolean served(String path, String field, String value) {
        for (Map<String, String> form : server.served(path)) {
            if (value.equals(form.get(field))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void inAppPurchasePaidIsVerifiedConsumedAndNotified() throws Exception {
        BillingClient.setUserPaysForTesting(true);
        String cpOrderId = UUID.randomUUID().toString();

        assertEquals("succeed 33 TWD", buy(PurchaseParams.Type.INAPP, "gems_100", cpOrderId).result);

        // Paid in-app case: the order is placed with the caller's id, the purchase is consumed so
        // nothing stays owned, and all six steps end with status 0.
        assertTrue(served("Index/placeOrder", "order_id", cpOrderId));
        assertEquals(Collections.emptyList(), owned());
        assertEquals(List.of("1:0", "2:0", "3:0", "4:0", "5:0", "6:0"), log(cpOrderId));
        List<Map<String, String>> verified = server.served("Respond/google_verify");
        // The latest verify call is taken as this test's, because calls from earlier tests stay in
        // the record.
        String token = verified.get(verified.size() - 1).get("purchaseToken");
        assertTrue(served("Respond/google_notify", "purchaseToken", token));
    }

    @Test
    public void leftoverIsConsumedAndRepaidBeforeOrderingThenUnpaidBillingCancels() throws Exception {
        BillingClient.setUserPaysForTesting(true);
        // Buys gems_100 on the test's own client first, which leaves an owned purchase that was
        // never consumed.
        SkuDetails[] details = new SkuDetails[1];
        billing.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(List.of("gems_100"))
                .setType(BillingClient.SkuType.INAPP).build(), (result, list) -> details[0] = list.get(0));
        // The details answer is posted to the main looper, so the looper has to be run before the
        // answer exists.
        host.runUntil(() -> details[0] != null);
        billing.launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(details[0]).build());
        String leftover = owned().get(0).getPurchaseToken();
        BillingClient.setUserPaysForTesting(false);
        String cpOrderId = UUID.randomUUID().toString();

        // With paying switched off, the new billing flow is canceled after the order is placed,
        // while the leftover purchase is consumed and sent to Respond/google_repay.
        assertEquals("failed canceled.", buy(PurchaseParams.Type.INAPP, "gems_100", cpOrderId).result);

        assertEquals(Collections.emptyList(), owned());
        assertTrue(served("Index/placeOrder", "order_id", cpOrderId));
        // The repay call can arrive after the activity finishes, so the looper is run until the
        // server has received it.
        host.runUntil(() -> served("Respond/google_repay", "purchaseToken", leftover));
    }

    @Test
    public void subscriptionPaidIsVerifiedOnTheSubscriptionEndpoint() throws Exception {
        BillingClient.setUserPaysForTesting(true);
        String cpOrderId = UUID.randomUUID().toString();

        assertEquals("succeed 4 USD", buy(PurchaseParams.Type.SUBS, "vip_monthly", cpOrderId).result);

        // The flow logs four steps, without the fifth and sixth of the in-app flow, and the
        // subscription is left owned rather than consumed.
        assertEquals(List.of("1:0", "2:0", "3:0", "4:0"), log(cpOrderId));
        assertEquals(1, billing.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().size());
    }

    @Test
    public void orderFailureTellsTheHostAndUploadsTheLogWithDescriptions() throws Exception {
        // An empty caller order id makes the server refuse the order. Step 2 then ends with status
        // -1, and the log keeps the server's message.
        assertEquals("failed order error.", buy(PurchaseParams.Type.INAPP, "gems_100", "").result);

        assertEquals(List.of("1:0", "2:-1"), log(""));
        JSONArray actions = new JSONObject(logJson("")).getJSONArray("actions");
        assertEquals("CP调用支付接口", actions.getJSONObject(0).getString("actionDesc"));
        assertEquals("新快下单", actions.getJSONObject(1).getString("actionDesc"));
        assertEquals("order_id and good_id are required", actions.getJSONObject(1).getString("message"));
    }

    @Test
    public void badStartTellsTheHostAndFinishes() throws Exception {
        // No looper run is needed here, because both bad starts finish during the launch itself.
        assertTrue(host.launch(null).activity.isFinishing());
        assertEquals("failed PurchaseParams is null.", host.result);

        // The JSON lacks its closing brace, so fromJson returns null.
        assertTrue(host.launch("{\"type\": \"inapp\"").activity.isFinishing());
        assertEquals("failed PurchaseParams serialization failed.", host.result);
    }

    @Test
    public void backKeyDoesNothingWhileAPurchaseRuns() throws Exception {
        host.launch(json(PurchaseParams.Type.INAPP, "gems_100", UUID.randomUUID().toString()));
        // The back key is ignored while the flow runs; the flow is then run to its end, unpaid, so
        // nothing is left running.
        host.activity.onBackPressed();
        assertFalse(host.activity.isFinishing());
        host.runUntilFinished();
    }

    @Test
    public void unknownProductFailsThePurchase() throws Exception {
        BillingClient.setUserPaysForTesting(true);
        String cpOrderId = UUID.randomUUID().toString();

        assertEquals("failed purchase failed", buy(PurchaseParams.Type.INAPP, "no_such_product", cpOrderId).result);
        assertEquals(List.of("1:0", "2:0", "3:0"), log(cpOrderId));
    }

    @Test
    public void refusedVerifyFailsThePurchaseAndLeavesItOwned() throws Exception {
        BillingClient.setUserPaysForTesting(true);
        String cpOrderId = UUID.randomUUID().toString();
        assertEquals("succeed 33 TWD", buy(PurchaseParams.Type.INAPP, "gems_100", cpOrderId).result);

        // The server gives the same, already paid order again and refuses to verify it twice.
        assertEquals("failed purchase failed", buy(PurchaseParams.Type.INAPP, "gems_100", cpOrderId).result);
        // The refused purchase is not consumed, so exactly one purchase stays owned.
        assertEquals(1, owned().size());
    }

    @Test
    public void consumeFailingTwiceFailsThePurchase() throws Exception {
        BillingClient.setUserPaysForTesting(true);
        String cpOrderId = UUID.randomUUID().toString();
        host.launch(json(PurchaseParams.Type.INAPP, "gems_100", cpOrderId));
        // Once paid, the purchase is consumed elsewhere before the server's verify answer arrives.
        host.runUntil(() -> !owned().isEmpty());
        // Consuming the purchase here makes the flow's own consume get ITEM_NOT_OWNED, code 8,
        // which step 5 logs as its status.
        consumeOwned();
        host.runUntilFinished();

        assertEquals("failed purchase failed", host.result);
        assertEquals(List.of("1:0", "2:0", "3:0", "4:0", "5:8"), log(cpOrderId));
    }

    @Test
    public void billingResultCodesMapToPurchaseResults() {
        List<String> got = new ArrayList<>();
        // Builds a manager on a bare Activity and feeds it results by calling onPurchasesUpdated
        // directly, with no billing flow.
        GoogleBillingManager manager = new GoogleBillingManager(Robolectric.buildActivity(Activity.class).get());
        manager.setOnPurchaseResultCallback(new GoogleBillingManager.OnPurchaseResultCallback() {
            @Override
            public void onPurchaseCanceled() {
                got.add("canceled");
            }

            @Override
            public void onPurchaseFailed(PurchaseResult result) {
                got.add(result.getCode() + " " + result.getMessage());
            }

            @Override
            public void handlePurchase(SkuDetails skuDetails, Purchase purchase) {
                got.add("purchase");
            }
        });

        // USER_CANCELED goes to onPurchaseCanceled, and every other code goes to onPurchaseFailed,
        // including OK with a null list. SERVICE_DISCONNECTED (-1) is expected to come out as code
        // 1, while 6 and 0 pass through unchanged.
        manager.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, ""), null);
        manager.onPurchasesUpdated(new BillingResult(-1, "disconnected"), null);
        manager.onPurchasesUpdated(new BillingResult(6, "error"), null);
        manager.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, "no list"), null);

        assertEquals(List.of("canceled", "1 disconnected", "6 error", "0 no list"), got);
    }
}
