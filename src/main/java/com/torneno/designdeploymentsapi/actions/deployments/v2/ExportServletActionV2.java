/*
 * Handles a version-2 export request. Outgoing external deployments must be allowed and the export
 * feature toggle on (else 403), and the outgoing limit must not be reached (else 503). Past those
 * gates, the request is timed and its multipart JSON parsed into an ExportRequest. A REQUESTED
 * external-export task with four positional arguments goes to the async task agent, whose
 * observers deliver the finished task through a callback. The task's JSON results decide between a
 * 202 with the deployment uuid and an error, and known export exceptions map to 400 or 404.
 */
package com.torneno.designdeploymentsapi.actions.deployments.v2;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.HttpMethod;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.monitoring.DeploymentApiExportMetricsHolderV2;
import com.torneno.designdeployments.monitoring.DeploymentApiMetricsHolder;
import com.torneno.designdeployments.util.DeploymentUtil;
import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.DeploymentActionMetricsCollector;
import com.torneno.designdeploymentsapi.DeploymentActionType;
import com.torneno.designdeploymentsapi.DeploymentEndpointValidationException;
import com.torneno.designdeploymentsapi.SingleDeploymentServletAction;
import com.torneno.designdeploymentsapi.ValidationResultForAuthenticateAsSetting;
import com.torneno.designdeploymentsapi.actions.deployments.ExportRequest;
import com.torneno.designdeploymentsapi.utils.DeploymentFileExtractor;
import com.torneno.designdeploymentsapi.utils.EndpointMetricsConstants;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.torneno.features.FeatureToggleClient;
import com.torneno.jsonrpc.JSONObject;
import com.torneno.object.action.export.EmptyDeploymentDuringExportException;
import com.torneno.object.action.export.InvalidUuidDuringExportException;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import io.prometheus.client.Histogram;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportServletActionV2 implements SingleDeploymentServletAction, DeploymentActionMetricsCollector {

  private static final Logger LOG = LoggerFactory.getLogger(ExportServletActionV2.class);

  /**
   * Feature toggle key; export runs only when this toggle and the admin console's
   * outgoing-deployment setting are both on.
   */
  public final static String EXTERNAL_EXPORT_FT = "ae.streamlined-devops.externalExport";

  private static final Set<String> ACTION_METHODS = Collections.singleton(HttpMethod.POST.name());

  /**
   * Shared by all instances. Its latency histogram times each export that passes the gates, and
   * its error counter counts every non-202 outcome.
   */
  private static final DeploymentApiMetricsHolder metricsHolder = DeploymentApiExportMetricsHolderV2.getInstance();

  private final AsyncTaskAgent asyncTaskAgent;

  private final DeploymentManager deploymentManager;

  private final FeatureToggleClient featureToggleClient;

  private final AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator;

  private final PackageService packageService;
  private final SecurityEscalator securityEscalator;

  public ExportServletActionV2(
      AsyncTaskAgent asyncTaskAgent, DeploymentManager deploymentManager,
      FeatureToggleClient featureToggleClient,
      AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator, PackageService packageService, final SecurityEscalator securityEscalator) {
    this.asyncTaskAgent = asyncTaskAgent;
    this.deploymentManager = deploymentManager;
    this.featureToggleClient = featureToggleClient;
    this.adminConsoleDeploymentConfigurationValidator = adminConsoleDeploymentConfigurationValidator;
    this.packageService = packageService;
    this.securityEscalator = securityEscalator;
  }

  @Override
  public Pattern getActionPathPattern() {
    return getDeploymentServletVersion().getDeploymentBasePattern();
  }

  @Override
  public DeploymentActionType getDeploymentActionType() {
    return DeploymentActionType.EXPORT;
  }

  @Override
  public Set<String> getSupportedMethods() {
    return ACTION_METHODS;
  }

  @Override
  public DeploymentApiMetricsHolder getMetricsHolder() {
    return metricsHolder;
  }

  @Override
  public ValidationResultForAuthenticateAsSetting validateUserPermissions(HttpServletRequest request, String pathToActionKey) {
    // Ignores the request and path; permission depends only on whether the current user is the
    // configured authenticate-as user.
    return adminConsoleDeploymentConfigurationValidator.validateCurrentUserIsAuthenticateAsUser();
  }

  @Override
  public void execute(HttpServletRequest request, HttpServletResponse response, String pathToActionKey, List<FileItem> fileItems) {
    // The gates run before the timer starts, so 403 and 503 rejections are neither timed nor added
    // to the error counter.
    if (!isExternalExportEnabled()) {
      updateResponseWithErrorCode(request, response,
          HttpServletResponse.SC_FORBIDDEN, ErrorCode.EXTERNAL_EXPORT_NOT_ENABLED,
          deploymentManager.getDeploymentDocumentManager().getLocalEnvironmentName());
      return;
    }
    if (deploymentManager.isLimitOfOutgoingExternalDeploymentsReached()) {
      updateResponseWithErrorCode(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, ErrorCode.EXTERNAL_EXPORT_SERVICE_UNAVAILABLE);
      return;
    }

    Histogram.Timer exportTimer = getMetricsHolder().getLatencyHistogram().startTimer();
    // Counted once for each request that passed both gates, before parsing, so requests that later
    // prove invalid are counted too.
    ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.EXPORT_REQUESTED_METRIC_KEY);

    try {
      DeploymentAsyncTask exportTask = handleRequest(request, fileItems);
      DeploymentAsyncTask completedExportTask = startExport(exportTask);
      // Null means the agent reported the task as not handled, or no observer delivered a result;
      // the error response is then written with no exception.
      if (completedExportTask == null) {
        updateResponseWithException(request, response, null);
        return;
      }

      // Results are read as an untyped map; writeResponse later expects the success entry to be a
      // Boolean.
      Map<String, Object> responseMap = DeploymentFileExtractor.GSON_PARSER.fromJson(completedExportTask.getJsonResults(), Map.class);

      // A FAILED task goes straight to the failure response; any other status still has its
      // success flag checked in writeResponse.
      if (completedExportTask.getTaskStatus() != DeploymentAsyncTask.TaskStatus.FAILED) {
        writeResponse(request, response, responseMap);
      } else {
        writeFailedResponse(request, response, responseMap);
      }
    } catch (DeploymentEndpointValidationException error) {
      updateResponseWithValidationException(request, response, error);
    } catch (InvalidUuidDuringExportException invalidUuidException) {
      updateResponseForInvalidUuid(request, response, invalidUuidException);
    } catch (EmptyDeploymentDuringExportException emptyDeploymentException) {
      updateResponseWithErrorCode(request, response, HttpServletResponse.SC_BAD_REQUEST, ErrorCode.EXTERNAL_EXPORT_EMPTY_PACKAGE);
    } catch (Exception error) {
      updateResponseWithException(request, response, error);
    } finally {
      // Runs on every path after the timer started, including the early return for a null task, so
      // latency covers failures as well.
      exportTimer.observeDuration();
      // Only the 202 written by writeResponse escapes the error count; for example, an empty
      // package ends at 400 and increments it.
      if (HttpServletResponse.SC_ACCEPTED != response.getStatus()) {
        getMetricsHolder().getErrorCounter().inc();
      }
    }
  }

  private boolean isExternalExportEnabled() {
    // Short-circuits, so the feature toggle is not queried when the admin setting disallows
    // outgoing deployments.
    return adminConsoleDeploymentConfigurationValidator.doesAllowOutgoingExternalDeployments() && featureToggleClient.isFeatureEnabled(EXTERNAL_EXPORT_FT);
  }

  @Override
  public AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return DeploymentServletVersionV2.getDeploymentServletVersion();
  }

  /**
   * Builds but does not start the task; parsing errors thrown here reach the catch blocks in
   * execute.
   */
  DeploymentAsyncTask handleRequest(HttpServletRequest request, List<FileItem> fileItems) throws Exception {
    // Parse file and validate export json
    ExportRequest exportRequest = extractAndValidateExportJson(request, fileItems);
    LOG.info("[ExportServletAction] Processed HTTP Request: {}", exportRequest);
    // Create new async task for export
    DeploymentAsyncTask.DeploymentAsyncTaskBuilder builder = new DeploymentAsyncTask.DeploymentAsyncTaskBuilder()
        .withTaskStatus(DeploymentAsyncTask.TaskStatus.REQUESTED).withTaskType(DeploymentAsyncTask.TaskType.EXTERNAL_EXPORT)
        .withTaskId(DeploymentUtil.generateRequestId());

    // Usage metrics are recorded before the task runs, so they also count exports that later fail.
    logExternalExportProductMetrics(exportRequest.getApplicationUuids(), exportRequest.getPackageUuid());

    // The arguments are positional: package uuid, application uuids, name, description. Changing
    // this order changes which value each position carries.
    List<Value<? extends Serializable>> valueList = Arrays
        .asList(Type.STRING.valueOf(exportRequest.getPackageUuid()), Type.LIST_OF_STRING.valueOf(exportRequest.getApplicationUuids()),
            Type.STRING.valueOf(exportRequest.getName()), Type.STRING.valueOf(exportRequest.getDescription()));
    // Wrapped unmodifiable so the task's argument list cannot be changed through this reference
    // after building.
    builder.withArguments(Collections.unmodifiableList(valueList));
    return builder.build();
  }

  /**
   * Records one kind of usage metric, and application uuids take precedence over the package uuid.
   * One uuid records the single-app key; several record the multiple-app key with their count.
   * Only with no application uuids does a non-empty package uuid count as a package export. For
   * example, three application uuids plus a package uuid record the multiple-app key with 3 and
   * ignore the package. An empty array falls through to the package check.
   */
  private void logExternalExportProductMetrics(String[] uniqueApplicationUuids, String packageUuid) {
    if(uniqueApplicationUuids != null && uniqueApplicationUuids.length == 1){
      ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.EXPORT_SINGLE_APP_METRIC_KEY);
    }else if (uniqueApplicationUuids != null && uniqueApplicationUuids.length > 1) {
      ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.EXPORT_MULTIPLE_APP_METRIC_KEY, uniqueApplicationUuids.length);
    }else if (packageUuid != null && !packageUuid.isEmpty()) {
      ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.EXPORT_PACKAGE_METRIC_KEY);

      // Looked up with admin rights rather than as the caller; a null result stops at the package
      // count with no detail metrics.
      Package pkg = securityEscalator.runAsAdmin(() -> packageService.getByUuid(packageUuid));
      if (pkg == null){
        return;
      }

      int numDbScriptsInPkg = pkg.getPackageDbScripts().size();
      int numPluginsInPkg = pkg.getPackagePlugins().size();

      // The script and plugin metrics carry their counts and are skipped when the count is zero;
      // the ICF metric only records that one is present.
      if (numDbScriptsInPkg > 0){
        ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.EXPORT_PACKAGE_WITH_DB_SCRIPTS_METRIC_KEY, numDbScriptsInPkg);
      }
      if (numPluginsInPkg > 0){
        ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.EXPORT_PACKAGE_WITH_PLUGINS_METRIC_KEY, numPluginsInPkg);
      }
      if (pkg.getIcfDocumentId() != null){
        ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.EXPORT_PACKAGE_WITH_ICF_METRIC_KEY);
      }
    }
  }

  ExportRequest extractAndValidateExportJson(HttpServletRequest request, List<FileItem> fileItems) throws Exception {
    // Passes the request's character encoding for reading the uploaded JSON; the servlet API
    // returns null for it when the request names none.
    return ExportRequest.extractAndReadFromJson(fileItems, request.getCharacterEncoding());
  }

  DeploymentAsyncTask startExport(DeploymentAsyncTask exportTask) {
    // Holds the finished task set by the observer callback. It is read right after
    // notifyTaskObservers returns, so a result counts only if it was delivered during that call.
    AtomicReference<DeploymentAsyncTask> completedTaskHolder = new AtomicReference<>();
    AsyncTaskObserver.TaskResultConsumer<DeploymentAsyncTask> taskConsumer = completedTaskHolder::set;

    // When the agent returns true but nothing was delivered, get() still yields null, which
    // execute treats like a false return.
    if (asyncTaskAgent.notifyTaskObservers(exportTask, taskConsumer)) {
      return completedTaskHolder.get();
    }

    return null;
  }

  private void writeResponse(HttpServletRequest request, HttpServletResponse response, Map<String, Object> responseMap) {
    // The cast and unboxing throw if the success entry is missing or not a Boolean; that exception
    // reaches the general catch in execute.
    if ((Boolean) responseMap.get(ParameterConstants.SUCCESS_PARAM)) {
      String deploymentUuid = String.valueOf(responseMap.get(ParameterConstants.DEPLOYMENT_UUID_KEY));
      JSONObject responseJson = generateActionRequestResponse(deploymentUuid, request.getRequestURL().toString());
      writeJsonToSuccessfulResponse(request, response, HttpServletResponse.SC_ACCEPTED, responseJson);
    } else {
      writeFailedResponse(request, response, responseMap);
    }
  }

  private void writeFailedResponse(HttpServletRequest request, HttpServletResponse response, Map<String, Object> responseMap) {
    // A missing error entry becomes the text "null" in the message; the status is always 500 with
    // the generic deployment code.
    String errorMessage = String.valueOf(responseMap.get(ParameterConstants.ERROR_PARAM));
    updateResponseWithErrorMessage(request, response,
        HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCode.EXTERNAL_DEPLOYMENT_GENERIC_ERROR, errorMessage);
  }


  private void updateResponseForInvalidUuid(HttpServletRequest request, HttpServletResponse response,
      InvalidUuidDuringExportException e) {
    // Package failures name the package kind in the message; any other uuid kind is reported as
    // application.
    String uuidKind = e.getUuidKind() == InvalidUuidDuringExportException.UuidKind.PACKAGE
        ? ParameterConstants.EXPORT_PACKAGE_VALUE : ParameterConstants.EXPORT_APPLICATION_VALUE;
    List<String> invalidUuids = e.getInvalidUuids();
    // A single invalid uuid is passed as a plain string with the singular code; more are passed as
    // the whole list with the plural code. For example, ["a"] gives "a" and
    // EXTERNAL_EXPORT_INVALID_UUID, while an empty list takes the plural path.
    Object uuidParam = invalidUuids.size() == 1 ? invalidUuids.get(0) : invalidUuids;
    ErrorCode errorCode = invalidUuids.size() == 1 ?
        ErrorCode.EXTERNAL_EXPORT_INVALID_UUID :
        ErrorCode.EXTERNAL_EXPORT_INVALID_UUIDS;
    // The message is formatted for the request's locale, with the uuid kind and the uuid value as
    // arguments.
    String errorMessage = errorCode.getMessage(new LocaleFormatter(getLocaleForRequest(request)), uuidKind, uuidParam);
    updateResponseWithErrorMessage(request, response, HttpServletResponse.SC_NOT_FOUND, errorCode, errorMessage);
  }
}
