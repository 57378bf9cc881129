/*
 * Purchase-query listeners get the shared error logging and implement onSuccess and onError().
 */
package com.valmelor.globalsdk.plugin.pay;

import com.onestore.iap.api.PurchaseClient;

public abstract class QueryPurchaseListenerAdapter extends ErrorListenerAdapter
        implements PurchaseClient.QueryPurchaseListener {

}
