package com.torneno.designdeploymentsapi;

/**
 * An interface for a specific type of deployment servlet action to implement.
 */
public interface SingleDeploymentServletAction extends DeploymentServletAction {
  /**
   * Fetches an enum representing the deployment action taken by the servlet action.
   * @return The {@link DeploymentActionType} of the servlet action.
   */
  DeploymentActionType getDeploymentActionType();
}
