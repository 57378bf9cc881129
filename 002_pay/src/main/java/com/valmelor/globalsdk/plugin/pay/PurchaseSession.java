/*
 * Collects the step-by-step log of one in-app purchase and turns it into a JSON string. A session
 * gets a random id when it is built, then its order ids and sku type through setters, then one
 * Action per step in the order the steps happen. Each Action records its step code, a timestamp in
 * whole seconds and a Result holding a code and a message. toJson walks the actions and skips any
 * that fail to serialize. It returns null when building the outer object throws.
 */
package com.valmelor.globalsdk.plugin.pay;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : GooglePlay购买流程日志记录
 * </pre>
 */
public class PurchaseSession {

    public static final int ACTION_CALLING = 1; // CP调用支付接口
    public static final int ACTION_ORDERING = 2; // 新快下单
    public static final int ACTION_GOOGLE_PAY = 3; // GooglePlay购买结果
    public static final int ACTION_VERIFY = 4; // 新快服务端验证购买
    public static final int ACTION_GOOGLE_CONSUME = 5; // GooglePlay消耗购买
    public static final int ACTION_SHIPPING = 6; // 通知服务端发货

    /**
     * Random UUID per session, so two sessions for the same order ids still carry distinct ids in
     * the uploaded log.
     */
    private final String id = UUID.randomUUID().toString();
    private String cpOrderId;
    private String orderId;
    private int skuType;
    /**
     * Keeps actions in the order they were added, and toJson emits them in that same order.
     */
    private final List<Action> actions = new LinkedList<>();

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setSkuType(int type) {
        this.skuType = type;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.putOpt("cpOrderId", cpOrderId);
            json.putOpt("orderId", orderId);
            // skuType is a primitive, so putOpt always writes it, and writes 0 when setSkuType was
            // never called. putOpt leaves out the two string fields when they are null.
            json.putOpt("skuType", skuType);

            JSONArray jsonActions = new JSONArray();
            for (Action action : actions) {
                JSONObject jsonAction = action.toJson();
                // Action.toJson returns null on a JSONException, and such actions are dropped
                // instead of aborting the whole log.
                if (jsonAction != null) {
                    jsonActions.put(jsonAction);
                }
            }
            json.put("actions", jsonActions);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class Action {

        private final int actionId;
        private final int timestamp;
        private final Result result;

        public Action(int actionId, Result result) {
            this.actionId = actionId;
            this.result = result;
            // Seconds since the epoch, cast to int and taken in the constructor, so it marks when
            // the Action was created, not when it is serialized.
            this.timestamp = (int) (System.currentTimeMillis() / 1000);
        }

        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("actionId", actionId);
                json.put("actionDesc", getActionDesc(actionId));
                json.put("timestamp", timestamp);
                // Requires a non-null result: a NullPointerException here is not caught by the
                // JSONException handler. It reaches PurchaseSession.toJson, which returns null for
                // the whole session.
                json.put("status", result.getCode());
                json.put("message", result.getMessage());
                return json;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public static class Result {
            private final int code;
            private final String message;

            public Result(int code, String message) {
                this.code = code;
                this.message = message;
            }

            /**
             * Code 0 marks success, while failure carries whatever code the caller passes, for
             * example -1.
             */
            public static Result success() {
                return new Result(0, "success");
            }

            public static Result failure(int code, String message) {
                return new Result(code, message);
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    /**
     * Maps each ACTION_* constant to the label written as actionDesc, and any other id gets the
     * default label.
     */
    private static String getActionDesc(int actionId) {
        switch (actionId) {
            case ACTION_CALLING:
                return "CP调用支付接口";
            case ACTION_ORDERING:
                return "新快下单";
            case ACTION_GOOGLE_PAY:
                return "GooglePlay购买结果";
            case ACTION_VERIFY:
                return "新快服务端验证购买";
            case ACTION_GOOGLE_CONSUME:
                return "GooglePlay消耗购买";
            case ACTION_SHIPPING:
                return "通知服务端发货";

            default:
                return "未知";
        }
    }
}
