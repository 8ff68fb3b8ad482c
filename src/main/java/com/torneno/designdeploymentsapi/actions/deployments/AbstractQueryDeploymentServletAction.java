/*
 * Serves GET queries on one existing deployment, addressed as the deployment base URL, then a
 * deployment UUID, then a query path. validateUserPermissions and execute both split the path with
 * the same pattern built in the constructor. execute answers 403 unless incoming external
 * deployments are allowed, then safeExecute lets handleQuery pick a writer: JSON status for
 * resource paths, or the log document for "/log/". Each writer runs through processGetRequest,
 * which loads the deployment as admin and answers 404 if it is missing. Subclasses can extend
 * handleQuery and reuse the document, decrypted ICF and count helpers.
 */
package com.torneno.designdeploymentsapi.actions.deployments;

import com.torneno.applications.ImportDetails;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.portable.cdt.HttpMethod;
import com.torneno.designdeployments.icf.RemoveSensitiveValuesFromIcf;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DeploymentServiceSecurity;
import com.torneno.designdeployments.service.IcfDocumentAndData;
import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.DeploymentActionType;
import com.torneno.designdeploymentsapi.DeploymentServletAction;
import com.torneno.designdeploymentsapi.SingleDeploymentServletAction;
import com.torneno.designdeploymentsapi.ValidationResult;
import com.torneno.designdeploymentsapi.ValidationResultForAuthenticateAsSetting;
import com.torneno.designdeploymentsapi.ValidationResultForDeploymentPermissions;
import com.torneno.designdeploymentsapi.ValidationResultForInvalidDeployment;
import com.torneno.designdeploymentsapi.utils.EndpointMetricsConstants;
import com.torneno.designdeploymentsapi.utils.HttpConstants;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.Haul;
import com.torneno.jsonrpc.JSONObject;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.authz.AuthorizationException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.knowledge.Document;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all incoming GET requests for querying an existing deployment.
 */
