/*
 * Answers GET requests for the state of an inspection, addressed by a UUID in the request path.
 * execute first refuses the request when incoming external deployments are not allowed. It then
 * splits the path with the compiled pattern into the inspection UUID and a trailing query path.
 * For a query path accepted by isValidResourceQueryPath, it sends a QUERY_DOCUMENT_CACHE task to
 * the async task agent's observers, which hand back the matching task through a callback. The
 * reply is JSON with the task status and, once the task is COMPLETED, a summary of object counts,
 * admin console setting counts and problems read from the task's JSON results. Every failure
 * becomes an error response, never a thrown exception.
 */
package com.torneno.designdeploymentsapi.actions.inspections;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.HttpMethod;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.DeploymentActionType;
import com.torneno.designdeploymentsapi.SingleDeploymentServletAction;
import com.torneno.designdeploymentsapi.ValidationResultForAuthenticateAsSetting;
import com.torneno.designdeploymentsapi.utils.EndpointMetricsConstants;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.torneno.features.FeatureToggleClient;
import com.torneno.jsonrpc.JSONArray;
import com.torneno.jsonrpc.JSONObject;
import com.torneno.security.util.StringSecurityUtils;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractQueryInspectionServletAction implements SingleDeploymentServletAction {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractQueryInspectionServletAction.class);
  /**
   * Only GET is reported as supported, and the one set instance is shared by all instances.
   */
  private static final Set<String> ACTION_METHODS = Collections.singleton(HttpMethod.GET.name());

  private final DeploymentDocumentManager deploymentDocumentManager;
  private final AsyncTaskAgent asyncTaskAgent;
  private final AbstractDeploymentServletVersion deploymentServletVersion;
  /**
   * Built once per instance from the servlet version's base URL and used both for routing and for
   * splitting the path.
   */
  private final Pattern queryInspectionActionPattern;
  private final FeatureToggleClient featureToggleClient;
  private final AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator;

  /**
   * Re-applies the pattern returned by getActionPathPattern, so a routed path yields both named
   * groups. A path that does not match throws IllegalStateException, which execute catches and
   * turns into an error response.
   */
  private class ParsedUrl {
    public final String inspectUuid;
    public final String queryPath;

    public ParsedUrl(String pathToActionKey) {
      Matcher matcher = queryInspectionActionPattern.matcher(pathToActionKey);
      if (matcher.matches()) {
        this.inspectUuid = matcher.group("inspectUuid");
        this.queryPath = matcher.group("queryPath");
      } else {
        throw new IllegalStateException("Failed to reparse a URL: " + pathToActionKey);
      }
    }
  }


  protected AbstractQueryInspectionServletAction(DeploymentDocumentManager deploymentDocumentManager,
                                                 AsyncTaskAgent asyncTaskAgent,
                                                 AbstractDeploymentServletVersion deploymentServletVersion,
                                                 FeatureToggleClient featureToggleClient,
                                                 AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator) {
    this.deploymentDocumentManager = deploymentDocumentManager;
    this.asyncTaskAgent = asyncTaskAgent;
    this.deploymentServletVersion = deploymentServletVersion;
    // Example with base URL "/deployments/": the path "/deployments/abc-123/status" gives
    // inspectUuid "abc-123" and queryPath "status". The UUID group stops at the first slash, while
    // the query path may hold further slashes or be empty.
    this.queryInspectionActionPattern = Pattern.compile("^" + deploymentServletVersion.getDeploymentBaseUrl()
      + "(?<inspectUuid>[^/]+)/(?<queryPath>.*)$");
    this.featureToggleClient = featureToggleClient;
    this.adminConsoleDeploymentConfigurationValidator = adminConsoleDeploymentConfigurationValidator;
  }

  @Override
  public Pattern getActionPathPattern() {
    return queryInspectionActionPattern;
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
  public ValidationResultForAuthenticateAsSetting validateUserPermissions(HttpServletRequest request,
                                                                          String pathToActionKey) {
    // The result comes only from the validator; the request and the path are not consulted.
    return adminConsoleDeploymentConfigurationValidator.validateCurrentUserIsAuthenticateAsUser();
  }

  @Override
  public void execute(HttpServletRequest request,
                      HttpServletResponse response,
                      String pathToActionKey,
                      List<FileItem> fileItems) {
    // Checked before the path is parsed, so a disabled environment gets 403 naming the local
    // environment even for a malformed path.
    if (!adminConsoleDeploymentConfigurationValidator.doesAllowIncomingExternalDeployments()) {
      updateResponseWithErrorCode(request, response, HttpServletResponse.SC_FORBIDDEN,
        ErrorCode.EXTERNAL_DEPLOYMENT_NOT_ENABLED,
        deploymentDocumentManager.getLocalEnvironmentName());
      return;
    }

    // Exceptions from parsing or querying, including the ParsedUrl mismatch, go to
    // updateResponseWithException instead of leaving execute.
    try {
      ParsedUrl parsedUrl = new ParsedUrl(pathToActionKey);
      handleQuery(request, response, parsedUrl.inspectUuid, parsedUrl.queryPath);
    } catch (Exception error) {
      updateResponseWithException(request, response, error);
    }
  }

  @Override
  public AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return this.deploymentServletVersion;
  }

  // =================================================================
  //                Internal Implementation Helper methods
  // =================================================================


  private void handleQuery(HttpServletRequest request, HttpServletResponse response, String inspectionUuid, String queryPath) {
    // The metric counts only requests whose query path is supported; an unsupported path is logged
    // with HTML stripped and answered with 404.
    if (isValidResourceQueryPath(queryPath)) {
      ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.INSPECTION_STATUS_REQUESTED_BY_UUID_METRIC_KEY);
      processGetRequest(request, response, inspectionUuid);
    } else {
      LOG.error("The attribute '{}' requested in '{}' is not supported.",
        StringSecurityUtils.cleanHtml(queryPath),
        StringSecurityUtils.cleanHtml(request.getPathInfo()));
      updateResponseWithErrorCode(request, response, HttpServletResponse.SC_NOT_FOUND, ErrorCode.EXTERNAL_DEPLOYMENT_GENERIC_ERROR);
    }
  }

  private void processGetRequest(HttpServletRequest request,
                                 HttpServletResponse response,
                                 String inspectUuid) {
    // The task carries the inspection UUID as its ID, so observers can find the stored inspection;
    // it starts as REQUESTED and is stamped with the current time.
    DeploymentAsyncTask queryTask = new DeploymentAsyncTask.DeploymentAsyncTaskBuilder()
      .withTaskStatus(DeploymentAsyncTask.TaskStatus.REQUESTED)
      .withTaskType(DeploymentAsyncTask.TaskType.QUERY_DOCUMENT_CACHE)
      .withTaskId(inspectUuid)
      .withIssuedTime(System.currentTimeMillis())
      .build();
    DeploymentAsyncTask taskWithInspectResults = startInspectionQuery(queryTask);
    // A null task means no observer produced a result for this UUID, so the reply is 404 with the
    // invalid-UUID code naming that UUID.
    if (taskWithInspectResults != null) {
      writeInspectSummaryToResponse(request, response, taskWithInspectResults);
    } else {
      updateResponseWithErrorCode(request, response, HttpServletResponse.SC_NOT_FOUND,
        ErrorCode.EXTERNAL_INSPECT_INVALID_UUID, inspectUuid);
    }
  }


  /**
   * Leverage the async task framework to fetch the information for the requested inspection
   */
  DeploymentAsyncTask startInspectionQuery(DeploymentAsyncTask inspectionTask) {
    // The AtomicReference lets the callback lambda store the completed task in a local the method
    // can read afterwards.
    final AtomicReference<DeploymentAsyncTask> completedTaskHolder = new AtomicReference<>();
    final AsyncTaskObserver.TaskResultConsumer<DeploymentAsyncTask> taskConsumer = completedTaskHolder::set;
    final boolean request_status = this.asyncTaskAgent.notifyTaskObservers(inspectionTask, taskConsumer);

    // The holder is read right after notifyTaskObservers returns, so only a result delivered by
    // then counts. A true status with nothing delivered still yields null, which the caller treats
    // as an unknown UUID.
    return (request_status ? completedTaskHolder.get() : null);
  }

  /**
   * Writes the task status to the response and, when the inspection is completed, a summary JSON object
   * built from the inspection results.
   */
  private void writeInspectSummaryToResponse(final HttpServletRequest request,
                                             final HttpServletResponse response,
                                             final DeploymentAsyncTask taskWithInspectResults) {

    JSONObject summaryJson;
    final DeploymentAsyncTask.TaskStatus taskStatus = taskWithInspectResults.getTaskStatus();
    JSONObject responseJson = new JSONObject();
    // append the task status to the response
    responseJson.putOpt(ParameterConstants.STATUS_PARAM, taskStatus.name());
    final String jsonInspectResults = taskWithInspectResults.getJsonResults();

    // The summary is built only for COMPLETED tasks; any other status returns just the status
    // field.
    if (taskStatus == DeploymentAsyncTask.TaskStatus.COMPLETED) {
      summaryJson = generateSummary(jsonInspectResults);
      // A completed task whose results cannot be summarized gets a 500 reply, and the status
      // object built above is discarded.
      if (summaryJson == null) {
        updateResponseWithErrorCode(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCode.EXTERNAL_INSPECT_INVALID_SUMMARY);
        return;
      }
      // append the summary if inspection was complete.
      responseJson.put(ParameterConstants.SUMMARY_PARAM, summaryJson);
    }

    writeJsonToSuccessfulResponse(request, response, HttpServletResponse.SC_OK, responseJson);
  }

  /**
   * Generate the summary for the Inspection Results JSON text that is provided.
   *
   * @param jsonInspectResults the JSON text used to create the summary JSON result
   * @return a JSONObject summary with structure { 'objectsExpected' : {}, 'adminConsoleSettingsExpected' : {}, 'problems' : {} }
   */
  private JSONObject generateSummary(final String jsonInspectResults) {

    // The method stays null when the results text is missing or its "value" entry is not an
    // ImmutableDictionary, which the caller turns into a 500.
    JSONObject summaryJson = null;
    if (jsonInspectResults != null) {
      // Read the inspection results as a dictionary to format them as an API inspection summary.
      Dictionary inspectResultsDictionary =
        (Dictionary) Type.DICTIONARY.fromJson(jsonInspectResults);
      // The results JSON is a dictionary whose "value" entry holds the actual inspection fields.
      Value valueElement = inspectResultsDictionary.getValue("value");
      if (!valueElement.isNull() && valueElement.getValue() instanceof ImmutableDictionary) {
        summaryJson = new JSONObject();
        ImmutableDictionary immutableDictionary = (ImmutableDictionary) valueElement.getValue();
        summaryJson.put(ParameterConstants.OBJECTS_EXPECTED_PARAM, generateObjectsExpected(immutableDictionary));
        final JSONObject adminSettingsNode = generateAdminConsoleSettingsExpected(immutableDictionary);
        // The node is null when the admin settings toggle is off, and then the key is left out of
        // the summary.
        if (adminSettingsNode != null) {
          summaryJson.put(ParameterConstants.ADMIN_SETTINGS_EXPECTED_PARAM, adminSettingsNode);
        }
        summaryJson.put(ParameterConstants.PROBLEMS_PARAM, generateProblems(immutableDictionary));
      }
    }
    return summaryJson;
  }

  /**
   * @param inspectResultsDictionary immutableDictionary containing inspection field values
   * @return a JSONObject of the expected objects contained within an inspection
   * e.g. { "objectsExpected": {"total": 1, "imported": 2, "skipped": 3, "failed": 4}
   */
  private JSONObject generateObjectsExpected(ImmutableDictionary inspectResultsDictionary) {
    /**
     * When admin setting counts are enabled, subtract the counts coming from admin console packages
     * to avoid double counting.
     */
    boolean adminSettingCountsEnabled =  featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-admin-settings");
    final JSONObject objectsExpected = new JSONObject();
    // Example: numExpected 10 and numExpectedFromAdminPackages 3 give total 7 with the toggle on
    // and 10 with it off. The other three counts follow the same rule with their own keys.
    objectsExpected.putOpt(ParameterConstants.TOTAL_PARAM, getNumberByKey(inspectResultsDictionary,"numExpected")
      - (adminSettingCountsEnabled ? getNumberByKey(inspectResultsDictionary,
        "numExpectedFromAdminPackages") : 0));
    objectsExpected.putOpt(ParameterConstants.IMPORTED_PARAM, getNumberByKey(inspectResultsDictionary,"numImported")
      - (adminSettingCountsEnabled ? getNumberByKey(inspectResultsDictionary,
        "numImportedFromAdminPackages") : 0));
    objectsExpected.putOpt(ParameterConstants.SKIPPED_PARAM, getNumberByKey(inspectResultsDictionary,"numSkipped")
      - (adminSettingCountsEnabled ? getNumberByKey(inspectResultsDictionary,
        "numSkippedFromAdminPackages") : 0));
    objectsExpected.putOpt(ParameterConstants.FAILED_PARAM, getNumberByKey(inspectResultsDictionary,"numFailed")
      - (adminSettingCountsEnabled ? getNumberByKey(inspectResultsDictionary,
        "numFailedFromAdminPackages") : 0));
    return objectsExpected;
  }

  /**
   * @param inspectResultsDictionary immutableDictionary containing inspection field values
   * @return a JSONObject of the expected admin console settings contained within an inspection
   * e.g. { "adminConsoleSettingsExpected": {"total": 1, "imported": 2, "skipped": 3, "failed": 4}
   */
  private JSONObject generateAdminConsoleSettingsExpected(ImmutableDictionary inspectResultsDictionary) {
    // This checks the same toggle key as generateObjectsExpected, so the subtracted counts are the
    // ones reported here.
    if(!featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-admin-settings")){
      return null;
    }
    final JSONObject adminSettingsExpected = new JSONObject();
    adminSettingsExpected.putOpt(ParameterConstants.TOTAL_PARAM, getNumberByKey(inspectResultsDictionary,"numExpectedFromAdminPackages"));
    adminSettingsExpected.putOpt(ParameterConstants.IMPORTED_PARAM, getNumberByKey(inspectResultsDictionary,"numImportedFromAdminPackages"));
    adminSettingsExpected.putOpt(ParameterConstants.SKIPPED_PARAM, getNumberByKey(inspectResultsDictionary,"numSkippedFromAdminPackages"));
    adminSettingsExpected.putOpt(ParameterConstants.FAILED_PARAM, getNumberByKey(inspectResultsDictionary,"numFailedFromAdminPackages"));
    return adminSettingsExpected;
  }

  /**
  * @param elementMap     the inspection results dictionary
  * @param key            desired key
  * @return int value associated with the key, or 0 if DNE
  */
  private int getNumberByKey(ImmutableDictionary elementMap, String key){
        // A key that is absent, or present with a null value, counts as 0, so every count field is
        // always written.
        final Value numberValue = elementMap.get(key);
        return ((numberValue == null || numberValue.isNull()) ? 0 : numberValue.intValue());
  }


  /**
   * @param inspectResultsDictionary the ImmutableDictionary containing inspection field values
   * @return a JSONObject containing the counts and lists of errors and warnings that occurred during inspection
   * e.g. { "totalErrors": 1, "totalWarnings": 0, "errors": [{"objectName": 'myObject', "objectUuid" : '01234567', "errorMessage": 'My error message'}]}
   */
  private JSONObject generateProblems(ImmutableDictionary inspectResultsDictionary) {
    // Totals are the lengths of the built arrays and are always present. The arrays themselves are
    // added only when non-empty, so 2 errors and 0 warnings give totalErrors 2, totalWarnings 0,
    // an errors array and no warnings key.
    final JSONObject problems = new JSONObject();
    final JSONArray errors = generateProblemList(
      inspectResultsDictionary.get("primaryErrorResults"),
      ParameterConstants.ERROR_MESSAGE_PARAM);
    final JSONArray warnings = generateProblemList(
      inspectResultsDictionary.get("warningResults"),
      ParameterConstants.WARNING_MESSAGE_PARAM);

    problems.putOpt(ParameterConstants.TOTAL_ERRORS_PARAM, errors.length());
    problems.putOpt(ParameterConstants.TOTAL_WARNINGS_PARAM, warnings.length());
    if (errors.length() > 0) {
      problems.put(ParameterConstants.ERRORS_PARAM, errors);
    }
    if (warnings.length() > 0) {
      problems.put(ParameterConstants.WARNINGS_PARAM, warnings);
    }
    return problems;
  }

  /**
   * @param problemValue the Value object retrieved from the inspection ImmutableDictionary
   * @param messageProperty the string used to identify a problem's description or error message
   * @return a JSON array of the Dictionary Values
   */
  private JSONArray generateProblemList(Value problemValue, String messageProperty) {

    final JSONArray problemRecords = new JSONArray();
    // Any value other than an array of ImmutableDictionary, including a null one, yields an empty
    // array.
    if( !problemValue.isNull() && problemValue.getValue() instanceof ImmutableDictionary[] ) {
      ImmutableDictionary[] items = (ImmutableDictionary[]) problemValue.getValue();
      if (items.length > 0) {
        Arrays.stream(items).forEach(problem -> problemRecords.put(generateProblemRecord(problem, messageProperty)));
      }
    }
    return problemRecords;
  }

  /**
   * The message key is passed in, so one record shape serves both error and warning lists.
   */
  private JSONObject generateProblemRecord(ImmutableDictionary problemDictionary, String messageProperty) {
    final JSONObject problemRecord = new JSONObject();
    final Value nameVal = problemDictionary.get("name");
    // A missing name becomes an empty string.
    problemRecord.putOpt(ParameterConstants.OBJECT_NAME_PARAM, nameVal == null ?  "": nameVal.toString());
    problemRecord.putOpt(ParameterConstants.OBJECT_UUID_PARAM, problemDictionary.get("uuid").toString());
    // A missing details entry is written through String.valueOf, which gives the text "null".
    problemRecord.putOpt(messageProperty,  String.valueOf(problemDictionary.get("details")));
    return problemRecord;
  }

}
