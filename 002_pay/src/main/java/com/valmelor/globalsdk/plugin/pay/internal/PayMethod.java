package com.valmelor.globalsdk.plugin.pay.internal;

/**
 * <pre>
 *     desc   : 支付方式
 * </pre>
 */
public class PayMethod {
    /**
     * 谷歌支付
     */
    public static final int GOOGLE_PLAY = 1;
    /**
     * ONE STORE
     */
    public static final int ONE_STORE = 49;
}
