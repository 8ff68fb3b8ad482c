/*
 * Binds the shared deploy action to version 1 of the deployments endpoint. The constructor hands
 * its collaborators and the version-1 descriptor to the base class, which does the deploy work.
 * This class only supplies the metrics holder and reports the action as deprecated.
 */
package com.torneno.designdeploymentsapi.actions.deployments.v1;

import com.torneno.ac.CollaborationConfiguration;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.monitoring.DeploymentApiDeployMetricsHolder;
import com.torneno.designdeployments.monitoring.DeploymentApiMetricsHolder;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.actions.deployments.AbstractDeployDeploymentServletAction;
import com.torneno.features.FeatureToggleClient;
import com.torneno.object.action.ImportDeploymentHelper;
import com.torneno.plugins.cfg.PluginConfigurationService;

public class DeployDeploymentServletActionV1 extends AbstractDeployDeploymentServletAction {

  /**
   * One holder for the whole class, shared by every instance. The version-2 deploy action reports
   * to its own holder, so version-1 deploy traffic is recorded separately.
   */
  private static final DeploymentApiMetricsHolder metricsHolder = DeploymentApiDeployMetricsHolder.getInstance();

  public DeployDeploymentServletActionV1(DeploymentManager deploymentManager,
                                         AsyncTaskAgent asyncTaskAgent,
                                         CollaborationConfiguration collaborationConfiguration,
                                         FeatureToggleClient featureToggleClient,
                                         PluginConfigurationService pluginConfigurationService,
                                         ImportDeploymentHelper importDeploymentHelper,
                                         AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator) {
    super(deploymentManager, asyncTaskAgent, collaborationConfiguration, DeploymentServletVersionV1.getDeploymentServletVersion(), featureToggleClient,
        pluginConfigurationService, importDeploymentHelper, adminConsoleDeploymentConfigurationValidator);
  }

  @Override
  public DeploymentApiMetricsHolder getMetricsHolder() {
    return metricsHolder;
  }

  @Override
  public boolean isServletActionDeprecated() {
    // Always true for this version; the version-2 deploy action does not override this method.
    return true;
  }
}
