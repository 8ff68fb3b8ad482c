package com.torneno.designdeploymentsapi;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An implementation for when the validation was about determining if the current user is the authenticate as user.
 */
public class ValidationResultForAuthenticateAsSetting implements ValidationResult {
  /**
   * True only when the current user's UUID equals the configured authenticate-as UUID.
   */
  private final boolean wasCurrentUserTheAuthenticateAsUser;

  public ValidationResultForAuthenticateAsSetting(final boolean wasCurrentUserTheAuthenticateAsUser) {
    this.wasCurrentUserTheAuthenticateAsUser = wasCurrentUserTheAuthenticateAsUser;
  }

  @Override
  public boolean wasValid() {
    // If the current user is the "authenticate as" user, then it was valid.
    return wasCurrentUserTheAuthenticateAsUser;
  }

  @Override
  public void updateHttpResponseWithErrorInformation(DeploymentServletAction deploymentServletAction,
      HttpServletRequest request, HttpServletResponse response) {
    // Always 403 with no message arguments, so the response does not name the configured user.
    deploymentServletAction.updateResponseWithErrorCode(request, response, HttpServletResponse.SC_FORBIDDEN,
        ErrorCode.EXTERNAL_DEPLOYMENT_AUTHENTICATE_AS_INVALID);
  }
}
