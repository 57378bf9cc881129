package com.valmelor.globalsdk.plugin.pay;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int order_loading_background = 0x7f010000;

        private drawable() {
        }
    }

    public static final class id {
        public static final int purchase_hint = 0x7f020000;
        public static final int purchase_loading = 0x7f020001;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_payment = 0x7f030000;

        private layout() {
        }
    }

    public static final class string {
        public static final int payment_ordering = 0x7f040000;
        public static final int payment_ordering_filed = 0x7f040001;
        public static final int payment_purchase_failed = 0x7f040002;
        public static final int payment_purchase_succeed = 0x7f040003;
        public static final int payment_replenishment_failed = 0x7f040004;
        public static final int payment_verify = 0x7f040005;

        private string() {
        }
    }
}
