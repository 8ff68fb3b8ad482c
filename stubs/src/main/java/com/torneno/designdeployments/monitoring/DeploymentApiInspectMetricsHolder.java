/* Stand-in for the host's metrics holder of one deployment API action. */
package com.torneno.designdeployments.monitoring;

public final class DeploymentApiInspectMetricsHolder extends DeploymentApiMetricsHolder {
    private static final DeploymentApiInspectMetricsHolder INSTANCE = new DeploymentApiInspectMetricsHolder();

    private DeploymentApiInspectMetricsHolder() {
        super("deployment_api_inspect");
    }

    public static DeploymentApiMetricsHolder getInstance() {
        return INSTANCE;
    }
}
