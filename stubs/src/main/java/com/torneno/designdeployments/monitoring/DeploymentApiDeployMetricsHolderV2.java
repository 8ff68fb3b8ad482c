/* Stand-in for the host's metrics holder of one deployment API action. */
package com.torneno.designdeployments.monitoring;

public final class DeploymentApiDeployMetricsHolderV2 extends DeploymentApiMetricsHolder {
    private static final DeploymentApiDeployMetricsHolderV2 INSTANCE = new DeploymentApiDeployMetricsHolderV2();

    private DeploymentApiDeployMetricsHolderV2() {
        super("deployment_api_deploy_v2");
    }

    public static DeploymentApiMetricsHolder getInstance() {
        return INSTANCE;
    }
}
