/* Stand-in for the host's metrics of a deployment API action: a latency histogram and an error counter. */
package com.torneno.designdeployments.monitoring;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public class DeploymentApiMetricsHolder {
    private final Histogram latencyHistogram;
    private final Counter errorCounter;

    protected DeploymentApiMetricsHolder(String name) {
        latencyHistogram = Histogram.build(name + "_latency_seconds", "Latency of " + name).register();
        errorCounter = Counter.build(name + "_errors_total", "Errors of " + name).register();
    }

    public Histogram getLatencyHistogram() {
        return latencyHistogram;
    }

    public Counter getErrorCounter() {
        return errorCounter;
    }
}
