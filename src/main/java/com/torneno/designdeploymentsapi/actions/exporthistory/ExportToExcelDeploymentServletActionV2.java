/*
 * Streams a deployment history export to the client as an .xlsx download over POST, reading the
 * history query one page at a time and writing each row through an ExcelStreamer. execute checks a
 * feature toggle and builds an export context from the request. It rejects requests whose visible
 * app UUIDs are missing from the current app-name map, then loops until a page comes back empty.
 * Connected-environment names and a single DeploymentUserInfoManager are prepared once and shared
 * by every page. For each page, requester and reviewer details are looked up in bulk before the
 * rows are built. Separately, validateUserPermissions limits the action to members of the
 * designers group.
 */
package com.torneno.designdeploymentsapi.actions.exporthistory;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.ag.constant.Constants;
import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.designdeployments.service.DeploymentHistoryService;
import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.DeploymentServletAction;
import com.torneno.designdeploymentsapi.ValidationResult;
import com.torneno.designdeploymentsapi.utils.HttpConstants;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.cdt.ConnectedEnvironmentDto;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class ExportToExcelDeploymentServletActionV2 implements DeploymentServletAction {

    /**
     * Feature-toggle key; when it is off, execute throws before any header or content is written.
     */
    public static final String AUDIT_DEPLOYMENTS_FT = "ae.mining-acceleration.deployment-audit.enabled";
    /**
     * Rows requested per history query; getBatchSize returns it and is non-private, so a
     * same-package subclass can change the page size.
     */
    public static final int DEFAULT_BATCH_SIZE = 5000;

    private static final Logger LOG = LoggerFactory.getLogger(ExportToExcelDeploymentServletActionV2.class);
    /**
     * POST is the only supported method.
     */
    private static final Set<String> ACTION_METHODS = Collections.singleton(HttpMethod.POST.name());

    private final DeploymentHistoryService deploymentHistoryService;
    private final ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService;
    private final SecurityContextProvider securityContextProvider;
    private final ExtendedGroupService extendedGroupService;
    private final FeatureToggleClient featureToggleClient;
    private final SecurityEscalator securityEscalator;
    private final ExportLocalizationHandler exportLocalizationHandler;
    private final ExportHistoryContextFactory exportHistoryContextFactory;

    private final DeploymentUserRetriever deploymentUserRetriever;
    private final ExtendedUserService extendedUserService;

    public ExportToExcelDeploymentServletActionV2(
        final DeploymentHistoryService deploymentHistoryService,
        final ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService,
        final SecurityContextProvider securityContextProvider,
        final ExtendedGroupService extendedGroupService,
        final FeatureToggleClient featureToggleClient,
        final SecurityEscalator securityEscalator,
        final ExportHistoryContextFactory exportHistoryContextFactory,
        final ExportLocalizationHandler exportLocalizationHandler,
        final DeploymentUserRetriever deploymentUserRetriever,
        final ExtendedUserService extendedUserService
    ) {
        this.deploymentHistoryService = deploymentHistoryService;
        this.connectedEnvironmentsAdminService = connectedEnvironmentsAdminService;
        this.securityContextProvider = securityContextProvider;
        this.extendedGroupService = extendedGroupService;
        this.featureToggleClient = featureToggleClient;
        this.securityEscalator = securityEscalator;
        this.exportLocalizationHandler = exportLocalizationHandler;
        this.exportHistoryContextFactory = exportHistoryContextFactory;
        this.deploymentUserRetriever = deploymentUserRetriever;
        this.extendedUserService = extendedUserService;
    }

    @Override
    public Pattern getActionPathPattern() {
        return ExportToExcelServletVersionV2.getDeploymentServletVersion().getDeploymentBasePattern();
    }

    @Override
    public Set<String> getSupportedMethods() {
        return ACTION_METHODS;
    }

    @Override
    public void execute(
        final HttpServletRequest request,
        final HttpServletResponse response,
        final String pathToActionKey,
        final List<FileItem> fileItems
    ) throws IOException {
        // This case throws rather than setting an error status, so the servlet framework decides
        // what the client receives.
        if (!featureToggleClient.isFeatureEnabled(AUDIT_DEPLOYMENTS_FT)) {
            throw new IllegalStateException("Export Deployment History Servlet unavailable!");
        }
        ExportHistoryContext exportHistoryContext = exportHistoryContextFactory.createExportContext(request);

        // On failure the response already carries a 403 status, so returning here leaves the body
        // empty.
        if (!areUserPermissionsValid(exportHistoryContext, response)) {
            return;
        }

        LOG.info("Starting a download of {} deployments", exportHistoryContext.getDeploymentCount());
        String deploymentHistoryFileName = getDownloadFileName(exportHistoryContext);
        ExportLocalizationHandler.TranslatedValues translatedValues = exportLocalizationHandler.getTranslatedValues(exportHistoryContext.isIncoming());
        // Built once per export, because environment names do not depend on the page being
        // written.
        Map<Integer, String> idToRemoteNameMapping = getMapOfRemoteIdToName();

        // One manager for the whole export, shared across all batches
        DeploymentUserInfoManager userInfoManager = initializeUserInfoManager(translatedValues);
        // Offset of the next page, advanced by the number of rows actually returned.
        int startIndex = 0;
        // Content type and disposition are set before the output stream is obtained and written,
        // because headers cannot change once the response is committed.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", HttpConstants.ATTACHMENT_PROPERTY + deploymentHistoryFileName);

        // try-with-resources closes the streamer even when a page fails; finish is reached only
        // after every page has been written.
        try (ExcelStreamer excelStreamer = createExcelStreamer(
            response.getOutputStream(),
            exportHistoryContext.isIncoming(), translatedValues.excelHeaders(),
            exportLocalizationHandler.getCurrentUsersTimeZone()
        )) {
            int deploymentsWrittenToStream;
            // The loop stops only on an empty page, so one extra query always runs. With 12000
            // matches and a page size of 5000, the offsets 0, 5000 and 10000 return 5000, 5000 and
            // 2000 rows, and the query at 12000 returns 0.
            do {
                deploymentsWrittenToStream = writeDeploymentDataToStream(
                    exportHistoryContext, excelStreamer, startIndex, idToRemoteNameMapping, translatedValues, userInfoManager);
                startIndex += deploymentsWrittenToStream;
            } while (deploymentsWrittenToStream > 0);

            LOG.debug("Starting the excelStreamer.finish() operation");
            // Called once, after all rows have been added, to complete the workbook on the
            // response stream.
            excelStreamer.finish();
            LOG.debug("The excelStreamer.finish() operation has finished");
            LOG.info("Finished download of {} deployments", exportHistoryContext.getDeploymentCount());
        }
    }

    /**
     * Turns a SecurityException from the app-UUID check into a logged error, a 403 status and
     * false, so execute can stop without writing a file.
     */
    private boolean areUserPermissionsValid(final ExportHistoryContext exportHistoryContext, final HttpServletResponse response) {
        try {
            checkProvidedAppUuidsAccess(exportHistoryContext.getVisibleAppUuids(), exportHistoryContext.getAppUuidToCurrentAppNameMap());
            return true;
        } catch (SecurityException e) {
            LOG.error(String.format("User '%s' doesn't have access to application uuids present in request. Unauthorized access!",
                securityContextProvider.get().getUserRef().getUsername()), e);
            setResponseForForbiddenAccess(response);
            return false;
        }
    }

    /**
     * The timestamp uses the server's default time zone and has the form yyyyMMdd_HHmmss, prefixed
     * by direction and ending in .xlsx.
     */
    private static String getDownloadFileName(final ExportHistoryContext exportHistoryContext) {
        String prefix = exportHistoryContext.isIncoming() ? "IncomingDeployments-" : "OutgoingDeployments-";
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + ".xlsx";
    }

    /**
     * Non-private factory, so the user-info source can be replaced in tests or subclasses; the
     * unavailable and external-system texts become its fallback values.
     */
    DeploymentUserInfoManager initializeUserInfoManager(final ExportLocalizationHandler.TranslatedValues translatedValues) {
        return new DeploymentUserInfoManager(
            deploymentUserRetriever,
            extendedUserService,
            translatedValues.translatedUnavailable(),
            translatedValues.translatedExternalSystem()
        );
    }

    /**
     * Non-private factory for the same reason; direction, localized headers and the user's time
     * zone are passed through unchanged.
     */
    ExcelStreamer createExcelStreamer(
        final OutputStream outputStream,
        final boolean isIncoming,
        final List<String> headers,
        final TimeZone timeZone
    ) throws IOException {
        return new ExcelStreamer(outputStream, isIncoming, headers, timeZone);
    }

    /**
     * Fetches one page starting at startIndex, resolves requester and reviewer details for the
     * whole page in one call each, and adds one row per view. It returns the page size, and a
     * return of 0 ends the loop in execute.
     */
    int writeDeploymentDataToStream(
        final ExportHistoryContext exportHistoryContext,
        final ExcelStreamer excelStreamer,
        final int startIndex,
        final Map<Integer, String> mapOfRemoteIdToName,
        final ExportLocalizationHandler.TranslatedValues translatedValues,
        final DeploymentUserInfoManager userInfoManager
    ) {
        boolean isIncludingReviewerColumns = exportHistoryContext.isIncoming();
        List<DeploymentHistoryView> deploymentHistoryViewList = getDeploymentHistoryViews(exportHistoryContext, startIndex);
        Map<String, DeploymentUserInfoManager.UserInfo> requestersInfo =
            userInfoManager.getRequesterUuidToInfoMap(deploymentHistoryViewList, exportHistoryContext.isIncoming());
        Map<String, DeploymentUserInfoManager.UserInfo> reviewersInfo =
            isIncludingReviewerColumns ? userInfoManager.getReviewerUuidToInfoMap(deploymentHistoryViewList) : Map.of();

        for (DeploymentHistoryView deployment : deploymentHistoryViewList) {
            // The row shape follows the export's direction, not each deployment's own type.
            ExportDataRow row = exportHistoryContext.isIncoming() ? ExportDataRow.forIncoming() : ExportDataRow.forOutgoing();
            row.setDeploymentUuid(deployment.getUuid());
            row.setAuditUuid(getAuditUuid(deployment, translatedValues));
            // Status and type are translated by map lookup; a value absent from the map yields
            // null in the cell.
            row.setStatus(translatedValues.deploymentStatusToTranslatedValue().get(deployment.getStatus()));
            row.setName(deployment.getName());
            row.setType(translatedValues.deploymentTypeToTranslatedValue().get(deployment.getType()));
            row.setSource(getSourceOrTargetColumnValue(deployment, mapOfRemoteIdToName, translatedValues));
            row.setApplicationName(getApplicationNames(deployment, exportHistoryContext, translatedValues));

            addRequesterColumns(row, deployment, requestersInfo, translatedValues);
            // Stored as raw epoch milliseconds; the streamer is given the user's time zone.
            row.setRequestedOn(deployment.getCreatedTsMs());


            // Reviewer columns exist only in incoming exports.
            if (isIncludingReviewerColumns) {
                addReviewerColumns(row, deployment, reviewersInfo, translatedValues);
            }
            excelStreamer.addRow(row);
        }
        return deploymentHistoryViewList.size();
    }

    // Apps no longer current show their stored name only to users allowed to see deleted app names
    private String getApplicationNames(
        final DeploymentHistoryView deployment,
        final ExportHistoryContext exportHistoryContext,
        final ExportLocalizationHandler.TranslatedValues translatedValues
    ) {
        // Each app is looked up in the current-name map. An app that is no longer present shows
        // its stored name only if the user may see deleted names, and shows the not-visible text
        // otherwise. Names are joined with bare commas. For example, a current app "Sales" plus a
        // deleted app seen by a restricted user gives "Sales," followed by the not-visible text.
        boolean isAllowedToSeeDeletedAppNames = exportHistoryContext.isCurrentUserAllowedToSeeDeletedAppNames();
        String applicationNames = deployment.getApps().stream()
            .map(deploymentApp -> exportHistoryContext.getAppUuidToCurrentAppNameMap().getOrDefault(
                deploymentApp.getAppUuid(),
                isAllowedToSeeDeletedAppNames ? deploymentApp.getAppName() : translatedValues.translatedNotVisible()))
            .collect(Collectors.joining(","));
        // This also covers a deployment with no apps, where joining yields an empty string.
        if (Strings.isNullOrEmpty(applicationNames)) {
            applicationNames = translatedValues.translatedUnavailable();
        }
        return applicationNames;
    }

    private String getAuditUuid(final DeploymentHistoryView deployment, final ExportLocalizationHandler.TranslatedValues translatedValues) {
        String auditUuid = deployment.getAuditUuid();
        // The sentinel audit UUID is shown as the unavailable text rather than exported literally.
        if ("UNSPECIFIED_AUDIT_UUID".equals(auditUuid)) {
            auditUuid = translatedValues.translatedUnavailable();
        }
        return auditUuid;
    }

    private void addRequesterColumns(
        final ExportDataRow row,
        final DeploymentHistoryView deployment,
        final Map<String, DeploymentUserInfoManager.UserInfo> requestersInfo,
        final ExportLocalizationHandler.TranslatedValues translatedValues
    ) {
        Deployment.Type deploymentType = deployment.getType();
        boolean isOutgoing = !deploymentType.isIncoming();
        // Outgoing external deployments have no user to look up, so all three requester cells show
        // the external-system text.
        if (isOutgoing && deploymentType.isExternal()) {
            row.setRequestedByUsername(translatedValues.translatedExternalSystem());
            row.setRequestedByDisplayName(translatedValues.translatedExternalSystem());
            row.setRequestedByEmail(translatedValues.translatedExternalSystem());
            return;
        }
        // A requester missing from the page's lookup map falls back to a UserInfo built from the
        // unavailable text. The default object is constructed on every call, even when the key is
        // present.
        DeploymentUserInfoManager.UserInfo requesterUserInfo =
            requestersInfo.getOrDefault(
                deployment.getUserUuid(), new DeploymentUserInfoManager.UserInfo(translatedValues.translatedUnavailable()));
        row.setRequestedByUsername(requesterUserInfo.userName());
        row.setRequestedByDisplayName(requesterUserInfo.displayName());
        row.setRequestedByEmail(requesterUserInfo.emailAddress());
    }

    private void addReviewerColumns(
        final ExportDataRow row,
        final DeploymentHistoryView deployment,
        final Map<String, DeploymentUserInfoManager.UserInfo> reviewersInfo,
        final ExportLocalizationHandler.TranslatedValues translatedValues
    ) {
        // A null or empty reviewer UUID leaves all reviewer cells, including the review time,
        // unset.
        boolean wasReviewed = !Strings.isNullOrEmpty(deployment.getReviewerUuid());
        if (wasReviewed) {
            DeploymentUserInfoManager.UserInfo reviewerUserInfo =
                reviewersInfo.getOrDefault(
                    deployment.getReviewerUuid(), new DeploymentUserInfoManager.UserInfo(translatedValues.translatedUnavailable()));
            row.setReviewedByUsername(reviewerUserInfo.userName());
            row.setReviewedByDisplayName(reviewerUserInfo.displayName());
            row.setReviewedByEmail(reviewerUserInfo.emailAddress());
            row.setReviewedOn(deployment.getReviewedTsInMilliseconds());
        }
    }

    private String getSourceOrTargetColumnValue(
        final DeploymentHistoryView deployment,
        final Map<Integer, String> mapOfRemoteIdToName,
        final ExportLocalizationHandler.TranslatedValues translatedValues
    ) {
        Deployment.Type type = deployment.getType();
        // Manual is tested before external, so a type that is both shows not-applicable;
        // reordering these checks changes that output.
        if (type.isManual()) {
            return translatedValues.translatedNotApplicable();
        }
        if (type.isExternal()) {
            return translatedValues.translatedExternalSystem();
        }
        // An environment ID absent from the connected-environment map, for example a removed
        // environment, is shown as the unavailable text.
        return mapOfRemoteIdToName.getOrDefault(deployment.getRemoteEnvId().intValue(), translatedValues.translatedUnavailable());
    }

    int getBatchSize() {
        return DEFAULT_BATCH_SIZE;
    }

    /**
     * Builds a page from startIndex, the batch size and the context's sort. The request asks for
     * reviewer data only on incoming exports and restricts results to the context's visible app
     * UUIDs.
     */
    private List<DeploymentHistoryView> getDeploymentHistoryViews(final ExportHistoryContext exportHistoryContext, final int startIndex) {
        PagingInfo pagingInfo = new PagingInfo(startIndex, getBatchSize(), exportHistoryContext.getSort());
        boolean isIncludingReviewerColumns = exportHistoryContext.isIncoming();
        LOG.debug("Starting the database query for the deployment history data with start index: {}", startIndex);
        List<DeploymentHistoryView> deploymentHistoryData = deploymentHistoryService.queryDeploymentHistory(
            exportHistoryContext.getFilterCriteria(), pagingInfo,
            exportHistoryContext.getVisibleAppUuids(), isIncludingReviewerColumns, true
        ).getData();
        LOG.debug("Finished the database query for the deployment history data with start index: {}", startIndex);
        return deploymentHistoryData;
    }

    /**
     * Keyed by the integer form of each environment ID; if two environments share an ID, the later
     * one overwrites the earlier.
     */
    private Map<Integer, String> getMapOfRemoteIdToName() {
        Map<Integer, String> mapOfRemoteIdToName = new HashMap<>();

        for (ConnectedEnvironmentDto connectedEnvironmentDto : connectedEnvironmentsAdminService.getAllEnvironments()) {
            mapOfRemoteIdToName.put(connectedEnvironmentDto.getId().intValue(), connectedEnvironmentDto.getName());
        }
        return mapOfRemoteIdToName;
    }

    @Override
    public ValidationResult validateUserPermissions(HttpServletRequest request, String pathToActionKey) {
        // The membership check runs only when wasValid is called, not when this object is created.
        return new ValidationResult() {
            @Override
            public boolean wasValid() {
                // Only the designers-group lookup runs with admin rights; the membership test that
                // follows runs as the current user.
                Long designersId =
                    securityEscalator.runAsAdmin(() -> extendedGroupService.getGroup(Constants.UUID_GROUP_ROLE_DESIGNERS).getId());
                String username = securityContextProvider.get().getUserRef().getUsername();
                try {
                    return extendedGroupService.isUserMember(username, designersId);
                } catch (InvalidGroupException | PrivilegeException e) {
                    LOG.error(String.format("Unable to check designer group membership for user '%s'", username), e);
                    return false;
                }
            }

            @Override
            public void updateHttpResponseWithErrorInformation(
                final DeploymentServletAction deploymentServletAction,
                final HttpServletRequest request,
                final HttpServletResponse response) {
                // Delegates to the action so the 403 carries the export-specific access-denied
                // error code.
                deploymentServletAction.updateResponseWithErrorCode(
                    request, response, HttpServletResponse.SC_FORBIDDEN, ErrorCode.DEPLOYMENT_HISTORY_EXPORT_ACCESS_DENIED);
            }
        };
    }

    @Override
    public AbstractDeploymentServletVersion getDeploymentServletVersion() {
        return ExportToExcelServletVersionV2.getDeploymentServletVersion();
    }

    private void setResponseForForbiddenAccess(HttpServletResponse response) {
        // Sets only the status; no error body is written.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

    private void checkProvidedAppUuidsAccess(
        final Set<String> visibleAppUuids,
        final Map<String, String> appUuidToCurrentAppNameMap
    ) {
        // Collects every visible UUID missing from the current-name map; an empty visible set
        // always passes.
        Set<String> invalidAppUuids = visibleAppUuids.stream()
            .filter(uuid -> !appUuidToCurrentAppNameMap.containsKey(uuid))
            .collect(Collectors.toSet());

        if (!invalidAppUuids.isEmpty()) {
            throw new SecurityException("Access forbidden for the provided application UUIDs");
        }
    }
}
