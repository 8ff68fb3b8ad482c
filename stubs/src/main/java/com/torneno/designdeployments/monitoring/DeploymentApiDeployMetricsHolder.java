/* Stand-in for the host's metrics holder of one deployment API action. */
package com.torneno.designdeployments.monitoring;

public final class DeploymentApiDeployMetricsHolder extends DeploymentApiMetricsHolder {
    private static final DeploymentApiDeployMetricsHolder INSTANCE = new DeploymentApiDeployMetricsHolder();

    private DeploymentApiDeployMetricsHolder() {
        super("deployment_api_deploy");
    }

    public static DeploymentApiMetricsHolder getInstance() {
        return INSTANCE;
    }
}
