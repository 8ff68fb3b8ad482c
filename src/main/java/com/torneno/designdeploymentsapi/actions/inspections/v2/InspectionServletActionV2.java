/*
 * Binds the shared inspection action to version 2 of the inspections servlet and records into a V2
 * inspect metrics holder rather than the one the V1 action uses. Unlike the V1 actions, it does
 * not override isServletActionDeprecated.
 */
package com.torneno.designdeploymentsapi.actions.inspections.v2;

import com.torneno.ac.CollaborationConfiguration;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.monitoring.DeploymentApiInspectMetricsHolderV2;
import com.torneno.designdeployments.monitoring.DeploymentApiMetricsHolder;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.actions.inspections.AbstractInspectionServletAction;
import com.torneno.features.FeatureToggleClient;

public class InspectionServletActionV2 extends AbstractInspectionServletAction {
  /**
   * Static, so it is fetched once at class initialisation and shared by every instance. It comes
   * from the V2 holder class, not the V1 one.
   */
  private static final DeploymentApiMetricsHolder metricsHolder = DeploymentApiInspectMetricsHolderV2.getInstance();

  public InspectionServletActionV2(DeploymentDocumentManager deploymentDocumentManager, AsyncTaskAgent asyncTaskAgent,
                                   CollaborationConfiguration collaborationConfiguration,
                                   FeatureToggleClient featureToggleClient,
                                   AdminConsoleDeploymentConfigurationValidator
                                       adminConsoleDeploymentConfigurationValidator) {
    // Passing the version-2 descriptor here is the only thing in its constructor that separates
    // this action from InspectionServletActionV1.
    super(
        deploymentDocumentManager, asyncTaskAgent, collaborationConfiguration,
        InspectionServletVersionV2.getDeploymentServletVersion(), featureToggleClient,
        adminConsoleDeploymentConfigurationValidator);
  }

  @Override
  public DeploymentApiMetricsHolder getMetricsHolder() {
    return metricsHolder;
  }
}
