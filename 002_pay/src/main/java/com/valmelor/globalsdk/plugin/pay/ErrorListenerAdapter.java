/*
 * Logs each ONE store error callback (a failed IapResult, or a remote, security or need-update
 * exception) and then funnels it into one abstract onError(). Subclasses can therefore handle
 * every failure in a single place.
 */
package com.valmelor.globalsdk.plugin.pay;

import android.util.Log;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;

/**
 * onestore回调错误
 */
public abstract class ErrorListenerAdapter implements PurchaseClient.ErrorListener {
    private static final String TAG = "ErrorListenerAdapter";

    @Override
    public void onError(IapResult iapResult) {
        Log.e(TAG, "onError: " + iapResult.toString());
        onError();
    }

    @Override
    public void onErrorRemoteException() {
        Log.e(TAG, "onErrorRemoteException");
        onError();
    }

    @Override
    public void onErrorSecurityException() {
        Log.e(TAG, "onErrorSecurityException");
        onError();
    }

    @Override
    public void onErrorNeedUpdateException() {
        Log.e(TAG, "onErrorNeedUpdateException");
        onError();
    }

    /**
     * Only the log keeps the IapResult or the kind of exception; the subclass just learns that the
     * step failed.
     */
    protected abstract void onError();
}
