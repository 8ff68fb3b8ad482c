/*
 * Gives implementers one method that returns the deployment API metrics holder they expose.
 */
package com.torneno.designdeploymentsapi;

import com.torneno.designdeployments.monitoring.DeploymentApiMetricsHolder;

public interface DeploymentActionMetricsCollector {
  DeploymentApiMetricsHolder getMetricsHolder();
}
