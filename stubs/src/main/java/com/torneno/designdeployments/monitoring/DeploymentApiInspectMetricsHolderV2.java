/* Stand-in for the host's metrics holder of one deployment API action. */
package com.torneno.designdeployments.monitoring;

public final class DeploymentApiInspectMetricsHolderV2 extends DeploymentApiMetricsHolder {
    private static final DeploymentApiInspectMetricsHolderV2 INSTANCE = new DeploymentApiInspectMetricsHolderV2();

    private DeploymentApiInspectMetricsHolderV2() {
        super("deployment_api_inspect_v2");
    }

    public static DeploymentApiMetricsHolder getInstance() {
        return INSTANCE;
    }
}
