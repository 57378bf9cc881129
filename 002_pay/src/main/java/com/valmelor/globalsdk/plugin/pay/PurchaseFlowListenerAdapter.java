/*
 * Purchase-flow listeners get the shared error logging and implement onSuccess and onError().
 */
package com.valmelor.globalsdk.plugin.pay;

import com.onestore.iap.api.PurchaseClient;

public abstract class PurchaseFlowListenerAdapter extends ErrorListenerAdapter
        implements PurchaseClient.PurchaseFlowListener {

}
