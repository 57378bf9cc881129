package com.valmelor.globalsdk.plugin.pay;

import com.onestore.iap.api.PurchaseClient;

/**
 * onestore的支付支持检查监听
 */
public abstract class BillingSupportedListenerAdapter extends ErrorListenerAdapter
        implements PurchaseClient.BillingSupportedListener {

}
