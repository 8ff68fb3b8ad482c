package com.torneno.designdeploymentsapi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returned by validateUserPermissions; the servlet runs the action only when wasValid is true, and
 * otherwise lets this result write the error response.
 */
public interface ValidationResult {

  /**
   * Whether the validation was successful of not.
   * @return True if no errors were found and it was a successful validation, false otherwise.
   */
  boolean wasValid();

  /**
   * Adds error information to the HTTP response.
   * @param deploymentServletAction The servlet action with the request that has failed to validate.
   * @param request The HTTP Servlet request object.
   * @param response The HTTP Servlet response object.
   */
  void updateHttpResponseWithErrorInformation(DeploymentServletAction deploymentServletAction, HttpServletRequest request, HttpServletResponse response);
}
