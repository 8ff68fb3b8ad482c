/* Stand-in for the host's product metrics collector: counts by key in memory. */
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProductMetricsAggregatedDataCollector {
    private static final Map<String, Long> COUNTS = new ConcurrentHashMap<>();

    private ProductMetricsAggregatedDataCollector() {
    }

    public static void recordData(String key) {
        recordData(key, 1);
    }

    public static void recordData(String key, long amount) {
        COUNTS.merge(key, amount, Long::sum);
    }
}
