package com.torneno.designdeploymentsapi;

import com.torneno.designdeploymentsapi.actions.exporthistory.ExportToExcelDeploymentServletActionV2;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.file.validator.ValidatingServletFileUpload;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The servlet for receiving external package deployment requests.
 * <p>
 * The servlet is intended for handling external deployment requests and routing them to the proper handler for the
 * request. There are two levels of routing for handling those requests:
 * <ol>
 *   <li>
 *     A base routing based on the current signature of the API that is exposed. For example, there are "v1" and "v2"
 *     version of the external package API, which we handle differently.
 *   </li>
 *   <li>
 *     After the handler for the API is determined, a method is called on the handler to perform the deployment
 *     operation for the request.
 *   </li>
 * </ol>
 * <p>
 * This servlet is intended to do the base routing and then delegate the approapriate requests to the handler for
 * updating the HTTP response.
 * <p>
 * If the endpoint for the certain request is not found, we will result in a HTTP Status 404. If the request is routable
 * but not a HTTP Method not supported by the requested action, then the result will be a HTTP Status 405. If the user is
 * not authorized to execute the request, this should result in a HTTP Status 403 and the errors should be described in
 * the response. If the action supports specific error conditions that a client should be expected to handle, then the
 * error should be returned in a consistent manner with HTTP Status and body.
 * @see DeploymentServletAction
 */
public class DeploymentManagementServlet extends HttpServlet {
  private static final Logger LOG = LoggerFactory.getLogger(DeploymentManagementServlet.class);
  private static final String MULTIPART_FORM_DATA = "multipart/form-data";

  /**
   * Transient because HttpServlet is serializable; both fields are rebuilt in init rather than
   * serialized.
   */
  private transient Collection<DeploymentServletAction> actions;
  private transient ValidatingServletFileUpload validatingServletFileUpload;

  @Override
  public void init() {
    WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
    // Every DeploymentServletAction bean in the Spring context becomes routable; this collection's
    // iteration order decides which action wins when several patterns match one path.
    actions = context.getBeansOfType(DeploymentServletAction.class).values();
    DiskFileItemFactory factory = new DiskFileItemFactory();
    // A threshold of zero writes every uploaded item to disk, whatever its size, instead of
    // holding it in memory.
    factory.setSizeThreshold(0);
    SecurityContextProvider securityContextProvider = context.getBean(SecurityContextProvider.class);
    validatingServletFileUpload = new ValidatingServletFileUpload(factory, getServletContext(), securityContextProvider, false);
  }

