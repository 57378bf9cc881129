package com.valmelor.globalsdk.plugin.pay;

/**
 * <pre>
 *     desc   : 资源
 * </pre>
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static final int order_loading_background = 2130771968;

        private drawable() {}
    }

    public static final class id {
        public static final int purchase_hint = 2130837504;
        public static final int purchase_loading = 2130837505;

        private id() {}
    }

    public static final class layout {
        public static final int activity_payment = 2130903040;

        private layout() {}
    }

    public static final class string {
        public static final int payment_ordering = 2130968576;
        public static final int payment_ordering_filed = 2130968577;
        public static final int payment_purchase_failed = 2130968578;
        public static final int payment_purchase_succeed = 2130968579;
        public static final int payment_replenishment_failed = 2130968580;
        public static final int payment_verify = 2130968581;

        private string() {}
    }
}
