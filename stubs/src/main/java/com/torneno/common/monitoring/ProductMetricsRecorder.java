/* Stand-in for the host's ProductMetricsRecorder: counts by key in memory. */
package com.torneno.common.monitoring;

public class ProductMetricsRecorder {
    public void recordProductMetric(String key) {
        ProductMetricsAggregatedDataCollector.recordData(key);
    }

    public void recordProductMetricsDataWithMetric(String key, long amount) {
        ProductMetricsAggregatedDataCollector.recordData(key, amount);
    }
}
