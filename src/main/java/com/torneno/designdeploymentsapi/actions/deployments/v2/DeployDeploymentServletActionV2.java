/*
 * Binds the shared deploy action to version 2 of the deployments endpoint. The constructor passes
 * the collaborators and the version-2 descriptor to the base class, which performs the deploy.
 * This class adds only the version-2 deploy metrics holder.
 */
package com.torneno.designdeploymentsapi.actions.deployments.v2;

import com.torneno.ac.CollaborationConfiguration;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.monitoring.DeploymentApiDeployMetricsHolderV2;
import com.torneno.designdeployments.monitoring.DeploymentApiMetricsHolder;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.actions.deployments.AbstractDeployDeploymentServletAction;
import com.torneno.features.FeatureToggleClient;
import com.torneno.object.action.ImportDeploymentHelper;
import com.torneno.plugins.cfg.PluginConfigurationService;

public class DeployDeploymentServletActionV2 extends AbstractDeployDeploymentServletAction {

  /**
   * Static, so every version-2 deploy instance records into the same holder, kept apart from the
   * version-1 holder.
   */
  private static final DeploymentApiMetricsHolder metricsHolder = DeploymentApiDeployMetricsHolderV2.getInstance();

  public DeployDeploymentServletActionV2(DeploymentManager deploymentManager,
                                         AsyncTaskAgent asyncTaskAgent,
                                         CollaborationConfiguration collaborationConfiguration,
                                         FeatureToggleClient featureToggleClient,
                                         PluginConfigurationService pluginConfigurationService,
                                         ImportDeploymentHelper importDeploymentHelper,
                                         AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator) {
    // Apart from the metrics holder, this descriptor is the only difference from the version-1
    // deploy action. This class also does not override the deprecation flag.
    super(
        deploymentManager, asyncTaskAgent, collaborationConfiguration, DeploymentServletVersionV2.getDeploymentServletVersion(),
        featureToggleClient, pluginConfigurationService, importDeploymentHelper, adminConsoleDeploymentConfigurationValidator);
  }

  @Override
  public DeploymentApiMetricsHolder getMetricsHolder() {
    return metricsHolder;
  }
}
