/*
 * Handles a POST inspection request. It checks that external deployments are allowed, parses the
 * inspection JSON, stores each named upload as a document, and builds a REQUESTED external-inspect
 * async task whose arguments are those documents. The task goes to the async task agent's
 * observers, and the result a consumer hands back picks the response: 202 with the task id and
 * URL, a mapped error for a FAILED task, or a generic error when no result is delivered. Requests
 * past the external-deployment check are timed, and the error counter is incremented whenever the
 * final status is not 202.
 */
package com.torneno.designdeploymentsapi.actions.inspections;

import com.torneno.ac.CollaborationConfiguration;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.HttpMethod;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.messaging.MessageContentTypes;
import com.torneno.designdeployments.util.DeploymentUtil;
import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.DeploymentActionMetricsCollector;
import com.torneno.designdeploymentsapi.DeploymentActionType;
import com.torneno.designdeploymentsapi.DeploymentEndpointValidationException;
import com.torneno.designdeploymentsapi.SingleDeploymentServletAction;
import com.torneno.designdeploymentsapi.ValidationResultForAuthenticateAsSetting;
import com.torneno.designdeploymentsapi.utils.DeploymentFileExtractor;
import com.torneno.designdeploymentsapi.utils.EndpointMetricsConstants;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.ImportFacadeException;
import com.torneno.jsonrpc.JSONObject;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import io.prometheus.client.Histogram;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates an Inspection Servlet Action
 * This class stores the uploaded fileItems as documents and returns an Inspection UUID
 */
