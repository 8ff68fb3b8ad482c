/* Stand-in for the host's product metrics collector: the host keeps the counts; here nothing reads them, so none are kept. */
package com.torneno.common.monitoring;

public final class ProductMetricsAggregatedDataCollector {
    private ProductMetricsAggregatedDataCollector() {
    }

    public static void recordData(String key) {
        recordData(key, 1);
    }

    public static void recordData(String key, long amount) {
    }
}