  @Override
  protected void service(final HttpServletRequest request, final HttpServletResponse response) {
    // Checked on every request before any routing, so with the toggle off every path answers 404
    // with an empty body.
    FeatureToggleConfiguration featureToggleConfiguration = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    if (!featureToggleConfiguration.isDeploymentEndpointEnabled()) {
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    try {
      final String pathInfo = calculatePathInfo(request);

      final DeploymentServletAction deploymentServletAction = getActionFromPath(pathInfo);
      handleDeploymentServletAction(deploymentServletAction, request, response, pathInfo);
    } catch (Exception error) {
      LOG.error("Failed to process the request {}: {}", request, error.getMessage(), error);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  /**
   * Following the Spring MVC Controller endpoints, append a '/' to the end of the HTTP request path to standardize the
   * format for determining the specific action based off the regular expression from each action.
   * @param request The HTTP servlet request.
   * @return A String with a '/' appended to the end of the current HTTP servlet pathInfo for the current request.
   */
  private String calculatePathInfo(final HttpServletRequest request) {
    final StringBuilder pathToActionKey = new StringBuilder();

    // A null pathInfo, from a request to the servlet root, becomes "" and then "/".
    final String pathInfo = StringUtils.defaultString(request.getPathInfo());
    pathToActionKey.append(pathInfo);
    // For example "/v2/deployments" becomes "/v2/deployments/" while "/v2/deployments/" stays as
    // is, so action patterns only need the trailing-slash form.
    if(!pathInfo.endsWith(DeploymentServletAction.FORWARD_SLASH)) {
      pathToActionKey.append('/');
    }

    return pathToActionKey.toString();
  }

  /**
   * Determine the right request action to be processing
   * @param pathToActionKey A key to determine the request's server servlet action.
   * @return The server servlet action for processing the request, null if an action was not found.
   */
  private DeploymentServletAction getActionFromPath(final String pathToActionKey) {
    // The first matching action wins; later actions are never tried for that path.
    for(DeploymentServletAction action : actions) {
      if(action.getActionPathPattern().matcher(pathToActionKey).matches()) {
        return action;
      }
    }
    return null;
  }

  /**
   * Perform the routable HTTP actions that only deal with routing the request.
   * @param deploymentServletAction The base deployment action to be applied for the request.
   * @param request The HTTP request to handle.
   * @param response The HTTP response to generate for the request.
   * @param pathInfo The path info from the servlet request
   * @throws IOException If the response body or headers cannot be updated.
   */
  private void handleDeploymentServletAction(final DeploymentServletAction deploymentServletAction,
      final HttpServletRequest request, final HttpServletResponse response, final String pathInfo)
     throws IOException, FileUploadException {

    // Order of checks is 404 for an unknown path, then 405 for a wrong method, then the permission
    // check, so an unknown path never reaches validation.
    if(deploymentServletAction == null) {
      DeploymentServletAction.updateResponseWithError(response, HttpServletResponse.SC_NOT_FOUND,
            "The request '" + pathInfo + "' is not supported.");
      return;
    }

    // The method check comes before permission validation, so a wrong method gets 405 without
    // consulting the user's permissions.
    if(!deploymentServletAction.getSupportedMethods().contains(request.getMethod())) {
      DeploymentServletAction.updateResponseWithError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            "The request '" + pathInfo + "' made with the HTTP method '" + request.getMethod()
                  + "' is not supported.");
      return;
    }

    authenticateAndExecuteServletAction(deploymentServletAction, request, response, pathInfo, validatingServletFileUpload);
  }

  /**
   * Perform the actions needed to authenticate the current user has the execute permissions and then execute the appropriate action.
   * Also performs validation on the format of the file upload if one occurred.
   * @param deploymentServletAction - The API action
   * @param request - The HTTP request to handle.
   * @param response - The HTTP response to generate for the request.
   * @param pathInfo - The path info from the servlet request.
   * @param validatingServletFileUpload - The ValidatingServletFileUpload for parsing the request from deployments/external API endpoints.
   * @throws IOException If the response body or headers cannot be updated.
   */
  static void authenticateAndExecuteServletAction(final DeploymentServletAction deploymentServletAction,
      final HttpServletRequest request, final HttpServletResponse response, final String pathInfo,
      final ValidatingServletFileUpload validatingServletFileUpload)
     throws IOException, FileUploadException {

    // Permissions are validated before the body is parsed, so an unauthorized request never has
    // its upload written to disk.
    ValidationResult validationResult = deploymentServletAction.validateUserPermissions(request, pathInfo);

    if(validationResult.wasValid()) {
      List<FileItem> fileItems = null;
      // Only POST bodies are parsed as multipart; ExportToExcelDeploymentServletActionV2 is
      // exempt, and it and every non-POST action receive null file items.
      if (HttpMethod.POST.name().equals(request.getMethod())
            && !(deploymentServletAction instanceof ExportToExcelDeploymentServletActionV2)) {
        String actualContentType = request.getContentType();
        // A prefix match lets parameters through, so "multipart/form-data; boundary=x" passes; the
        // match is case-sensitive.
        if (actualContentType == null || !actualContentType.startsWith(MULTIPART_FORM_DATA)) {
          deploymentServletAction.updateResponseWithErrorCode(request, response, HttpServletResponse.SC_BAD_REQUEST,
                ErrorCode.EXTERNAL_EXPORT_INVALID_CONTENT_TYPE, MULTIPART_FORM_DATA);
          return;
        }
        fileItems = validatingServletFileUpload.parseRequest(request, response);
      }
      deploymentServletAction.execute(request, response, pathInfo, fileItems);
    } else {
      // The result writes the error response itself, and execute never runs for this request.
      validationResult.updateHttpResponseWithErrorInformation(deploymentServletAction, request, response);
      LOG.error("Current user is not authorized to call the request: {}", request);
    }
  }
}
