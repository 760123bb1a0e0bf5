package ru.ok.tracer.lite.performance.metrics;

public final class R {
    private R() {}

    public static final class raw {
        public static int rootca_ssl_rsa2022 = 0x7f0e0002;
        public static int ru_ok_tracer_keep = 0x7f0e0003;

        private raw() {}
    }
}
