/* Stand-in for the host's metrics holder of one deployment API action. */
package com.torneno.designdeployments.monitoring;

public final class DeploymentApiExportMetricsHolderV2 extends DeploymentApiMetricsHolder {
    private static final DeploymentApiExportMetricsHolderV2 INSTANCE = new DeploymentApiExportMetricsHolderV2();

    private DeploymentApiExportMetricsHolderV2() {
        super("deployment_api_export_v2");
    }

    public static DeploymentApiMetricsHolder getInstance() {
        return INSTANCE;
    }
}
