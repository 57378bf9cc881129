/*
 * Acts as the host app for Robolectric tests. It starts the pay server once per JVM and points
 * RetrofitX at it, registers itself with PluginHostCompat and launches PaymentActivity. Network
 * and billing answers arrive as main-looper posts, so callers drive the flow with runUntil, and
 * the listener methods keep the last outcome in result.
 */
package com.valmelor.globalsdk.plugin.pay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valmelor.globalsdk.internal.api.RetrofitX;
import com.valmelor.globalsdk.plugin.base.PluginHostCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import payserver.PayServer;

/**
 * Plays the host app: points the SDK at the pay server stand-in, starts PaymentActivity with the
 * params JSON, runs the main looper, and keeps what PluginHostCompat hands it.
 */
final class PayHost implements PluginHostCompat.PurchaseListener {

    /**
     * Static so that every test shares one server; this matters because RetrofitX reads the server
     * property only once.
     */
    private static PayServer sServer;

    /** "succeed AMOUNT CURRENCY" or "failed MESSAGE", once the host is told. */
    String result;
    PaymentActivity activity;

    static synchronized PayServer server() throws IOException {
        if (sServer == null) {
            sServer = PayServer.start();
            System.setProperty(RetrofitX.KEY_SERVER, sServer.url());
        }
        return sServer;
    }

    PayHost launch(String paramsJson) throws IOException {
        server();
        // The listener is registered again on each launch, and result is not cleared, so result
        // keeps the previous outcome until a new one arrives.
        PluginHostCompat.setPurchaseListener(this);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class);
        // A null JSON leaves the extra out; the test expects this case to end with "failed
        // PurchaseParams is null.".
        if (paramsJson != null) {
            intent.putExtra("PURCHASE_PARAMS_JSON", paramsJson);
        }
        // Lifecycle only: the main looper runs in runUntil, a task at a time.
        activity = Robolectric.buildActivity(PaymentActivity.class, intent).create().start().resume().get();
        return this;
    }

    /** Runs the main looper one task at a time until the condition holds (10 s at most). */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; host received " + result);
            }
            // When nothing is queued, a short sleep lets the server and OkHttp threads post their
            // answers.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                // Runs one task at a time, so the loop stops right after the task that made the
                // condition true.
                looper.runOneTask();
            }
        }
    }

    void runUntilFinished() throws InterruptedException {
        runUntil(activity::isFinishing);
    }

    @Override
    public void onPurchaseSucceed(int payAmount, String currencyCode) {
        result = "succeed " + payAmount + " " + currencyCode;
    }

    @Override
    public void onPurchaseFailed(String message) {
        result = "failed " + message;
    }
}
