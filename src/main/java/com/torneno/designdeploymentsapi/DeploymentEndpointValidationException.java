package com.torneno.designdeploymentsapi;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class DeploymentEndpointValidationException extends AppianException {
  /**
   * The HTTP status sent with the error, kept apart from the error code so one code can be
   * returned under different statuses.
   */
  private final int responseStatus;

  /**
   * A error condition that is for a specific client to take corrective actions.
   * @param responseStatus map to an HTTP Status as defined in the javax.servlet.http.HttpServletResponse.
   * @param errorCode A code with a client specific recovery error message.
   * @param cause The original exception.
   */
  public DeploymentEndpointValidationException(final int responseStatus, final ErrorCode errorCode, final Throwable cause) {
    super(errorCode, cause);
    this.responseStatus = responseStatus;
  }

  /**
   * A error condition that is for a specific client to take corrective actions.
   * @param responseStatus map to an HTTP Status as defined in the javax.servlet.http.HttpServletResponse.
   * @param errorCode A code with a client specific recovery error message.
   * @param errorCodeArgs Arguments for the error code message.
   */
  public DeploymentEndpointValidationException(final int responseStatus, final ErrorCode errorCode, final Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
    this.responseStatus = responseStatus;
  }

  /**
   * Get the arguments values for the error message that are not localized.
   * @return The values for the error message arguments.
   */
  public Object[] getNotLocalizedArguments() {
    // These raw values are formatted into the localized message when
    // updateResponseWithValidationException builds the response.
    return getErrorCodeArguments();
  }

  public int getHttpStatus() {
    return responseStatus;
  }
}
