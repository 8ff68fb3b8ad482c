package com.torneno.designdeploymentsapi;

import com.torneno.common.I18nUtils;
import com.torneno.common.LocaleUtils;
import com.torneno.common.webapi.WebApiErrorProperties;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.torneno.jsonrpc.JSONObject;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One routable endpoint of the deployment API. The servlet picks the first action whose pattern
 * matches the normalized path, checks the HTTP method, calls validateUserPermissions, and only
 * then calls execute.
 */
public interface DeploymentServletAction {
  Logger LOG = LoggerFactory.getLogger(DeploymentServletAction.class);
  String FORWARD_SLASH = "/";
  /**
   * Matches only "" and "/".
   */
  Pattern ROOT_QUERY_PATTERN = Pattern.compile("^/?$");
  String X_API_WARN = "X-API-WARN";
  /**
   * Sent in the X-API-WARN header only when isServletActionDeprecated returns true.
   */
  String X_API_WARN_HEADER_VALUE = "This API is deprecated and will be removed in a future release. "
    + "Use the v2 version of the API instead.";

  /**
   * The pattern to determine whether the current HTTP request is intended for this action.
   * @return The pattern that matches the request to this action.
   */
  Pattern getActionPathPattern();

  /**
   * The set of supported HTTP methods.
   * @return The set of supported HTTP methods.
   */
  Set<String> getSupportedMethods();

  /**
   * Executes the action defined in the request.
   * @param request The servlet request
   * @param response The servlet response used for notifying the request the result of the call (either with a redirect
   * on success or a error exception on failure).
   * @param subResourceQueryPath An extra path that is used as part of the query.
   * @param fileItems The uploaded file items parsed from the request, or null if none were parsed.
   * @throws IOException Any errors copying the import file to the temp directory.
   */
  void execute(final HttpServletRequest request, final HttpServletResponse response, final String subResourceQueryPath, final List<FileItem> fileItems)
     throws IOException;

  /**
   * Validate that the request can be made by the user in the current HTTP session. If not, then no deployment operations
   * should be executed by the user of the request.
   * @param request The servlet request
   * @param uriKey The extra HTTP path that is used as a resource key for the request.
   * @return The result from validating the request.
   */
  ValidationResult validateUserPermissions(final HttpServletRequest request, final String uriKey);

  /**
   * Validates that the sub-resource path following that root path can be used to query the resource.
   * @param subresourceQueryPath The sub-resource path after the root path for a given resource
   * @return True if the sub-resource path is valid for querying a root resource, false otherwise.
   */
  default boolean isValidResourceQueryPath(final String subresourceQueryPath) {
    // For example "" and "/" are valid while "/abc" is not; a null path throws.
    return ROOT_QUERY_PATTERN.matcher(subresourceQueryPath).matches();
  }

  /**
   * Checks whether the current servlet action is marked as deprecated.
   * @return True if the current servlet action is deprecated, false otherwise.
   */
  default boolean isServletActionDeprecated() {
    // Returning true adds the X-API-WARN header to responses written by
    // updateResponseWithErrorMessage and writeJsonToSuccessfulResponse; the static
    // updateResponseWithError never adds it.
    return false;
  }

  /**
   * Updates the response for a failing error request with the given status code and the error
   * included in a JSON object.
   * @param response The HTTP servlet response to update.
   * @param statusCode The status code for the response.
   * @param errorMessage The string to return as error message to the caller.
   */
  static void updateResponseWithError(final HttpServletResponse response, final int statusCode, final String errorMessage) {
    // A null message yields an empty JSON object "{}" as the body.
    JSONObject responseJson = new JSONObject();
    if(errorMessage != null) {
      responseJson.putOpt(ParameterConstants.ERROR_PARAM, errorMessage);
    }
    // Static because it runs before any action is known, as for 404 and 405, so the deprecation
    // header is never added here.
    writeJsonToFailedResponse(response, statusCode, responseJson, false);
  }

