/*
 * A validation result that always fails. When asked, it writes a 403 Forbidden error response
 * through the given action and passes the rejected deployment UUID as the error message argument.
 */
package com.torneno.designdeploymentsapi;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An implementation for when the deployment id is not a valid deployment id (deployment entity was not found).
 */
public class ValidationResultForInvalidDeployment implements ValidationResult {
  private final String invalidDeploymentUuid;

  public ValidationResultForInvalidDeployment(final String invalidDeploymentUuid) {
    this.invalidDeploymentUuid = invalidDeploymentUuid;
  }

  @Override
  public boolean wasValid() {
    // Unconditionally false, so a caller that checks wasValid always takes the error path.
    return false;
  }

  @Override
  public void updateHttpResponseWithErrorInformation(DeploymentServletAction deploymentServletAction,
      HttpServletRequest request, HttpServletResponse response) {
    // An unknown deployment UUID gets the same 403 status and error code as a failed deployment
    // permissions check.
    deploymentServletAction.updateResponseWithErrorCode(request, response, HttpServletResponse.SC_FORBIDDEN,
        ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_UUID, invalidDeploymentUuid);
  }
}
