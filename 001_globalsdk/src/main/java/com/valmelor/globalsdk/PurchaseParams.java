/*
 * Describes one product purchase: product id and name, order id, server name, payment callback
 * URL, payload, and whether it is a one-time or subscription product. Callers start the nested
 * Build with a product id, chain setters, then call build(), which copies each field into a new
 * instance that offers only getters. The Type enum holds the lowercase string for each kind and
 * maps strings back to it.
 */
package com.valmelor.globalsdk;

import androidx.annotation.Keep;

/**
 * 支付的商品信息
 */
@Keep
public final class PurchaseParams {
    private Type type;
    private String productId;
    private String productName;
    private String orderId;
    private String serverName;
    private String payCallbackUrl;
    private String payload;

    /**
     * Copies each builder field once, so later setter calls on the same builder do not change an
     * instance already built.
     */
    private PurchaseParams(Build builder) {
        this.type = builder.type;
        this.productId = builder.productId;
        this.productName = builder.productName;
        this.orderId = builder.orderId;
        this.serverName = builder.serverName;
        this.payCallbackUrl = builder.payCallbackUrl;
        this.payload = builder.payload;
    }

    public Type getType() {
        return type;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getPayCallbackUrl() {
        return payCallbackUrl;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // Calls type.getName(), so a type set to null through setType(null) makes this throw
        // NullPointerException.
        return "PurchaseParams{" +
                "type=" + type.getName() +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", orderId='" + orderId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", payCallbackUrl='" + payCallbackUrl + '\'' +
                ", payload='" + payload + '\'' +
                '}';
    }

    /**
     * 商品交易类型
     * 一次性商品 / 订阅类型商品
     */
    @Keep
    public enum Type {
        INAPP("inapp"),
        SUBS("subs");

        private String name;

        Type(String name) {
            this.name = name;
        }

        /**
         * Matches only the exact string "inapp"; any other non-null value, such as "subs" or
         * "INAPP", maps to SUBS, and null throws NullPointerException.
         */
        public static Type nameOf(String name) {
            return name.equals("inapp") ? Type.INAPP : Type.SUBS;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 通过建造者模式构建 PurchaseParams 实例对象
     */
    @Keep
    public static class Build {
        private Type type;
        private String productId;
        private String productName;
        private String orderId;
        private String serverName;
        private String payCallbackUrl;
        private String payload;

        /**
         * The product id is the only constructor input; type defaults to INAPP and every other
         * field stays null unless its setter is called.
         */
        public Build(String productId) {
            this.productId = productId;
            this.type = Type.INAPP;
        }

        public Build setType(Type type) {
            this.type = type;
            return this;
        }

        public Build setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Build setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Build setServerName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public Build setPayCallbackUrl(String payCallbackUrl) {
            this.payCallbackUrl = payCallbackUrl;
            return this;
        }

        public Build setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several.
         */
        public PurchaseParams build() {
            return new PurchaseParams(this);
        }
    }
}