  /**
   * Updates the response for a failing error request by including a header with the status code and error code
   * update including the errors in a JSON object.
   * @param request The servlet request to process.
   * @param response The HTTP servlet response to update.
   * @param deploymentError The throw exception during processing of the request by this action.
   */
  default void updateResponseWithValidationException(final HttpServletRequest request, final HttpServletResponse response,
        final DeploymentEndpointValidationException deploymentError) {
    // Status, code and arguments all come from the exception; the message is localized with the
    // request locale.
    updateResponseWithErrorCode(request, response, deploymentError.getHttpStatus(), deploymentError.getErrorCode(), deploymentError.getNotLocalizedArguments());
  }

  /**
   * Logs the given Exception if it is not null and sets the status code for the response to
   * "Internal Server Error - 500" with a generic deployment error.
   * @param request The HTTP servlet request.
   * @param response The HTTP servlet response to update.
   * @param error The throw exception during processing of the request by this action (may be null).
   */
  default void updateResponseWithException(final HttpServletRequest request, final HttpServletResponse response,
        final Exception error) {
    // A null error still produces the generic 500 response, just without a log entry.
    if(error != null) {
      LOG.error("Failed to process the request {}: {}", request, error.getMessage(), error);
    }
    updateResponseWithErrorCode(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCode.EXTERNAL_DEPLOYMENT_GENERIC_ERROR);
  }

  /**
   * Sets the status code for the response to the given code. Localized error message will be added as the response.
   * @param request The HTTP servlet request.
   * @param response The HTTP servlet response to update.
   * @param statusCode The status code for the response.
   * @param errorCode The error code that will be used to generate a localized error message with potential arguments.
   * @param errorCodeArgs Arguments to set into the errorCode message (if any are needed).
   */
  default void updateResponseWithErrorCode(final HttpServletRequest request, final HttpServletResponse response,
        final int statusCode, final ErrorCode errorCode, final Object... errorCodeArgs) {
    // The message is formatted in the locale taken from the request header.
    String errorMessage = errorCode.getMessage(new LocaleFormatter(getLocaleForRequest(request)), errorCodeArgs);
    updateResponseWithErrorMessage(request, response, statusCode, errorCode, errorMessage);
  }

  /**
   * Sets the status code for the response to the given code. The raw error message give is added to the response.
   * @param request The HTTP servlet request.
   * @param response The HTTP servlet response to update.
   * @param statusCode The status code for the response.
   * @param errorCode The error code whose localized title and name are added to the response.
   * @param errorMessage The error message to add to the response.
   */
  default void updateResponseWithErrorMessage(final HttpServletRequest request, final HttpServletResponse response,
        final int statusCode, final ErrorCode errorCode, final String errorMessage) {
    JSONObject responseJson = new JSONObject();
    // The title is localized, the error field is errorCode.toString() and the resource is the
    // request URI.
    responseJson.putOpt(WebApiErrorProperties.TITLE.getProperty(), errorCode.getTitle(new LocaleFormatter(getLocaleForRequest(request))));
    responseJson.putOpt(WebApiErrorProperties.ERROR.getProperty(), errorCode.toString());
    responseJson.putOpt(WebApiErrorProperties.MESSAGE.getProperty(), errorMessage);
    responseJson.putOpt(WebApiErrorProperties.RESOURCE.getProperty(), request.getRequestURI());
    writeJsonToFailedResponse(response, statusCode, responseJson, isServletActionDeprecated());
  }

  /**
   * Writes the error JSON form for the deployment endpoint API to the failed response.
   * @param response The servlet response to write error messages into.
   * @param statusCode The HTTP status code.
   * @param responseJson The JSON generated for the response.
   */
  static void writeJsonToFailedResponse(final HttpServletResponse response, final int statusCode, final JSONObject responseJson,
        final boolean isDeprecatedServletAction) {
    // Closing the writer ends the response body, so nothing can be written to this response
    // afterwards; a failure is only logged and no status is set.
    try(PrintWriter out = response.getWriter()) {
      writeJsonToResponse(out, response, statusCode, responseJson, isDeprecatedServletAction);
    } catch (IOException error) {
      LOG.error("Failed to update HttpServletResponse: {}\n\nJSON:{}\n\nError: {}", response, responseJson.toString(), error.getMessage());
    }
  }

