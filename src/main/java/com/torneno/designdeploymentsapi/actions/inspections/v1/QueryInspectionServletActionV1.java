/*
 * Binds the query-inspection action to version 1 of the inspections servlet and flags it
 * deprecated. Unlike InspectionServletActionV1, it takes no collaboration configuration and does
 * not override getMetricsHolder.
 */
package com.torneno.designdeploymentsapi.actions.inspections.v1;

import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.actions.inspections.AbstractQueryInspectionServletAction;
import com.torneno.features.FeatureToggleClient;

public class QueryInspectionServletActionV1 extends AbstractQueryInspectionServletAction {
  public QueryInspectionServletActionV1(DeploymentDocumentManager deploymentDocumentManager,
                                        AsyncTaskAgent asyncTaskAgent, FeatureToggleClient featureToggleClient,
                                        AdminConsoleDeploymentConfigurationValidator
                                            adminConsoleDeploymentConfigurationValidator) {
    // Passes the same V1 version object that InspectionServletActionV1 uses, so both V1 actions
    // carry one shared descriptor.
    super(
        deploymentDocumentManager, asyncTaskAgent, InspectionServletVersionV1.getDeploymentServletVersion(),
        featureToggleClient, adminConsoleDeploymentConfigurationValidator);
  }

  /**
   * Always true, so this V1 query action reports itself as deprecated.
   */
  @Override
  public boolean isServletActionDeprecated() {
    return true;
  }
}
