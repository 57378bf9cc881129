/*
 * Product-query listeners get the shared error logging and implement onSuccess and onError().
 */
package com.valmelor.globalsdk.plugin.pay;

import com.onestore.iap.api.PurchaseClient;

public abstract class QueryProductsListenerAdapter extends ErrorListenerAdapter
        implements PurchaseClient.QueryProductsListener {

}