  /**
   * Writes the JSON response to the servlet response.
   * @param request The servlet request to process.
   * @param response The servlet response to write the JSON message into.
   * @param statusCode The HTTP status code.
   * @param responseJson The JSON generated for the response.
   */
  default void writeJsonToSuccessfulResponse(final HttpServletRequest request, final HttpServletResponse response,
        final int statusCode, final JSONObject responseJson) {
    try(PrintWriter out = response.getWriter()) {
      writeJsonToResponse(out, response, statusCode, responseJson, isServletActionDeprecated());
    } catch (IOException error) {
      LOG.error("Failed to update HttpServletResponse: {}\n\nJSON:{}\n\nError: {}", response, responseJson.toString(), error.getMessage());
      // On a writing failure it tries to replace the body with the generic 500 error.
      updateResponseWithErrorCode(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            ErrorCode.EXTERNAL_DEPLOYMENT_GENERIC_ERROR);
    }
  }

  /**
   * Writes the JSON response to the servlet response.
   * @param out The PrintsWriter with logic for writing to the response.
   * @param response The servlet response to write the JSON message into.
   * @param statusCode The HTTP status code.
   * @param responseJson The JSON generated for the response.
   */
  @SuppressFBWarnings("XSS_SERVLET")
  static void writeJsonToResponse(final PrintWriter out, final HttpServletResponse response, final int statusCode, final JSONObject responseJson,
        final boolean isDeprecatedServletAction) {
    // Status, content type and header are set after the body is printed; they only take effect
    // while that body is still buffered, so the flush has to stay last.
    out.print(responseJson.toString());
    response.setContentType("application/json");
    response.setStatus(statusCode);
    if(isDeprecatedServletAction) {
      response.addHeader(X_API_WARN, X_API_WARN_HEADER_VALUE);
    }
    out.flush();
  }

  /**
   * Get the locale for the user by requesting it from the HTTP Servlet Request.
   * @param request The HTTP servlet request to get the locale from.
   * @return The current locale for the user of the HTTP servlet request.
   */
  default Locale getLocaleForRequest(final HttpServletRequest request) {
    // The locale comes from the request header and is replaced by the primary locale when
    // I18nUtils rejects it.
    return I18nUtils.getPrimaryIfInvalid(LocaleUtils.getLocaleFromHeader(request));
  }

  /**
   * The version of the API that this action attempts to handle.
   * @return The version of the deployments API.
   */
  AbstractDeploymentServletVersion getDeploymentServletVersion();

  /**
   * Generates a relative url at the deployment base (/versionNumber/deployments/), utilizing the provided resourceUuid
   * as the suffix of the url. If the relative url ends with a '/', the generated url will only contain 1 trailing
   * forward slash.
   * @param relativeUrl - the relative url at the deployment base level
   * @param resourceUuid - the uuid to append to the end of the url
   * @return a url in the form of [deployment-base][relativeUrl']/[resourceUuid]/
   */
  default String generateResourceUrl(final String relativeUrl, final String resourceUuid) {
    // For example ("/v2/deployments", "abc") and ("/v2/deployments/", "abc") both give
    // "/v2/deployments/abc/", and an empty relative url gives "/abc/".
    StringBuilder urlBuilder = new StringBuilder(relativeUrl);
    if (!relativeUrl.endsWith(FORWARD_SLASH)) { // ensures we only end with one forward slash
      urlBuilder.append(FORWARD_SLASH);
    }

    return urlBuilder.append(resourceUuid).append(FORWARD_SLASH).toString();
  }

  /**
   * Generates a JSON object that indicates that a deployment action has been initiated.
   *
   * @param deploymentUuid - The UUID of the newly initiated deployment action request.
   * @param uri - The url for the given deployment in the given {@link HttpServletRequest}.
   * @return The results for requesting an import.
   */
  default JSONObject generateActionRequestResponse(final String deploymentUuid, final String uri) {
    JSONObject responseJson = new JSONObject();
    // Always reports IN_PROGRESS, since the response is sent while the action is still running;
    // the url points at the new resource with a trailing slash.
    responseJson.putOpt(ParameterConstants.STATUS_PARAM, Deployment.Status.IN_PROGRESS.name());
    responseJson.putOpt(ParameterConstants.UUID_PARAM, deploymentUuid);
    responseJson.putOpt(ParameterConstants.URL_PARAM, generateResourceUrl(uri, deploymentUuid));

    return responseJson;
  }
}
