package com.torneno.designdeploymentsapi;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An implementation for when the validation was about the permissions for a deployment.
 */
public class ValidationResultForDeploymentPermissions implements ValidationResult {
  private final boolean userHasPermissions;
  /**
   * Used only to fill the error message when validation fails.
   */
  private final String deploymentUuid;

  public ValidationResultForDeploymentPermissions(final boolean userHasPermissions, final String deploymentUuid) {
    this.userHasPermissions = userHasPermissions;
    this.deploymentUuid = deploymentUuid;
  }

  @Override
  public boolean wasValid() {
    // If the user has permissions for the deployment, then it was valid.
    return userHasPermissions;
  }

  @Override
  public void updateHttpResponseWithErrorInformation(DeploymentServletAction deploymentServletAction,
      HttpServletRequest request, HttpServletResponse response) {
    // Same 403 status and error code as for an unknown deployment, so the response does not tell a
    // missing deployment from one the user cannot access.
    deploymentServletAction.updateResponseWithErrorCode(request, response, HttpServletResponse.SC_FORBIDDEN,
        ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_UUID, deploymentUuid);
  }
}