public abstract class AbstractInspectionServletAction implements SingleDeploymentServletAction, DeploymentActionMetricsCollector {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractInspectionServletAction.class);
  /**
   * POST is the only method this action accepts; the singleton set cannot be modified, so it is
   * shared by every instance.
   */
  private static final Set<String> ACTION_METHODS = Collections.singleton(HttpMethod.POST.name());

  private final DeploymentDocumentManager deploymentDocumentManager;
  private final AsyncTaskAgent asyncTaskAgent;
  /**
   * Supplies the maximum upload size that is applied to each extracted file.
   */
  private final CollaborationConfiguration documentConfigs;
  private final AbstractDeploymentServletVersion deploymentServletVersion;
  private final FeatureToggleClient featureToggleClient;
  private final AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator;

  protected AbstractInspectionServletAction(
      final DeploymentDocumentManager deploymentDocumentManager,
      final AsyncTaskAgent asyncTaskAgent,
      final CollaborationConfiguration collaborationConfiguration,
      final AbstractDeploymentServletVersion deploymentServletVersion,
      final FeatureToggleClient featureToggleClient,
      final AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator
  ) {
    this.deploymentDocumentManager = deploymentDocumentManager;
    this.asyncTaskAgent = asyncTaskAgent;
    this.documentConfigs = collaborationConfiguration;
    this.deploymentServletVersion = deploymentServletVersion;
    this.featureToggleClient = featureToggleClient;
    this.adminConsoleDeploymentConfigurationValidator = adminConsoleDeploymentConfigurationValidator;
  }

  @Override
  public Pattern getActionPathPattern() {
    return getDeploymentServletVersion().getDeploymentBasePattern();
  }

  @Override
  public DeploymentActionType getDeploymentActionType() {
    return DeploymentActionType.INSPECT;
  }

  @Override
  public Set<String> getSupportedMethods() {
    return ACTION_METHODS;
  }

  @Override
  public ValidationResultForAuthenticateAsSetting validateUserPermissions(
      HttpServletRequest request, String pathToActionKey) {
    // Ignores the request and the path key; the permission result depends only on the validator's
    // check of the current user.
    return adminConsoleDeploymentConfigurationValidator.validateCurrentUserIsAuthenticateAsUser();
  }

  @Override
  public void execute(
      final HttpServletRequest request,
      final HttpServletResponse response,
      final String pathToActionKey,
      final List<FileItem> fileItems) {
    // This check runs before the timer starts, so a 403 rejection is neither timed nor counted as
    // an error.
    if (!adminConsoleDeploymentConfigurationValidator.doesAllowIncomingExternalDeployments()) {
      updateResponseWithErrorCode(request, response, HttpServletResponse.SC_FORBIDDEN,
          ErrorCode.EXTERNAL_DEPLOYMENT_NOT_ENABLED,
          deploymentDocumentManager.getLocalEnvironmentName());
      return;
    }

    // The timer is observed in the finally block, so the latency covers the success, failure and
    // exception paths alike.
    final Histogram.Timer inspectionTimer = getMetricsHolder().getLatencyHistogram().startTimer();

    ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.INSPECTION_REQUESTED_METRIC_KEY);

    try {
      final DeploymentAsyncTask inspectionTask = handleRequest(request, fileItems);
      final DeploymentAsyncTask completedInspectionTask = startInspection(inspectionTask);

      // Null means no consumer received a result before startInspection returned; this is reported
      // as a generic error with no exception attached.
      if (completedInspectionTask == null) {
        updateResponseWithException(request, response, null);
        return;
      }

      // Any status other than FAILED is treated as accepted. The response then carries the task id
      // and a resource URL rather than the inspection results themselves.
      if (completedInspectionTask.getTaskStatus() != DeploymentAsyncTask.TaskStatus.FAILED) {
        writeResponse(request, response, request.getRequestURL().toString(), completedInspectionTask.getTaskId());
      } else {
        writeFailedResponse(request, response, completedInspectionTask);
      }

    } catch (DeploymentEndpointValidationException error) {
      // Validation exceptions carry their own status and error code, which are written to the
      // response as they are.
      updateResponseWithValidationException(request, response, error);
      return;
    } catch (Exception error) {
      updateResponseWithException(request, response, error);
      return;
    } finally {
      inspectionTimer.observeDuration();
      // Runs after each return above as well. The status is read after the response is written, so
      // a 400 from validation, a 503, or a 500 all increment the error counter.
      if (HttpServletResponse.SC_ACCEPTED != response.getStatus()) {
        getMetricsHolder().getErrorCounter().inc();
      }
    }
  }

  @Override
  public AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return this.deploymentServletVersion;
  }

  /**
   * Reads the feature toggle once and passes the value to JSON parsing, the admin-settings upload
   * and the minimum-content check, so all three see the same value within one request.
   */
  public DeploymentAsyncTask handleRequest(HttpServletRequest request, List<FileItem> fileItems) throws Exception {
    final boolean isAdminConsoleFtOn = featureToggleClient.isFeatureEnabled(
        "ae.streamlined-devops.api-admin-settings");
    final boolean allowAdminConsoleSettings = adminConsoleDeploymentConfigurationValidator.doesAllowAdminConsoleSettings();
    final String localEnvironmentName = this.deploymentDocumentManager.getLocalEnvironmentName();
    // Extract all request params
    InspectionRequest inspectionRequest = extractAndValidateInspectionJson(
        request,
        fileItems,
        localEnvironmentName,
        allowAdminConsoleSettings,
        isAdminConsoleFtOn);
    // Logs the parsed request object itself; what the message contains depends on that object's
    // toString.
    LOG.info("[InspectionServletAction] Processed HTTP Request: {}", inspectionRequest);

    String icfKey = inspectionRequest.getCustomizationFileName();
    Long inspectionIcfId = null;
    // A file is extracted only when the JSON named it; otherwise its document id stays null and
    // may later fail the minimum-content check.
    if (icfKey != null) {
      inspectionIcfId = DeploymentFileExtractor.extractAndValidateDocument(
          fileItems,
          ParameterConstants.CUSTOMIZATION_FILE_NAME_PARAM,
          icfKey,
          MessageContentTypes.PROPERTIES,
          deploymentDocumentManager,
          documentConfigs.getMaxUploadFileSize(),
          true);
    }

    String packageFileName = inspectionRequest.getPackageFileName();
    Long inspectionPackageZipId = null;
    if (packageFileName != null) {
      inspectionPackageZipId = DeploymentFileExtractor.extractAndValidateDocument(
          fileItems,
          ParameterConstants.PACKAGE_FILE_NAME_PARAM,
          packageFileName,
          MessageContentTypes.ZIP,
          deploymentDocumentManager,
          documentConfigs.getMaxUploadFileSize(),
          false);
    }

    String adminConsoleSettingsFileName = inspectionRequest.getAdminConsoleSettingsFileName();
    Long inspectionAdminConsoleSettingsZipId = null;
    // With the toggle off, an admin-settings file name in the JSON is ignored here, and no
    // document is stored for it.
    if (isAdminConsoleFtOn && adminConsoleSettingsFileName != null) {
      inspectionAdminConsoleSettingsZipId = DeploymentFileExtractor.extractAndValidateDocument(
          fileItems,
          ParameterConstants.DEPLOYMENT_ADMIN_SETTINGS_FILE_NAME_PARAM,
          adminConsoleSettingsFileName,
          MessageContentTypes.ZIP,
          deploymentDocumentManager,
          documentConfigs.getMaxUploadFileSize(),
          false);
    }

    // Runs after extraction, so it checks the ids that were actually stored rather than the file
    // names in the JSON.
    checkForMinimumRequiredContents(inspectionPackageZipId, inspectionAdminConsoleSettingsZipId, isAdminConsoleFtOn);

    Value<?>[] inspectArgs = getInspectArgsFromDocumentIds(
        inspectionPackageZipId, inspectionIcfId, inspectionAdminConsoleSettingsZipId);

    // The generated id serves both as the task id and as the UUID later returned to the client.
    String inspectUuid = DeploymentUtil.generateRequestId();
    // The argument list cannot be modified but may hold null entries for files that were not
    // supplied.
    return new DeploymentAsyncTask.DeploymentAsyncTaskBuilder()
        .withTaskStatus(DeploymentAsyncTask.TaskStatus.REQUESTED)
        .withTaskType(DeploymentAsyncTask.TaskType.EXTERNAL_INSPECT)
        .withTaskId(inspectUuid)
        .withArguments(Collections.unmodifiableList(Arrays.asList(inspectArgs)))
        .withIssuedTime(System.currentTimeMillis())
        .build();
  }

  public InspectionRequest extractAndValidateInspectionJson(
      final HttpServletRequest request,
      final List<FileItem> fileItems,
      String localEnvironmentName,
      boolean allowAdminConsoleSettings,
      boolean isAdminConsoleFtOn
  ) throws Exception {
    // Passes the request's character encoding so that the JSON part of the upload is decoded
    // accordingly.
    return InspectionRequest
        .extractAndReadFromJson(
            fileItems,
            request.getCharacterEncoding(),
            localEnvironmentName,
            allowAdminConsoleSettings,
            isAdminConsoleFtOn);
  }

  /**
   * Gets its result only if a consumer is called before notifyTaskObservers returns. A later call
   * or no call leaves the holder empty and returns null, and if several consumers call, the last
   * value set wins.
   */
  public DeploymentAsyncTask startInspection(DeploymentAsyncTask inspectionTask) {
    AtomicReference<DeploymentAsyncTask> completedTaskHolder = new AtomicReference<>();
    // The AtomicReference acts as a mutable holder the method reference can write to, since a
    // lambda cannot assign a local variable.
    AsyncTaskObserver.TaskResultConsumer<DeploymentAsyncTask> taskConsumer = completedTaskHolder::set;
    asyncTaskAgent.notifyTaskObservers(inspectionTask, taskConsumer);
    return completedTaskHolder.get();
  }

  private void writeResponse (HttpServletRequest request, HttpServletResponse response, String requestUrl, String inspectionUuid) {
    JSONObject responseJson = new JSONObject();
    // The response body holds two entries: the inspection UUID and a resource URL built from the
    // request URL and that UUID.
    responseJson.putOpt(ParameterConstants.UUID_PARAM, inspectionUuid);
    responseJson.putOpt(ParameterConstants.URL_PARAM,
        generateResourceUrl(requestUrl, inspectionUuid));
    // 202 is the status the finally block in execute treats as success.
    writeJsonToSuccessfulResponse(request, response, HttpServletResponse.SC_ACCEPTED, responseJson);
  }

  private void writeFailedResponse (HttpServletRequest request, HttpServletResponse response, DeploymentAsyncTask failedInspectionTask) {
    // Expects the failed task's JSON results to parse into a dictionary with a failureType entry
    // and an error entry.
    final Dictionary requestFailedDictionary = (Dictionary) Type.DICTIONARY.fromJson(failedInspectionTask.getJsonResults());
    // An async inspect rejection maps to 503 with an unavailable error code; every other failure
    // type maps to 500 with the stored error text.
    if (requestFailedDictionary.get("failureType").getValue().equals(ImportFacadeException.ImportFailure.ASYNC_INSPECT_REJECTION.getKey())) {
      updateResponseWithErrorCode(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, ErrorCode.EXTERNAL_INSPECT_UNAVAILABLE);
    } else {
      updateResponseWithErrorMessage(request, response,
          HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          ErrorCode.EXTERNAL_DEPLOYMENT_GENERIC_ERROR,
          requestFailedDictionary.get(ParameterConstants.ERROR_PARAM).toString());
    }
  }

  /**
   * Builds a fixed three-slot argument array in the order primary package, customization file,
   * secondary package.
   */
  private Value<?>[] getInspectArgsFromDocumentIds(
      Long inspectionPackageZipId,
      Long inspectionIcfId,
      Long inspectionAdminConsoleSettingsZipId
  ) {
    // Without a package, the admin console settings zip takes the primary package slot
    final Long primaryPackageZipId;
    final Long secondaryPackageZipId;
    // Example: package 11, customization 12 and settings 13 give [doc 11, doc 12, doc 13]. With no
    // package, settings 13 and no customization file, the result is [doc 13, null, null].
    if (inspectionPackageZipId != null) {
      primaryPackageZipId = inspectionPackageZipId;
      secondaryPackageZipId = inspectionAdminConsoleSettingsZipId;
    } else {
      primaryPackageZipId = inspectionAdminConsoleSettingsZipId;
      secondaryPackageZipId = null;
    }

    final List<Long> documentIdsIncludingNulls =
        Arrays.asList(primaryPackageZipId, inspectionIcfId, secondaryPackageZipId);
    // Null ids stay null rather than being dropped, so the array always has three entries and each
    // position keeps its meaning.
    return documentIdsIncludingNulls
        .stream()
        .map(documentId -> documentId == null ? null : Type.DOCUMENT.valueOf(documentId.intValue()))
        .toArray(Value[]::new);
  }

  /**
   * With the toggle on, either a package or an admin-settings zip is enough. With it off, a
   * package is required. A customization file alone never satisfies either case.
   */
  private void checkForMinimumRequiredContents(
      Long packageZipId,
      Long adminConsoleSettingsZipId,
      boolean isAdminConsoleFtOn
  ) throws DeploymentEndpointValidationException {
    if (isAdminConsoleFtOn) {
      if (packageZipId == null && adminConsoleSettingsZipId == null) {
        // Thrown as a validation exception, which execute writes as a 400 response using this
        // error code.
        throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
            ErrorCode.EXTERNAL_INSPECT_REQUIRED_PARAMETERS_WITH_ADMIN_SETTINGS);
      }
    } else {
      if (packageZipId == null) {
        // The missing parameter's name is passed with the error code so that it can be reported in
        // the error response.
        throw new DeploymentEndpointValidationException(
            HttpServletResponse.SC_BAD_REQUEST,
            ErrorCode.EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETER, ParameterConstants.PACKAGE_FILE_NAME_PARAM);
      }
    }
  }
}
