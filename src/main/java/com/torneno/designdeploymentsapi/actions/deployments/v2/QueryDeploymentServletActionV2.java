/*
 * Serves the v2 query endpoints for a deployment and rejects every request with 403 unless the
 * external export feature toggle is on. handleQuery compares the query path suffix with the
 * constant options. On a match it gives processGetRequest the matching writer as a method
 * reference, and any other path goes to the base class. The writers stream one stored artifact:
 * the package zip, the decrypted customization file, its template, the plugins zip or a single
 * database script. For outgoing exports without export errors, the status response is replaced by
 * a JSON summary that links to each artifact the export holds.
 */
package com.torneno.designdeploymentsapi.actions.deployments.v2;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.designdeployments.icf.RemoveSensitiveValuesFromIcf;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.MessageContentTypes;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.service.IcfDocumentAndData;
import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.actions.deployments.AbstractQueryDeploymentServletAction;
import com.torneno.designdeploymentsapi.actions.deployments.DeployDatabaseScriptRequest;
import com.torneno.designdeploymentsapi.utils.EndpointMetricsConstants;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.torneno.features.FeatureToggleClient;
import com.torneno.jsonrpc.JSONArray;
import com.torneno.jsonrpc.JSONObject;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.knowledge.Document;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class QueryDeploymentServletActionV2 extends AbstractQueryDeploymentServletAction {
    private static final Logger LOG = LoggerFactory.getLogger(QueryDeploymentServletActionV2.class);

    public static final String PACKAGE_ZIP_QUERY_OPTION = "/package-zip/";
    public static final String ENV_CONFIG_QUERY_OPTION = "/customization-file/";
    public static final String ICF_TEMPLATE_QUERY_OPTION = "/customization-file-template/";
    public static final String PLUGINS_ZIP_QUERY_OPTION = "/plugins-zip/";
    public static final String DDLS_QUERY_OPTION = "/db-scripts/";
    /**
     * matches() must cover the whole path: a positive order id with no leading zero, then any
     * number of slashes. So "/db-scripts/3/", "/db-scripts/3" and "/db-scripts/3//" match, while
     * "/db-scripts/0/" and "/db-scripts/03/" do not.
     */
    public static final Pattern DDLS_QUERY_PATTERN = Pattern.compile(DDLS_QUERY_OPTION + "[1-9][0-9]*/*");

    // json names
    public static final String DEPLOYMENT_PACKAGE_ZIP_URL_PARAM = "packageZip";
    public static final String DEPLOYMENT_ENV_CONFIG_URL_PARAM = "customizationFile";
    public static final String DEPLOYMENT_ICF_TEMPLATE_URL_PARAM = "customizationFileTemplate";
    public static final String DEPLOYMENT_PLUGINS_ZIP_URL_PARAM = "pluginsZip";


    /**
     * Resolves script documents and decrypts the customization file with admin rights, so the
     * lookup does not depend on the caller's own permissions.
     */
    private final SecurityEscalator securityEscalator;

    public QueryDeploymentServletActionV2(DeploymentManager deploymentManager,
                                          FeatureToggleClient featureToggleClient,
                                          AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator,
                                          RemoveSensitiveValuesFromIcf removeSensitiveValuesFromIcf,
                                          SecurityEscalator securityEscalator) {
        // Passes the same version object that getDeploymentServletVersion returns, so the base
        // class and this override agree on the version.
        super(deploymentManager, DeploymentServletVersionV2.getDeploymentServletVersion(), featureToggleClient, adminConsoleDeploymentConfigurationValidator,
                removeSensitiveValuesFromIcf, securityEscalator);
        this.securityEscalator = securityEscalator;
    }

    /**
     * Rejects the request with a forbidden error unless the external export feature toggle is enabled;
     * otherwise handles it as a normal get request.
     */
    @Override
    public void execute(HttpServletRequest request,
                        HttpServletResponse response,
                        String pathToActionKey,
                        List<FileItem> fileItems) {
        if (!isExternalExportEnabled()) {
            // The local environment name is passed as an extra argument of the
            // EXTERNAL_EXPORT_NOT_ENABLED error.
            updateResponseWithErrorCode(request, response, HttpServletResponse.SC_FORBIDDEN,
                    ErrorCode.EXTERNAL_EXPORT_NOT_ENABLED, deploymentManager.getDeploymentDocumentManager().getLocalEnvironmentName());
        } else {
            safeExecute(request, response, pathToActionKey);
        }
    }

    /**
     * Returns true when one of the artifact options handled the path. The four fixed options need
     * an exact match including both slashes, so "/package-zip" falls through to the base class.
     * Database scripts go through the pattern, so "/db-scripts/12/" reaches writeDdlToResponse.
     * Every option except the package zip records a usage metric first.
     */
    @Override
    protected boolean handleQuery(HttpServletRequest request, HttpServletResponse response, String deploymentUuid, String queryPath) {
        final String requestUrl = request.getRequestURL().toString();

        if (PACKAGE_ZIP_QUERY_OPTION.equals(queryPath)) {
            processGetRequest(request, response, deploymentUuid, requestUrl, queryPath, this::writePackageZipToResponse);
            return true;
        } else if (ENV_CONFIG_QUERY_OPTION.equals(queryPath)) {
            ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.DEPLOYMENT_ENV_CONFIG_REQUESTED_METRIC_KEY);
            processGetRequest(request, response, deploymentUuid, requestUrl, queryPath, this::writeEnvConfigToResponse);
            return true;
        } else if (ICF_TEMPLATE_QUERY_OPTION.equals(queryPath)) {
            ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.DEPLOYMENT_ICF_TEMPLATE_REQUESTED_METRIC_KEY);
            processGetRequest(request, response, deploymentUuid, requestUrl, queryPath, this::writeIcfTemplateToResponse);
            return true;
        } else if (PLUGINS_ZIP_QUERY_OPTION.equals(queryPath)) {
            ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.DEPLOYMENT_PLUGINS_ZIP_REQUESTED_METRIC_KEY);
            processGetRequest(request, response, deploymentUuid, requestUrl, queryPath, this::writePluginsZipToResponse);
            return true;
        } else if (DDLS_QUERY_PATTERN.matcher(queryPath).matches()) {
            ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.DEPLOYMENT_DDLS_REQUESTED_METRIC_KEY);
            processGetRequest(request, response, deploymentUuid, requestUrl, queryPath, this::writeDdlToResponse);
            return true;
        }

        return super.handleQuery(request, response, deploymentUuid, queryPath);
    }

    /**
     * The export-status metric is recorded for every outgoing deployment, including failed ones.
     * Only outgoing exports without export errors get the artifact summary. Incoming or failed
     * deployments use the base status output with null and true.
     */
    @Override
    protected void writeStatusToResponse(HttpServletRequest request, HttpServletResponse response, Deployment deployment, String requestUrl,
                                         String queryPath) {
        boolean isOutgoingDeployment = !deployment.getType().isIncoming();
        if (isOutgoingDeployment) {
            ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.EXPORT_STATUS_REQUESTED_BY_UUID_METRIC_KEY);
        }
        if (isOutgoingDeployment && !deployment.getHasExportErrors()) {
            constructExportSummary(request, response, deployment, requestUrl);
        } else {
            super.writeStatusToResponseInternal(request, response, deployment, requestUrl, null, true);
        }
    }

    /**
     * Builds a JSON object with the status enum name and the log URL, adds the artifact links, and
     * writes it with 200.
     */
    private void constructExportSummary(HttpServletRequest request,
                                        HttpServletResponse response,
                                        Deployment deployment,
                                        String requestUrl) {
        Deployment.Status deploymentStatus = deployment.getStatus();

        JSONObject responseJson = new JSONObject();
        responseJson.putOpt(ParameterConstants.STATUS_PARAM, deploymentStatus.name());
        responseJson.putOpt(ParameterConstants.DEPLOYMENT_LOG_URL_PARAM, getDeploymentResourceUrl(requestUrl, LOG_QUERY_OPTION));
        writeExportPropertiesToResponse(responseJson, requestUrl, deployment);

        writeJsonToSuccessfulResponse(request, response, HttpServletResponse.SC_OK, responseJson);
    }

    private void writeExportPropertiesToResponse(JSONObject responseJson, String requestUrl, Deployment deployment) {
        // The package zip link is added without checking whether a patch file document exists.
        responseJson.putOpt(DEPLOYMENT_PACKAGE_ZIP_URL_PARAM, getDeploymentResourceUrl(requestUrl, PACKAGE_ZIP_QUERY_OPTION));

        // The following artifacts are optional and only listed when the export contains them
        if (deployment.getEnvConfigDoc() != null) {
            responseJson.putOpt(DEPLOYMENT_ENV_CONFIG_URL_PARAM, getDeploymentResourceUrl(requestUrl, ENV_CONFIG_QUERY_OPTION));
        }
        if (deployment.getIcfTemplateRefId() != null) {
            responseJson.putOpt(DEPLOYMENT_ICF_TEMPLATE_URL_PARAM, getDeploymentResourceUrl(requestUrl, ICF_TEMPLATE_QUERY_OPTION));
        }
        if (deployment.getPluginJarsDocId() != null) {
            responseJson.putOpt(DEPLOYMENT_PLUGINS_ZIP_URL_PARAM, getDeploymentResourceUrl(requestUrl, PLUGINS_ZIP_QUERY_OPTION));
        }
        // When the export has no database scripts, no script array and no data source key appear
        // in the response.
        addDbScriptsToJsonDbScripts(responseJson, requestUrl, deployment.getDeploymentDbScripts());
    }

    /**
     * A null or empty set adds nothing. Otherwise each script becomes one array entry, in the
     * set's iteration order.
     */
    private void addDbScriptsToJsonDbScripts(JSONObject responseJson, String requestUrl, Set<DeploymentDbScript> dbScripts) {
        if (CollectionUtils.isEmpty(dbScripts)) {
            return;
        }
        JSONArray databaseScriptResponses = new JSONArray();
        String dataSourceUuid = null;

        for (DeploymentDbScript ddl : dbScripts) {
            databaseScriptResponses.put(getJsonDbScript(requestUrl, ddl));
            // dataSourceUuid ends up as the value from the last script iterated. If scripts carry
            // different data sources, only that one is reported, and a blank value leaves the key
            // out.
            dataSourceUuid = ddl.getDataSourceUuid();
        }

        if (StringUtils.isNotBlank(dataSourceUuid)) {
            responseJson.putOpt(DeployDatabaseScriptRequest.DATA_SOURCE_UUID_KEY, dataSourceUuid);
        }

        responseJson.putOpt(ParameterConstants.DEPLOYMENT_DBSCRIPTS_PARAM, databaseScriptResponses);
    }

    /**
     * Resolves the script document only to read its display name for the filename field. The URL
     * is built from the order id, so order id 2 gives ".../db-scripts/2/", which
     * DDLS_QUERY_PATTERN accepts.
     */
    private JSONObject getJsonDbScript(String requestUrl, DeploymentDbScript dbScript) {
        Document ddlDocument = securityEscalator.runAsAdmin(() ->
                deploymentManager.getDeploymentDocumentManager().resolveDocument(dbScript.getDocumentId()));

        JSONObject databaseScript = new JSONObject();

        Long orderId = dbScript.getOrderId();
        String url = getDeploymentResourceUrl(requestUrl, DDLS_QUERY_OPTION + orderId + "/");
        databaseScript.put(ParameterConstants.DEPLOYMENT_DBSCRIPTS_FILENAME_PARAM, ddlDocument.getDisplayName());
        databaseScript.put(DeployDatabaseScriptRequest.ORDER_ID_KEY, orderId);
        databaseScript.put(ParameterConstants.URL_PARAM, url);
        return databaseScript;
    }

    private void writePackageZipToResponse(HttpServletRequest request, HttpServletResponse response, Deployment deployment, String requestUrl,
            String queryPath) {
        // The package zip is the deployment's patch file document, served with the ZIP content
        // type.
        writeDocumentToResponse(response, deployment, MessageContentTypes.ZIP.getContentString(), deployment.getPatchFileDoc(), "package zip");
    }

    private void writeIcfTemplateToResponse(HttpServletRequest request, HttpServletResponse response, Deployment deployment, String requestUrl,
            String queryPath) {
        // The template is served from its reference id as plain text.
        writeDocumentToResponse(response, deployment, "text/plain", deployment.getIcfTemplateRefId(), "icf template");
    }

    private void writeEnvConfigToResponse(HttpServletRequest request, HttpServletResponse response, Deployment deployment, String requestUrl,
                                          String queryPath) {
        // Decryption runs as admin. Any exception from decryption or writing is logged and turned
        // into a bare 500 with no body.
        try {
            IcfDocumentAndData decryptedIcf = securityEscalator.runAsAdmin(() -> {
                       return deploymentManager.getDeploymentService().getDecryptedIcf(deployment.getUuid());
            });
            writeDecryptedIcfToResponse(response, deployment, decryptedIcf);
        } catch (Exception e) {
            LOG.error("Failed to read customization file: {}.\nError: {}", response, e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void writePluginsZipToResponse(HttpServletRequest request, HttpServletResponse response, Deployment deployment, String requestUrl,
            String queryPath) {
        writeDocumentToResponse(response, deployment, MessageContentTypes.ZIP.getContentString(), deployment.getPluginJarsDocId(), "plugins zip");
    }

    private void writeDdlToResponse(HttpServletRequest request, HttpServletResponse response, Deployment deployment, String requestUrl,
            String queryPath) {
        // For "/db-scripts/7/", split gives ["", "db-scripts", "7"] because trailing empty strings
        // are dropped, so the last element is "7". The pattern check in handleQuery ensures that
        // element parses as a Long.
        String[] urlPaths = queryPath.split("/");
        Long ddlOrderId = Long.valueOf(urlPaths[urlPaths.length - 1]);

        // Takes the first script whose order id equals the requested one. When none matches, the
        // response gets a 404 status with no body.
        DeploymentDbScript requestedDdl = deployment.getDeploymentDbScripts().stream()
                .filter(ddl -> ddl.getOrderId().equals(ddlOrderId))
                .findFirst()
                .orElse(null);

        if (requestedDdl == null) {
            LOG.warn("The database script with the order id {} cannot be found for the deployment: {}", ddlOrderId, deployment);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        writeDocumentToResponse(response, deployment, MessageContentTypes.SQL.getContentString(), requestedDdl.getDocumentId(), "database script");
    }

    private boolean isExternalExportEnabled() {
        // Uses the toggle constant defined on ExportServletActionV2, so querying and exporting
        // switch on and off together.
        return featureToggleClient.isFeatureEnabled(ExportServletActionV2.EXTERNAL_EXPORT_FT);
    }

    @Override
    public AbstractDeploymentServletVersion getDeploymentServletVersion() {
        return DeploymentServletVersionV2.getDeploymentServletVersion();
    }

}