public abstract class AbstractQueryDeploymentServletAction implements SingleDeploymentServletAction {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractQueryDeploymentServletAction.class);

  /**
   * Matched with equals in handleQuery, so only the exact path with both slashes selects the log;
   * it is also appended to the request URL to build the advertised log URL.
   */
  public static final String LOG_QUERY_OPTION = "/log/";

  private static final Set<String> ACTION_METHODS =
      Collections.singleton(HttpMethod.GET.name());

  /**
   * Passed as numFailed to getJson to leave out the failed key, so this value is never written out
   * as a count.
   */
  private static final int DO_NOT_INCLUDE_FAILED_COUNT_SENTINEL = Integer.MIN_VALUE;

  protected final DeploymentManager deploymentManager;
  private final Pattern queryDeploymentActionPattern;
  private final AbstractDeploymentServletVersion deploymentServletVersion;
  private final RemoveSensitiveValuesFromIcf removeSensitiveValuesFromIcf;
  protected final FeatureToggleClient featureToggleClient;
  protected final AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator;
  protected final SecurityEscalator securityEscalator;

  protected AbstractQueryDeploymentServletAction(DeploymentManager deploymentManager,
      AbstractDeploymentServletVersion deploymentServletVersion, FeatureToggleClient featureToggleClient,
      AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator,
      RemoveSensitiveValuesFromIcf removeSensitiveValuesFromIcf,
      SecurityEscalator securityEscalator) {
    this.deploymentManager = deploymentManager;
    this.deploymentServletVersion = deploymentServletVersion;
    // The base URL is joined into the regex unquoted. deploymentUuid takes one segment without a
    // slash, and queryPath takes the rest from the next slash on. For example, base "/d/" and path
    // "/d/abc/log/" give "abc" and "/log/". A path that ends right after the UUID does not match.
    this.queryDeploymentActionPattern = Pattern.compile("^" + deploymentServletVersion.getDeploymentBaseUrl() + "(?<deploymentUuid>[^/]+)(?<queryPath>/.*)$");
    this.featureToggleClient = featureToggleClient;
    this.adminConsoleDeploymentConfigurationValidator = adminConsoleDeploymentConfigurationValidator;
    this.removeSensitiveValuesFromIcf = removeSensitiveValuesFromIcf;
    this.securityEscalator = securityEscalator;
  }

  @Override
  public Pattern getActionPathPattern() { return this.queryDeploymentActionPattern; }

  String getBaseUrl() { return this.deploymentServletVersion.getDeploymentBaseUrl(); }

  @Override
  public final DeploymentActionType getDeploymentActionType() {
    return DeploymentActionType.QUERY_DEPLOYMENT;
  }

  @Override
  public final Set<String> getSupportedMethods() { return ACTION_METHODS; }

  @Override
  public ValidationResult validateUserPermissions(final HttpServletRequest request, final String pathToActionKey) {

    // The authenticate-as user passes before any lookup, so even an unknown UUID passes here;
    // processGetRequest later answers 404 for it.
    if(this.adminConsoleDeploymentConfigurationValidator.validateCurrentUserIsAuthenticateAsUser().wasValid())
      return new ValidationResultForAuthenticateAsSetting(true);

    // Throws IllegalStateException if the path does not match the action pattern.
    final String deploymentUuid = new ParsedUrl(pathToActionKey).deploymentUuid;
    final DeploymentService deploymentService = this.deploymentManager.getDeploymentService();
    // Looked up as the calling user, unlike processGetRequest, which escalates to admin.
    final Deployment deployment = deploymentService.get(deploymentUuid);

    // A missing deployment yields an invalid-deployment result rather than a permission failure.
    if (deployment == null) {
      return new ValidationResultForInvalidDeployment(deploymentUuid);
    }

    try {
      // VIEWER is the least role that lets a caller query a deployment.
      deploymentService.checkSufficientPrivileges(deployment, DeploymentServiceSecurity.Role.VIEWER);
      return new ValidationResultForDeploymentPermissions(true, deploymentUuid);
    } catch (final InsufficientPrivilegesException exception) {
      return new ValidationResultForDeploymentPermissions(false, deploymentUuid);
    } catch (final AppianRuntimeException runtimeException) {
      if (runtimeException.toAppianException() instanceof AuthorizationException) {
        // An authorization failure is reported as missing permissions
        return new ValidationResultForDeploymentPermissions(false, deploymentUuid);
      } else {
        // Any other runtime failure propagates unchanged to the caller.
        throw runtimeException;
      }
    }
  }

  @Override
  public void execute(HttpServletRequest request, HttpServletResponse response, String pathToActionKey, List<FileItem> fileItems) {
    // Checked before the path is parsed; the refusal carries the local environment name as its
    // detail.
    if(!this.adminConsoleDeploymentConfigurationValidator.doesAllowIncomingExternalDeployments()) {
      updateResponseWithErrorCode(request, response, HttpServletResponse.SC_FORBIDDEN,
          ErrorCode.EXTERNAL_DEPLOYMENT_NOT_ENABLED, this.deploymentManager.getDeploymentDocumentManager().getLocalEnvironmentName());
    } else {
      safeExecute(request, response, pathToActionKey);
    }
  }

  protected void safeExecute(HttpServletRequest request, HttpServletResponse response, String pathToActionKey) {
    // Any Exception, including a failed reparse or a writer error, is handed to
    // updateResponseWithException instead of escaping.
    try {

      final ParsedUrl parsedUrl = new ParsedUrl(pathToActionKey);
      // false means no branch handled the path, so the 404 message names both the query path and
      // the full path info.
      if (!handleQuery(request, response, parsedUrl.deploymentUuid, parsedUrl.queryPath)) {
        DeploymentServletAction.updateResponseWithError(
            response,
            HttpServletResponse.SC_NOT_FOUND,
            "The attribute '" + parsedUrl.queryPath + "' requested in '" + request.getPathInfo() + "' is not supported.");
      }

    } catch (Exception error) {
      updateResponseWithException(request, response, error);
    }
  }

  @FunctionalInterface
  public interface GetCallableFunction {
    /**
     * Receives the deployment that processGetRequest has already loaded, so implementations never
     * see null.
     */
    void updateResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Deployment deployment, String requestUrl, String queryPath);
  }

  @Override
  public AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return this.deploymentServletVersion;
  }

  /**
   * The resource-path check runs before the log comparison. The return value tells safeExecute
   * whether any writer ran; subclasses override this to add query paths.
   */
  protected boolean handleQuery(HttpServletRequest request, HttpServletResponse response, String deploymentUuid, String queryPath) {
    final String requestUrl = request.getRequestURL().toString();

    boolean isQuerySupported = false;

    if (isValidResourceQueryPath(queryPath)) {
      processGetRequest(request, response, deploymentUuid, requestUrl, queryPath, this::writeStatusToResponse);
      isQuerySupported = true;
    } else if (LOG_QUERY_OPTION.equals(queryPath)) {
      processGetRequest(request, response, deploymentUuid, requestUrl, queryPath, this::writeDeploymentLogToResponse);
      isQuerySupported = true;
    }
    return isQuerySupported;
  }

  protected final void processGetRequest(HttpServletRequest request, HttpServletResponse response, String deploymentUuid, String requestUrl, String queryPath,
                                   GetCallableFunction getCallableFunction) {

    // The lookup runs as admin, so it does not depend on the caller's own rights. A null result
    // answers 404 with EXTERNAL_DEPLOYMENT_INVALID_UUID, and the writer is not called.
    final Deployment deployment = securityEscalator.runAsAdmin(() -> deploymentManager.getDeploymentService().get(deploymentUuid));

    if (deployment != null) {
      getCallableFunction.updateResponse(request, response, deployment, requestUrl, queryPath);
    } else {
      updateResponseWithErrorCode(request, response, HttpServletResponse.SC_NOT_FOUND, ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_UUID,
          deploymentUuid);
    }
  }

  /**
   * A null id skips the lookup. If the id is null or the document does not resolve, the response
   * is a logged 404 naming tracingDocumentName; otherwise the document is streamed with the given
   * content type.
   */
  protected final void writeDocumentToResponse(HttpServletResponse response, Deployment deployment,
                                             String contentType, Long documentId, String tracingDocumentName) {
    Document doc = null;
    if(documentId != null) {
      doc = securityEscalator.runAsAdmin(() -> this.deploymentManager.getDeploymentDocumentManager().resolveDocument(documentId));
    }

    if (doc == null) {
      handleNullDocument(response, deployment, tracingDocumentName);
    } else {
      writeFileToResponse(response, doc, contentType);
    }
  }

  protected final void writeDecryptedIcfToResponse(HttpServletResponse response, Deployment deployment, IcfDocumentAndData decryptedIcf) {
    // A missing wrapper or missing ICF document gives a logged 404 traced as "icf".
    if (decryptedIcf != null && decryptedIcf.getIcfDoc() != null) {

      try {

        final Document icfDoc = decryptedIcf.getIcfDoc();
        // The attachment name comes from the ICF document, while the bytes come from the decrypted
        // data.
        setContentTypeAndHeaderForDocument(response, "text/plain", icfDoc);

        // Sensitive values are only kept for the configured "authenticate as" user
        if(this.adminConsoleDeploymentConfigurationValidator.validateCurrentUserIsAuthenticateAsUser().wasValid()) {
          response.getOutputStream().write(decryptedIcf.getData());
        } else {
          // Every other caller receives the bytes after removeSensitiveValuesFromIcf has processed
          // them.
          byte[] sanitizedIcfDocAsBytes = removeSensitiveValuesFromIcf.execute(decryptedIcf.getData());
          response.getOutputStream().write(sanitizedIcfDocAsBytes);
        }
        response.setStatus(HttpServletResponse.SC_OK);
      } catch (IOException e) {
        // A write failure is logged and answered with 500.
        handleDocumentWriteFailure(response, e);
      }

    } else {
      handleNullDocument(response, deployment, "icf");
    }

  }

  /**
   *
   * Writes the status of the deployment to an HttpServletResponse.
   *
   */
  protected void writeStatusToResponse(HttpServletRequest request, HttpServletResponse response, Deployment deployment, String requestUrl, String queryPath) {
    // Passes false, so when a summary exists the log URL is nested inside it instead of at the top
    // level.
    writeStatusToResponseInternal(request, response, deployment, requestUrl, queryPath, false);
  }

  /**
   * The log URL is written exactly once. With import details and false it goes in the summary; in
   * every other case it goes at the top level, and the summary is built without it.
   */
  protected final void writeStatusToResponseInternal(HttpServletRequest request, HttpServletResponse response, Deployment deployment, String requestUrl, String queryPath, boolean shouldWriteLogUrlToTopLevel) {

    // Only incoming deployments count toward the status-by-UUID metric.
    if (isIncomingDeployment(deployment)) {
      ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.DEPLOYMENT_STATUS_REQUESTED_BY_UUID_METRIC_KEY);
    }

    final Deployment.Status deploymentStatus = deployment.getStatus();
    final JSONObject responseJson = new JSONObject();
    responseJson.putOpt(ParameterConstants.STATUS_PARAM, deploymentStatus.name());

    final boolean doesDeploymentHaveImportDetails = doesDeploymentHaveImportDetails(deployment);
    if(doesDeploymentHaveImportDetails) {
      responseJson.put(ParameterConstants.SUMMARY_PARAM, constructDeploymentSummary(deployment, requestUrl, !shouldWriteLogUrlToTopLevel));
    }
    if(!doesDeploymentHaveImportDetails || shouldWriteLogUrlToTopLevel) {
      responseJson.putOpt(ParameterConstants.DEPLOYMENT_LOG_URL_PARAM, getDeploymentResourceUrl(requestUrl, LOG_QUERY_OPTION));
    }

    writeJsonToSuccessfulResponse(request, response, HttpServletResponse.SC_OK, responseJson);
  }

  /**
   * True only for a complete INCOMING or INCOMING_FROM_EXTERNAL_SYSTEM deployment. The boxed
   * result is unboxed by its caller.
   */
  protected Boolean doesDeploymentHaveImportDetails(Deployment deployment) {
    boolean isDeploymentDirectOrExternal = deployment.getType() == Deployment.Type.INCOMING || deployment.getType() == Deployment.Type.INCOMING_FROM_EXTERNAL_SYSTEM;
    return isDeploymentDirectOrExternal && deployment.isComplete();
  }

  /**
   * Always holds the database script count and the object counts. Plugin and admin-settings counts
   * are added only when their feature toggles are on.
   */
  protected JSONObject constructDeploymentSummary(Deployment deployment, String requestUrl, boolean includeLogUrl) {
    final int numDatabaseScripts = deployment.getDeploymentDbScripts().size();

    JSONObject summaryJson = new JSONObject();
    summaryJson.putOpt(ParameterConstants.DEPLOYMENT_DBSCRIPTS_PARAM, numDatabaseScripts);

    if(featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-plugins")) {
      final JSONObject pluginsJson = getPluginsJson(deployment);
      summaryJson.put(ParameterConstants.DEPLOYMENT_PLUGINS_PARAM, pluginsJson);
    }

    // The import details come from the deployment's IMPORTED event and are read as admin.
    final ImportDetails importDetails = securityEscalator.runAsAdmin(() -> deploymentManager.getDeploymentService()
        .getDeploymentEventByName(deployment.getId(), DeploymentEvent.EventName.IMPORTED)
        .getImportDetails());
    final JSONObject objectsJson = getObjectsJson(importDetails);
    summaryJson.put(ParameterConstants.DEPLOYMENT_OBJECTS_PARAM, objectsJson);

    if (featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-admin-settings")) {
      final JSONObject adminConsoleSettingsJson = getAdminSettingsJson(importDetails);
      summaryJson.put(ParameterConstants.DEPLOYMENT_ADMIN_CONSOLE_SETTINGS_PARAM, adminConsoleSettingsJson);
    }

    if(includeLogUrl) {
      summaryJson.putOpt(ParameterConstants.DEPLOYMENT_LOG_URL_PARAM, getDeploymentResourceUrl(requestUrl, LOG_QUERY_OPTION));
    }
    return summaryJson;
  }

  /**
   * Removes at most one trailing slash before appending. For example, "a/b/" with "/log/" gives
   * "a/b/log/", and "a/b" gives the same result.
   */
  public static String getDeploymentResourceUrl(String requestUrl, String queryOption) {
    StringBuilder urlBuilder = new StringBuilder(requestUrl);
    if (requestUrl.endsWith("/")) {
      urlBuilder.deleteCharAt(urlBuilder.length() - 1);
    }
    return urlBuilder.append(queryOption).toString();
  }

  /**
   * Incoming deployments record the log-requested metric; every other type records the export log
   * metric.
   */
  private void writeDeploymentLogToResponse(HttpServletRequest request, HttpServletResponse response, Deployment deployment, String requestUrl, String queryPath) {
    if (isIncomingDeployment(deployment)) {
      ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.DEPLOYMENT_LOG_REQUESTED_METRIC_KEY);
    }
    else {
      ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.EXPORT_GET_LOG_METRIC_KEY);
    }

    // The log document is resolved as admin, whoever the caller is.
    final Document deploymentLogDocument = securityEscalator.runAsAdmin(() -> this.deploymentManager.getDeploymentDocumentManager().resolveDocument(deployment.getDeploymentLogDocId()));

    if (deploymentLogDocument == null) {
      LOG.warn("The deployment log cannot be found for the deployment: {}", deployment);
      // A missing log answers 500, not the 404 that handleNullDocument gives for other documents.
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } else {
      writeFileToResponse(response, deploymentLogDocument, "text/plain");
    }
  }

  /**
   * Headers are set before the body. The try-with-resources closes both streams after the copy.
   * Status 200 is set only once the copy finishes; an IOException or AppianStorageException
   * answers 500 instead.
   */
  protected void writeFileToResponse(HttpServletResponse response, Document document, String contentType) {

    try {

      setContentTypeAndHeaderForDocument(response, contentType, document);

      try(InputStream inputStream = document.getInputStream();
          OutputStream outputStream = response.getOutputStream()) {
        IOUtils.copy(inputStream, outputStream);
      }

      response.setStatus(HttpServletResponse.SC_OK);

    } catch (IOException | AppianStorageException e) {
      handleDocumentWriteFailure(response, e);
    }

  }

  private static boolean isIncomingDeployment(Deployment deployment) {
    return deployment.getType().isIncoming();
  }

  private static void handleNullDocument(HttpServletResponse response, Deployment deployment, String tracingDocumentName) {
    LOG.warn("The {} cannot be found for the deployment: {}", tracingDocumentName, deployment);
    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
  }

  private static void setContentTypeAndHeaderForDocument(HttpServletResponse response, String contentType, Document document) {
    // The attachment name is the document name and extension joined by a dot; for example "log"
    // and "txt" give "log.txt".
    final String fileName = document.getName() + "." + document.getExtension();
    response.setContentType(contentType);
    response.setHeader(HttpConstants.CONTENT_PROPERTY, HttpConstants.ATTACHMENT_PROPERTY + fileName);
  }

  private static void handleDocumentWriteFailure(HttpServletResponse response, Exception e) {
    // Logs only the exception message, not its stack trace.
    LOG.error("Failed to update HttpServletResponse: {}.\nError: {}", response, e.getMessage());
    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  }

  /**
   * A plugin whose change status is NOT_CHANGED counts as skipped, and every other status counts
   * as imported; no failed count is written. For example, three plugins with one NOT_CHANGED give
   * total 3, imported 2 and skipped 1.
   */
  private JSONObject getPluginsJson(Deployment deployment) {
    final Set<DeploymentPlugin> deploymentPlugins = deployment.getDeploymentPlugins();
    final int numExpected = deploymentPlugins.size();
    int numSkipped = 0;
    int numImported = 0;

    for (DeploymentPlugin deploymentPlugin : deploymentPlugins) {
      if (deploymentPlugin.getChangeStatus().equals(Haul.ImportChangeStatus.NOT_CHANGED)) {
        numSkipped++;
      } else {
        numImported++;
      }
    }
    return getJson(numExpected, numImported, numSkipped, DO_NOT_INCLUDE_FAILED_COUNT_SENTINEL);
  }

  /**
   * Null details give all zeros. Otherwise admin-package counts are subtracted, and skipped
   * objects are removed from imported. For example, expected 10 (2 admin), imported 9 (1 admin),
   * skipped 3 (1 admin) and failed 1 (0 admin) give total 8, skipped 2, imported 6 and failed 1.
   */
  protected JSONObject getObjectsJson(ImportDetails importDetails) {
    if (importDetails == null) {
      return getJson(0, 0, 0, 0);
    }
    final int numSkipped = importDetails.getNumSkipped() - importDetails.getNumSkippedFromAdminPackages();
    return getJson(importDetails.getNumExpected() - importDetails.getNumExpectedFromAdminPackages(),
          importDetails.getNumImported() - importDetails.getNumImportedFromAdminPackages() - numSkipped,
          numSkipped,
          importDetails.getNumFailed() - importDetails.getNumFailedFromAdminPackages());
  }

  /**
   * This is the mirror of getObjectsJson, using only the admin-package counts. For example,
   * expected 2, imported 1 and skipped 1 give total 2, imported 0, skipped 1 and failed as
   * reported.
   */
  protected JSONObject getAdminSettingsJson(ImportDetails importDetails) {
    if (importDetails == null) {
      return getJson(0, 0, 0, 0);
    }
    final int numSkipped = importDetails.getNumSkippedFromAdminPackages();
    return getJson(importDetails.getNumExpectedFromAdminPackages(),
        importDetails.getNumImportedFromAdminPackages() - numSkipped,
        numSkipped,
        importDetails.getNumFailedFromAdminPackages());
  }

  protected JSONObject getJson(int numExpected, int numImported, int numSkipped, int numFailed) {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.putOpt(ParameterConstants.TOTAL_PARAM, numExpected);
    jsonObject.putOpt(ParameterConstants.IMPORTED_PARAM, numImported);
    jsonObject.putOpt(ParameterConstants.SKIPPED_PARAM, numSkipped);
    // Any count other than the sentinel is written, including zero and negatives.
    if (numFailed != DO_NOT_INCLUDE_FAILED_COUNT_SENTINEL) {
      jsonObject.putOpt(ParameterConstants.FAILED_PARAM, numFailed);
    }
    return jsonObject;
  }

  /**
   * A non-static inner class, because it matches against the enclosing instance's pattern. A
   * mismatch throws IllegalStateException.
   */
  private class ParsedUrl {
    public final String deploymentUuid;
    public final String queryPath;
    public ParsedUrl(final String pathToActionKey) {
      final Matcher matcher = queryDeploymentActionPattern.matcher(pathToActionKey);
      if(!matcher.matches()) {
        throw new IllegalStateException("Failed to reparse a URL: " + pathToActionKey);
      }
      this.deploymentUuid = matcher.group("deploymentUuid");
      this.queryPath = matcher.group("queryPath");
    }
  }

}
