/*
 * Data holder for an order the server returns. It has no setters or constructor arguments, so only
 * reflection, such as a JSON converter, sets its ids; toString prints both.
 */
package com.valmelor.globalsdk.plugin.pay.internal;

/**
 * <pre>
 *     desc   : 新快下单返回的订单
 * </pre>
 */
public class Order {

    private String orderId;
    private String productId;

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "Order{orderId='" + orderId + "', productId='" + productId + "'}";
    }
}
