/* Stand-in for the host's metrics holder of one deployment API action. */
package com.torneno.designdeployments.monitoring;

public final class DeploymentApiPackagesMetricsHolderV2 extends DeploymentApiMetricsHolder {
    private static final DeploymentApiPackagesMetricsHolderV2 INSTANCE = new DeploymentApiPackagesMetricsHolderV2();

    private DeploymentApiPackagesMetricsHolderV2() {
        super("deployment_api_packages_v2");
    }

    public static DeploymentApiMetricsHolder getInstance() {
        return INSTANCE;
    }
}
