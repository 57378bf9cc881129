/*
 * Runs one full purchase as a host app would. It prints the params it built and what the host was
 * told, then waits until the server has received the flow's log. The product defaults to gems_100
 * for inapp and to vip_monthly for any other type.
 */
package com.valmelor.globalsdk.plugin.pay;

import com.valmelor.globalsdk.Build;
import com.valmelor.globalsdk.PurchaseParams;
import com.valmelor.globalsdk.internal.PurchaseParamsSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payserver.PayServer;

/**
 * The start: plays the host app for one purchase, with the stand-ins of stubs/. System properties
 * "type" (inapp or subs) and "product" choose what is bought. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

    @Test
    public void purchase() throws Exception {
        System.out.println("SDK version: " + Build.getVersionName() + " (" + Build.getVersionCode() + ")");
        String type = System.getProperty("type", "inapp");
        // The caller order id takes the current milliseconds, so each run places its own order on
        // the server.
        PurchaseParams params = new PurchaseParams.Build(System.getProperty("product",
                        "inapp".equals(type) ? "gems_100" : "vip_monthly"))
                .setType(PurchaseParams.Type.nameOf(type))
                .setProductName("example product")
                .setOrderId("cp-" + System.currentTimeMillis())
                .setServerName("S1")
                .setPayload("role=1001")
                .build();
        System.out.println("host: buying " + params);

        // setUserPaysForTesting is never called here, so BillingClient's billing flow answers
        // USER_CANCELED.
        PayHost host = new PayHost().launch(PurchaseParamsSerializer.toJson(params));
        host.runUntilFinished();
        System.out.println("host received: " + host.result);
        // The flow's log goes up as it ends; wait for it so that the server prints it too.
        PayServer server = PayHost.server();
        host.runUntil(() -> !server.served("Index/addGoogleOrderLog").isEmpty());
    }
}
