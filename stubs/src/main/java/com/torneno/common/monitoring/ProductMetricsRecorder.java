/* Stand-in for the host's ProductMetricsRecorder: hands each metric to the collector. */
package com.torneno.common.monitoring;

public class ProductMetricsRecorder {
    public void recordProductMetric(String key) {
        ProductMetricsAggregatedDataCollector.recordData(key);
    }

    public void recordProductMetricsDataWithMetric(String key, long amount) {
        ProductMetricsAggregatedDataCollector.recordData(key, amount);
    }
}
