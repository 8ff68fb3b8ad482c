/*
 * Binds the shared inspection action to version 1 of the inspections servlet, gives it the V1
 * inspect metrics holder and reports it as deprecated. Everything else comes from
 * AbstractInspectionServletAction. Its constructor differs from InspectionServletActionV2's only
 * in the version object it passes up.
 */
package com.torneno.designdeploymentsapi.actions.inspections.v1;

import com.torneno.ac.CollaborationConfiguration;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.monitoring.DeploymentApiInspectMetricsHolder;
import com.torneno.designdeployments.monitoring.DeploymentApiMetricsHolder;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.actions.inspections.AbstractInspectionServletAction;
import com.torneno.features.FeatureToggleClient;

public class InspectionServletActionV1 extends AbstractInspectionServletAction {
  /**
   * Static, so every instance of this action shares one holder, fetched once when the class
   * initialises.
   */
  private static final DeploymentApiMetricsHolder metricsHolder = DeploymentApiInspectMetricsHolder.getInstance();

  public InspectionServletActionV1(DeploymentDocumentManager deploymentDocumentManager, AsyncTaskAgent asyncTaskAgent,
                                   CollaborationConfiguration collaborationConfiguration,
                                   FeatureToggleClient featureToggleClient,
                                   AdminConsoleDeploymentConfigurationValidator
                                       adminConsoleDeploymentConfigurationValidator) {
    // The V1 version object passed here is what ties this action to version 1. The other arguments
    // are handed through unchanged.
    super(
        deploymentDocumentManager, asyncTaskAgent, collaborationConfiguration,
        InspectionServletVersionV1.getDeploymentServletVersion(), featureToggleClient,
        adminConsoleDeploymentConfigurationValidator);
  }

  @Override
  public DeploymentApiMetricsHolder getMetricsHolder() {
    return metricsHolder;
  }

  /**
   * Always true, which flags this V1 endpoint as deprecated. InspectionServletActionV2 leaves this
   * method to its base class.
   */
  @Override
  public boolean isServletActionDeprecated() {
    return true;
  }
}
