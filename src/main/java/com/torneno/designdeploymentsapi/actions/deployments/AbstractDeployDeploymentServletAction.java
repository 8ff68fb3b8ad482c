/*
 * Imports a deployment sent by an external system over HTTP POST. execute first checks that
 * incoming external deployments are allowed and below their limit. handleRequest and
 * initializeDeployment then read the JSON part of the multipart request and store each uploaded
 * file as a document: package zip, customization properties file, SQL scripts, plugins zip and
 * admin console settings zip. Two feature toggles decide which of these files are optional and
 * which error code reports a request that names none of them. Each plugin inside the plugins zip
 * is opened as a nested archive and its descriptor XML is parsed with SAX for key, name and
 * version, which are compared with locally enabled plugins. The built Deployment is handed to the
 * async task agent, and a 202 response carries its UUID; latency and error metrics cover
 * everything after the first two checks.
 */
package com.torneno.designdeploymentsapi.actions.deployments;

import com.torneno.ac.CollaborationConfiguration;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.fn.designer.GenerateUuidFunction;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.data.DeploymentPluginPackager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.MessageContentTypes;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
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
import com.torneno.jsonrpc.JSONObject;
import com.torneno.object.action.ImportDeploymentHelper;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.PluginInfo;

import io.prometheus.client.Histogram;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.util.CollectionUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Abstract base for the import action. Request routing comes from the servlet version's base
 * pattern, the action type is always IMPORT, and POST is the only supported method.
 */
public abstract class AbstractDeployDeploymentServletAction implements SingleDeploymentServletAction,
        DeploymentActionMetricsCollector {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractDeployDeploymentServletAction.class);
    /**
     * An immutable single-element set, so getSupportedMethods can return it without copying.
     */
    private static final Set<String> ACTION_METHODS = Collections.singleton(HttpMethod.POST.name());

    private static final String PLUGIN_ZIP_FILE_EXTENSION = ".zip";
    private static final String PLUGIN_JAR_FILE_EXTENSION = ".jar";
    /**
     * Descriptor file names, matched ignoring case. A .jar plugin must contain PLUGIN_XML_FILE; a
     * .zip component plugin must contain PLUGIN_COMPONENT_XML_FILE or
     * PLUGIN_COMPONENT_EXTENSION_XML_FILE.
     */
    static final String PLUGIN_XML_FILE = "appian-plugin.xml";
    static final String PLUGIN_COMPONENT_XML_FILE = "appian-component-plugin.xml";
    static final String PLUGIN_COMPONENT_EXTENSION_XML_FILE = "appian-extension.xml";

    private final DeploymentManager deploymentManager;
    private final AsyncTaskAgent asyncTaskAgent;
    private final CollaborationConfiguration documentConfigs;
    private final AbstractDeploymentServletVersion deploymentServletVersion;
    private final FeatureToggleClient featureToggleClient;
    private final PluginConfigurationService pluginConfigurationService;
    private final ImportDeploymentHelper importDeploymentHelper;
    private final AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator;
    /**
     * One factory per action instance, shared by every call. parseEachFileInPluginEntry turns off
     * DOCTYPE declarations on it before each parser is created.
     */
    private final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

    protected AbstractDeployDeploymentServletAction(DeploymentManager deploymentManager, AsyncTaskAgent asyncTaskAgent,
                                                    CollaborationConfiguration collaborationConfiguration,
                                                    AbstractDeploymentServletVersion deploymentServletVersion,
                                                    FeatureToggleClient featureToggleClient,
                                                    PluginConfigurationService pluginConfigurationService,
                                                    ImportDeploymentHelper importDeploymentHelper,
                                                    AdminConsoleDeploymentConfigurationValidator
                                                            adminConsoleDeploymentConfigurationValidator) {
        this.deploymentManager = deploymentManager;
        this.asyncTaskAgent = asyncTaskAgent;
        // Supplies the upload size cap used for the customization, package, plugins and admin
        // settings files. SQL scripts use their own caps.
        this.documentConfigs = collaborationConfiguration;
        this.deploymentServletVersion = deploymentServletVersion;
        this.featureToggleClient = featureToggleClient;
        this.pluginConfigurationService = pluginConfigurationService;
        this.importDeploymentHelper = importDeploymentHelper;
        this.adminConsoleDeploymentConfigurationValidator = adminConsoleDeploymentConfigurationValidator;
    }

    @Override
    public Pattern getActionPathPattern() {
        return getDeploymentServletVersion().getDeploymentBasePattern();
    }

    @Override
    public DeploymentActionType getDeploymentActionType() {
        return DeploymentActionType.IMPORT;
    }

    @Override
    public Set<String> getSupportedMethods() {
        return ACTION_METHODS;
    }

    @Override
    public ValidationResultForAuthenticateAsSetting validateUserPermissions(HttpServletRequest request,
                                                                            String pathToActionKey) {
        // Ignores the request and path. The check only confirms that the current user is the
        // configured authenticate-as user.
        return adminConsoleDeploymentConfigurationValidator.validateCurrentUserIsAuthenticateAsUser();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String pathToActionKey,
                        List<FileItem> fileItems) {
        // This rejection and the 503 below return before the timer starts, so neither is counted
        // in latency or in the error counter.
        if (!adminConsoleDeploymentConfigurationValidator.doesAllowIncomingExternalDeployments()) {
            updateResponseWithErrorCode(request, response, HttpServletResponse.SC_FORBIDDEN,
                    ErrorCode.EXTERNAL_DEPLOYMENT_NOT_ENABLED,
                    deploymentManager.getDeploymentDocumentManager().getLocalEnvironmentName());
            return;
        }

        if (deploymentManager.isLimitOfIncomingExternalDeploymentsReached()) {
            updateResponseWithErrorCode(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    ErrorCode.EXTERNAL_DEPLOYMENT_SERVICE_UNAVAILABLE);
            return;
        }

        // From here on, the finally block records a duration for every outcome, including
        // exceptions.
        Histogram.Timer deployTimer = getMetricsHolder().getLatencyHistogram().startTimer();
        ProductMetricsAggregatedDataCollector.recordData(EndpointMetricsConstants.DEPLOYMENT_REQUESTED_METRIC_KEY);
        try {
            // An empty Optional means handleRequest has already written an error response, so
            // nothing more is written here.
            Optional<Deployment> deploymentOptional = handleRequest(request, response, fileItems);
            if (deploymentOptional.isPresent()) {
                Deployment incomingDeployment = deploymentOptional.get();
                LOG.info("[DeploymentRequestServlet] Processed HTTP Request: {}", incomingDeployment);
                // startDeployment returns the result of notifying task observers. When that is
                // false, a generic error response is written with a null exception.
                if (startDeployment(incomingDeployment)) {
                    writeResponse(request, response, incomingDeployment.getUuid());
                } else {
                    updateResponseWithException(request, response, null);
                }
            }
        } catch (Exception error) {
            updateResponseWithException(request, response, error);
        } finally {
            deployTimer.observeDuration();
            // Any status other than 202 counts as an error. This includes validation errors
            // written inside handleRequest, because they leave a non-202 status on the response.
            if (HttpServletResponse.SC_ACCEPTED != response.getStatus()) {
                getMetricsHolder().getErrorCounter().inc();
            }
        }
    }

    @Override
    public AbstractDeploymentServletVersion getDeploymentServletVersion() {
        return deploymentServletVersion;
    }

    public Optional<Deployment> handleRequest(HttpServletRequest request, HttpServletResponse response,
                                              List<FileItem> fileItems) {
        try {
            // Validation exceptions carry their own status and error code and are reported through
            // a separate path. Any other exception goes to the generic error response.
            return Optional.of(initializeDeployment(request, fileItems));
        } catch (DeploymentEndpointValidationException deploymentError) {
            updateResponseWithValidationException(request, response, deploymentError);
        } catch (Exception error) {
            updateResponseWithException(request, response, error);
        }
        return Optional.empty();
    }

    Deployment initializeDeployment(HttpServletRequest request, List<FileItem> fileItems) throws Exception {
        // The JSON request must be read first, because every later step looks up its files by the
        // names it declares. Each file is stored as a document as soon as it is extracted, before
        // the final check that anything was provided.
        DeployRequest deployDeployment = extractAndReadFromJson(request, fileItems);

        Set<DeploymentDbScript> deploymentDbScripts = extractDatabaseScripts(deployDeployment, fileItems);

        Long deploymentIcfId = null;
        String icfKey = deployDeployment.getCustomizationFileName();
        // The customization file is optional. With no name in the JSON, its id stays null and
        // counts as absent in isInvalidDeployment.
        if (icfKey != null) {
            deploymentIcfId = DeploymentFileExtractor.extractAndValidateDocument(
                    fileItems, ParameterConstants.CUSTOMIZATION_FILE_NAME_PARAM, icfKey,
                    MessageContentTypes.PROPERTIES, deploymentManager.getDeploymentDocumentManager(),
                    documentConfigs.getMaxUploadFileSize(), true
            );
        }

        // Both toggles are read once here. They decide whether the package is optional and which
        // emptiness check and error code apply below.
        boolean isPluginsFeatureEnabled = featureToggleClient.isFeatureEnabled(
                "ae.streamlined-devops.api-plugins");
        boolean isAdminConsoleSettingsFeatureEnabled = featureToggleClient.isFeatureEnabled(
                "ae.streamlined-devops.api-admin-settings");

        Long deploymentZipId = getDeploymentZipId(fileItems, deployDeployment,
                isPluginsFeatureEnabled, isAdminConsoleSettingsFeatureEnabled);

        Long pluginsDocId = null;
        Set<DeploymentPlugin> deploymentPlugins = null;
        // Plugins are handled only when the toggle is on and the JSON names a plugins file. The
        // whole zip is stored as one document and is also parsed into DeploymentPlugin records.
        if (isPluginsFeatureEnabled) {
            String pluginsZipName = deployDeployment.getPluginsFileName();
            if (pluginsZipName != null) {
                FileItem fileItem = DeploymentFileExtractor.extractDeploymentFile(
                    fileItems, ParameterConstants.DEPLOYMENT_PLUGINS_FILE_NAME_PARAM, pluginsZipName,
                    false, MessageContentTypes.ZIP);
                DeploymentFileExtractor.validateMaxSizeForFile(documentConfigs.getMaxUploadFileSize(), fileItem,
                    pluginsZipName);

                // For a validated name of "plugins.zip", the base name is "plugins" and the
                // extension is "zip".
                String validatedFileName = DeploymentFileExtractor.getBaseFileName(fileItem);
                String baseFileName = FilenameUtils.getBaseName(validatedFileName);
                String docExtension = FilenameUtils.getExtension(validatedFileName);
                // try-with-resources closes this stream once the document is created.
                // extractPlugins later opens a new stream from the same FileItem.
                try (InputStream pluginInputStream = fileItem.getInputStream()) {
                    pluginsDocId = deploymentManager.getDeploymentDocumentManager()
                            .createPluginDocument(baseFileName, docExtension, pluginInputStream)
                            .getId();
                }

                deploymentPlugins = extractPlugins(deployDeployment, fileItems);
            }
        }

        Long adminConsoleSettingsId = null;
        if (isAdminConsoleSettingsFeatureEnabled) {
            adminConsoleSettingsId = getAdminConsoleSettingsId(fileItems, deployDeployment);
        }

        // Each toggle combination rejects the request with 400 and its own error code when every
        // part it accepts is null. When neither toggle is on, no check runs here, and
        // getDeploymentZipId extracts the package without first testing its name for null.
        if (isPluginsFeatureEnabled && isAdminConsoleSettingsFeatureEnabled) {
            if (isInvalidDeployment(deploymentDbScripts, deploymentIcfId, deploymentZipId,
                    deploymentPlugins, adminConsoleSettingsId)) {
                throw new DeploymentEndpointValidationException(
                        HttpServletResponse.SC_BAD_REQUEST,
                        ErrorCode.EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETERS);
            }
        } else if (isPluginsFeatureEnabled) {
            if (isInvalidDeployment(deploymentDbScripts, deploymentIcfId, deploymentZipId, deploymentPlugins)) {
                throw new DeploymentEndpointValidationException(
                    HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETERS_WITH_PLUGINS);
            }
        } else if (isAdminConsoleSettingsFeatureEnabled) {
            if (isInvalidDeployment(deploymentDbScripts, deploymentIcfId, deploymentZipId, adminConsoleSettingsId)) {
                throw new DeploymentEndpointValidationException(
                        HttpServletResponse.SC_BAD_REQUEST,
                        ErrorCode.EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETERS_WITH_ADMIN_SETTINGS);
            }
        }


        // This single UUID becomes the deployment UUID and the audit UUID here, then the task id
        // in startDeployment and the value returned in the 202 response.
        String uuid = GenerateUuidFunction.generateUuid();

        // The id is set to null. The deployment is typed as incoming from an external system, tied
        // to the current deployment version and to EXTERNAL_SYSTEM_ID, and its requester is
        // recorded as the fixed text "EXTERNAL REQUEST".
        return new Deployment.DeploymentBuilder()
            .setId(null)
            .setUuid(uuid)
            .setName(deployDeployment.getName())
            .setDescription(deployDeployment.getDescription())
            .setPatchFileDoc(deploymentZipId)
            .setSecondaryPatchFileDoc(adminConsoleSettingsId)
            .setDeploymentPlugins(deploymentPlugins)
            .setPluginJarsDocId(pluginsDocId)
            .setType(Deployment.Type.INCOMING_FROM_EXTERNAL_SYSTEM)
            .setVersionId(deploymentManager.getCurrentDeploymentVersionId())
            .setRemoteEnvId(Deployment.EXTERNAL_SYSTEM_ID)
            .setDeploymentDbScripts(deploymentDbScripts)
            .setEnvConfigFileDoc(deploymentIcfId)
            .setAuditUuid(uuid)
            .setRequesterUuid("EXTERNAL REQUEST")
            .build();
    }

    /**
     * With both toggles off, the package name from the JSON is passed on as is. With either toggle
     * on, a missing name leaves the id null so other parts can make up the deployment.
     */
    private Long getDeploymentZipId(List<FileItem> fileItems, DeployRequest deployDeployment,
                                    boolean isPluginsFeatureEnabled, boolean isAdminConsoleSettingsFeatureEnabled) throws Exception {
        Long deploymentZipId = null;
        if (!isPluginsFeatureEnabled && !isAdminConsoleSettingsFeatureEnabled) {
            deploymentZipId = DeploymentFileExtractor.extractAndValidateDocument(
                    fileItems, ParameterConstants.PACKAGE_FILE_NAME_PARAM, deployDeployment.getPackageFileName(),
                    MessageContentTypes.ZIP, deploymentManager.getDeploymentDocumentManager(),
                    documentConfigs.getMaxUploadFileSize(), false);
        } else {
            String packageFileKey = deployDeployment.getPackageFileName();
            if (packageFileKey != null) {
                deploymentZipId = DeploymentFileExtractor.extractAndValidateDocument(
                        fileItems, ParameterConstants.PACKAGE_FILE_NAME_PARAM, packageFileKey,
                        MessageContentTypes.ZIP, deploymentManager.getDeploymentDocumentManager(),
                        documentConfigs.getMaxUploadFileSize(), false);
            }
        }
        return deploymentZipId;
    }

    /**
     * Returns null when the JSON names no admin settings file. Otherwise the zip is stored as a
     * document and its id is returned.
     */
    private Long getAdminConsoleSettingsId(List<FileItem> fileItems, DeployRequest deployDeployment) throws Exception {
        Long adminConsoleSettingsId;
        String adminConsoleSettingsZipName = deployDeployment.getAdminConsoleSettingsFileName();
        if (adminConsoleSettingsZipName != null) {
            adminConsoleSettingsId = DeploymentFileExtractor.extractAndValidateDocument(
                    fileItems, ParameterConstants.DEPLOYMENT_ADMIN_SETTINGS_FILE_NAME_PARAM,  adminConsoleSettingsZipName, MessageContentTypes.ZIP,
                     deploymentManager.getDeploymentDocumentManager(), documentConfigs.getMaxUploadFileSize(), false);
            if (adminConsoleSettingsId != null) {
                // Document security is set with admin rights, and only when a document id was
                // produced. The callable form needs a return value, hence the null.
                SpringSecurityContextHelper.runAsAdminWithException(() -> {
                    importDeploymentHelper.setSecurityForAdminConsoleDocs(Collections.singletonList(adminConsoleSettingsId));
                    return null;
                });
            }
        } else {
            adminConsoleSettingsId = null;
        }
        return adminConsoleSettingsId;
    }

    /**
     * Each overload returns true only when every part it is given is null. For example, a request
     * carrying only plugins yields a non-null plugin set and therefore false. Empty script and
     * plugin sets never reach these checks, because extractDatabaseScripts and extractPlugins turn
     * them into null.
     */
    private boolean isInvalidDeployment(Set<DeploymentDbScript> deploymentDbScripts,
                                        Long deploymentIcfId, Long deploymentZipId,
                                        Set<DeploymentPlugin> deploymentPlugins) {
        return Stream.of(deploymentDbScripts, deploymentIcfId, deploymentZipId, deploymentPlugins)
                .allMatch(Objects::isNull);
    }

    private boolean isInvalidDeployment(Set<DeploymentDbScript> deploymentDbScripts, Long deploymentIcfId,
                                        Long deploymentZipId, Long adminConsoleSettingsId) {
        return Stream.of(deploymentDbScripts, deploymentIcfId, deploymentZipId, adminConsoleSettingsId)
                .allMatch(Objects::isNull);
    }

    private boolean isInvalidDeployment(Set<DeploymentDbScript> deploymentDbScripts, Long deploymentIcfId,
                                        Long deploymentZipId, Set<DeploymentPlugin> deploymentPlugins,
                                        Long adminConsoleSettingsId) {
        return Stream.of(deploymentDbScripts, deploymentIcfId, deploymentZipId, deploymentPlugins, adminConsoleSettingsId)
                .allMatch(Objects::isNull);
    }

    /**
     * Passes the admin console permissions (database scripts, admin settings, plugins), the local
     * environment name and both toggles to DeployRequest, which reads the JSON part and validates
     * it against them.
     */
    public DeployRequest extractAndReadFromJson(HttpServletRequest request, List<FileItem> fileItems)
        throws DeploymentEndpointValidationException {
        return DeployRequest.extractAndReadFromJson(
            fileItems,
            request.getCharacterEncoding(),
            deploymentManager.getDeploymentDocumentManager().getLocalEnvironmentName(),
            adminConsoleDeploymentConfigurationValidator.doesAllowDbScripts(),
            adminConsoleDeploymentConfigurationValidator.doesAllowAdminConsoleSettings(),
            adminConsoleDeploymentConfigurationValidator.doesAllowPlugins(),
            featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-plugins"),
            featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-admin-settings")
        );
    }

    /**
     * The total size check runs over every uploaded file before the JSON list is consulted, so it
     * applies even when no scripts are named. Returns null for a missing or empty list, so the
     * emptiness check treats the scripts as absent.
     */
    public Set<DeploymentDbScript> extractDatabaseScripts(DeployRequest deployDeployment,  List<FileItem> fileItems)
            throws Exception {
        checkForTotalDatabaseScriptSize(fileItems);

        Set<DeployDatabaseScriptRequest> ddlHolders = deployDeployment.getDatabaseScripts();
        if (CollectionUtils.isEmpty(ddlHolders)) {
            return null;
        }

        Set<DeploymentDbScript> deploymentDdls = new HashSet<>();
        // Every script in the request shares the one data source UUID from the JSON. Only the file
        // and order id vary per entry.
        String databaseUuid = deployDeployment.getDataSource();
        for (DeployDatabaseScriptRequest ddlHolder : ddlHolders) {
            // Each script is capped at MAX_DDL_SIZE_BYTES rather than the general upload size.
            Long ddlDocumentId = DeploymentFileExtractor.extractAndValidateDocument(
                    fileItems, ParameterConstants.DEPLOYMENT_DBSCRIPTS_FILENAME_PARAM, ddlHolder.getFileName(),
                    MessageContentTypes.SQL, deploymentManager.getDeploymentDocumentManager(),
                    DeployDatabaseScriptRequest.MAX_DDL_SIZE_BYTES, false);
            DeploymentDbScript dbScript = new DeploymentDbScript.DeploymentDbScriptBuilder()
                    .setDataSourceUuid(databaseUuid)
                    .setDocumentId(ddlDocumentId)
                    .setOrderId(ddlHolder.getOrderId())
                    .build();
            deploymentDdls.add(dbScript);
        }
        return deploymentDdls;
    }

    private void checkForTotalDatabaseScriptSize(List<FileItem> fileItems) throws DeploymentEndpointValidationException {
        // Only items whose name has a supported SQL extension are summed. Items with a null name
        // are skipped. For example, uploads of 3 and 4 bytes with SQL extensions total 7, which is
        // then compared with MAX_TOTAL_DDL_SIZE_BYTES.
        int ddlSize = 0;
        for (FileItem fileItem :  fileItems) {
            String fileName = fileItem.getName();
            if (null != fileName && MessageContentTypes.SQL.isSupportedExtension(FilenameUtils.getExtension(fileName))) {
                ddlSize += fileItem.getSize();
            }
        }
        if (ddlSize > DeployDatabaseScriptRequest.MAX_TOTAL_DDL_SIZE_BYTES) {
            // Returns 400 with both the allowed total and the actual total, each formatted as a
            // human-readable size.
            throw new DeploymentEndpointValidationException(
                    HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_TOTAL_FILE_MAX_SIZE_EXCEEDED,
                    FileUtils.byteCountToDisplaySize(DeployDatabaseScriptRequest.MAX_TOTAL_DDL_SIZE_BYTES),
                    FileUtils.byteCountToDisplaySize(ddlSize)
            );
        }
    }

    public Set<DeploymentPlugin> extractPlugins(DeployRequest deployDeployment, List<FileItem> fileItems) throws Exception {
        Set<DeploymentPlugin> deploymentPluginSet = new HashSet<>();
        // Maps the key of each locally enabled plugin to its version. Collectors.toMap throws
        // IllegalStateException if two enabled plugins share a key.
        Map<String, String> localPluginKeyToVersionMap = getLocalPluginKeyToVersionMap();

        FileItem pluginZip = DeploymentFileExtractor.extractDeploymentFile(
                fileItems, ParameterConstants.DEPLOYMENT_PLUGINS_FILE_NAME_PARAM, deployDeployment.getPluginsFileName(),
                false, MessageContentTypes.ZIP);

        // The outer zip is streamed entry by entry. Every entry must pass validatePluginEntryName
        // before it is parsed, and the first bad entry ends the whole request.
        try (ZipInputStream zisOfPluginZip = createZipInputStream(pluginZip.getInputStream())) {
            ZipEntry pluginEntryOfPluginZip = zisOfPluginZip.getNextEntry();

            // One builder serves every plugin. Each build sets key, name, jar file name, version,
            // target version and change status afresh.
            DeploymentPlugin.DeploymentPluginBuilder deploymentPluginBuilder = new DeploymentPlugin.DeploymentPluginBuilder();
            while (pluginEntryOfPluginZip != null) {
                validatePluginEntryName(pluginEntryOfPluginZip.getName(), deployDeployment.getPluginsFileName());
                parseEachFileInPluginEntry(zisOfPluginZip, pluginEntryOfPluginZip, localPluginKeyToVersionMap,
                    deploymentPluginSet, deploymentPluginBuilder);
                pluginEntryOfPluginZip = zisOfPluginZip.getNextEntry();
            }
        }
        // Returns null instead of an empty set, so that a zip yielding no plugins counts as absent
        // in the emptiness check.
        return deploymentPluginSet.isEmpty() ? null : deploymentPluginSet;
    }

    private void parseEachFileInPluginEntry(ZipInputStream zisOfPluginZip, ZipEntry pluginEntryOfPluginZip,
                                            Map<String, String> localPluginKeyToVersionMap,
                                            Set<DeploymentPlugin> deploymentPluginSet,
                                            DeploymentPlugin.DeploymentPluginBuilder deploymentPluginBuilder) throws Exception {
        // The outer stream is positioned at the current entry, so wrapping it reads that entry's
        // bytes as a nested archive. It is not closed here, because closing it would also close
        // the outer stream.
        ZipInputStream zisOfPluginEntryInPluginZip = createZipInputStream(zisOfPluginZip);
        ZipEntry fileInPluginEntryInPluginZip = zisOfPluginEntryInPluginZip.getNextEntry();

        // Rejects any XML that declares a DOCTYPE. Such a descriptor fails with SAXParseException
        // and is reported as a 403 below.
        saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        SAXParser saxParser = saxParserFactory.newSAXParser();
        PluginsFileSaxHandler saxHandler = new PluginsFileSaxHandler();
        while (fileInPluginEntryInPluginZip != null) {
            String pluginEntryFileName = pluginEntryOfPluginZip.getName();
            String fileInPluginEntryName = fileInPluginEntryInPluginZip.getName();
            // Non-descriptor files are skipped. If the nested archive runs out before a descriptor
            // is found, the entry is rejected with 403. A nested archive with no entries never
            // enters the loop and adds no plugin.
            if (!isValidXmlFileNameForPlugin(pluginEntryFileName, fileInPluginEntryName)) {
                fileInPluginEntryInPluginZip = zisOfPluginEntryInPluginZip.getNextEntry();
                if (fileInPluginEntryInPluginZip == null) {
                    throw new DeploymentEndpointValidationException(
                        HttpServletResponse.SC_FORBIDDEN,
                        ErrorCode.EXTERNAL_DEPLOYMENT_PLUGIN_KEY_NOT_FOUND,
                        pluginEntryFileName);
                }
                continue;
            }
            // Reads the rest of the current nested entry, which is the descriptor, as UTF-8 text.
            String pluginXml = getPluginXml(zisOfPluginEntryInPluginZip);
            InputSource pluginXmlInputSource = new InputSource(new StringReader(pluginXml));

            try {
                // Tells the handler which descriptor layout to expect, chosen from the outer
                // entry's extension and the descriptor's name.
                saxHandler.setPluginXmlType(getPluginXmlType(pluginEntryFileName, fileInPluginEntryName));
                saxParser.parse(pluginXmlInputSource, saxHandler);
            } catch (SAXParseException exception) {
                LOG.error("Error while parsing the plugin metadata xml file, possibly caused from a malformed structure",
                    exception);
                throw new DeploymentEndpointValidationException(HttpServletResponse.SC_FORBIDDEN,
                    ErrorCode.EXTERNAL_DEPLOYMENT_PLUGIN_KEY_NOT_FOUND, pluginEntryFileName);
            }

            String pluginKey = saxHandler.getPluginKey();
            validatePluginKey(pluginKey, pluginEntryFileName);

            String pluginName = saxHandler.getPluginName();
            String pluginVersion = saxHandler.getPluginVersion();

            // The target version is null when no enabled local plugin has this key.
            // calculateChangeStatus compares the incoming version against that value.
            String targetVersion = localPluginKeyToVersionMap.get(pluginKey);

            deploymentPluginSet.add(deploymentPluginBuilder
                    .setKey(pluginKey)
                    .setName(pluginName)
                    .setJarFileName(pluginEntryFileName)
                    .setVersion(pluginVersion)
                    .setTargetVersion(targetVersion)
                    .setChangeStatus(DeploymentPluginPackager.calculateChangeStatus(pluginVersion, targetVersion))
                    .build());

            // Stops at the first descriptor found, so each outer entry adds at most one plugin.
            break;
        }
    }

    public Map<String, String> getLocalPluginKeyToVersionMap() {
        return pluginConfigurationService.getEnabledPluginsInfo().stream()
            .collect(Collectors.toMap(PluginInfo::getKey, PluginInfo::getVersion));
    }

    /**
     * Used for both the outer plugins zip and each nested plugin archive.
     */
    public ZipInputStream createZipInputStream(InputStream inputStream) {
        return new ZipInputStream(inputStream);
    }

    /**
     * The extension check ignores case, so "Tool.JAR" passes. A name containing "/", such as
     * "lib/tool.jar", is rejected with 403. Names are escaped for JavaScript before they go into
     * the error.
     */
    private void validatePluginEntryName(String pluginEntryName, String pluginZipName)
        throws DeploymentEndpointValidationException {
        String pluginJarNameCaseInsensitive = pluginEntryName.toLowerCase(Locale.US);

        if (!pluginJarNameCaseInsensitive.endsWith(PLUGIN_JAR_FILE_EXTENSION) &&
            !pluginJarNameCaseInsensitive.endsWith((PLUGIN_ZIP_FILE_EXTENSION))) {
            throw new DeploymentEndpointValidationException(
                HttpServletResponse.SC_FORBIDDEN,
                ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_PLUGIN_EXTENSION,
                StringEscapeUtils.escapeJavaScript(pluginEntryName), StringEscapeUtils.escapeJavaScript(pluginZipName));
        }
        if (pluginEntryName.contains("/")) {
            throw new DeploymentEndpointValidationException(
                HttpServletResponse.SC_FORBIDDEN,
                ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_PLUGIN_NAME,
                StringEscapeUtils.escapeJavaScript(pluginEntryName));
        }
    }

    /**
     * Pairs the outer entry's extension with an allowed descriptor name. For example, "widget.ZIP"
     * with PLUGIN_COMPONENT_EXTENSION_XML_FILE is valid, but "tool.jar" with the same file is not.
     */
    private static boolean isValidXmlFileNameForPlugin(String pluginEntryFileName, String fileInPluginEntryName) {
        String pluginEntryFileNameLC = pluginEntryFileName.toLowerCase(Locale.US);
        return isValidXmlFileNameForNonComponentPlugin(pluginEntryFileNameLC, fileInPluginEntryName) ||
            isValidXmlFileNameForComponentPlugin(pluginEntryFileNameLC, fileInPluginEntryName);
    }

    private static boolean isValidXmlFileNameForNonComponentPlugin(String pluginEntryFileNameLC, String fileInPluginEntryName) {
        return pluginEntryFileNameLC.endsWith(PLUGIN_JAR_FILE_EXTENSION) &&
            fileInPluginEntryName.equalsIgnoreCase(PLUGIN_XML_FILE);
    }

    private static boolean isValidXmlFileNameForComponentPlugin(String pluginEntryFileNameLC, String fileInPluginEntryName) {
        return pluginEntryFileNameLC.endsWith(PLUGIN_ZIP_FILE_EXTENSION) &&
            (fileInPluginEntryName.equalsIgnoreCase(PLUGIN_COMPONENT_XML_FILE) ||
            fileInPluginEntryName.equalsIgnoreCase(PLUGIN_COMPONENT_EXTENSION_XML_FILE));
    }

    /**
     * Called only after isValidXmlFileNameForPlugin has passed. A .zip entry whose descriptor is
     * not PLUGIN_COMPONENT_XML_FILE must therefore be the extension descriptor.
     */
    private static PluginsFileSaxHandler.PluginXmlType getPluginXmlType(String pluginEntryFileName,
                                                                        String fileInPluginEntryName) {
        if (pluginEntryFileName.toLowerCase(Locale.US).endsWith(PLUGIN_ZIP_FILE_EXTENSION)) {
            if (fileInPluginEntryName.equalsIgnoreCase(PLUGIN_COMPONENT_XML_FILE)) {
                return PluginsFileSaxHandler.PluginXmlType.COMPONENT_PLUGIN;
            } else {
                return PluginsFileSaxHandler.PluginXmlType.COMPONENT_EXT_PLUGIN;
            }
        }
        return PluginsFileSaxHandler.PluginXmlType.NON_COMPONENT_PLUGIN;
    }

    public String getPluginXml(ZipInputStream zisOfPluginJarInPluginZip) throws IOException {
        return IOUtils.toString(zisOfPluginJarInPluginZip, StandardCharsets.UTF_8);
    }

    private void validatePluginKey(String pluginKey, String pluginJarName) throws DeploymentEndpointValidationException {
        // A descriptor that gives no key, or an empty one, rejects the plugin with 403 and names
        // its entry.
        if (pluginKey == null || pluginKey.isEmpty()) {
            throw new DeploymentEndpointValidationException(
                HttpServletResponse.SC_FORBIDDEN,
                ErrorCode.EXTERNAL_DEPLOYMENT_PLUGIN_KEY_NOT_FOUND, pluginJarName);
        }
    }

    /**
     * The task starts in REQUESTED status with the deployment UUID as its id and the current time
     * in milliseconds as its issue time.
     */
    private boolean startDeployment(Deployment incomingDeployment) {
        DeploymentAsyncTask externalDeploymentRequest = new DeploymentAsyncTask.DeploymentAsyncTaskBuilder()
                .withTaskStatus(DeploymentAsyncTask.TaskStatus.REQUESTED)
                .withTaskType(DeploymentAsyncTask.TaskType.EXTERNAL_DEPLOYMENT)
                .withTaskId(incomingDeployment.getUuid())
                .withIssuedTime(System.currentTimeMillis())
                .withDeployment(incomingDeployment)
                .build();
        return asyncTaskAgent.notifyTaskObservers(externalDeploymentRequest);
    }

    /**
     * Writes 202 with JSON built from the deployment UUID and the request URL. This is the only
     * status that execute's finally block treats as success.
     */
    private void writeResponse(HttpServletRequest request, HttpServletResponse response, String deploymentUuid) {
        JSONObject responseJson = generateActionRequestResponse(deploymentUuid, request.getRequestURL().toString());
        writeJsonToSuccessfulResponse(
            request, response, HttpServletResponse.SC_ACCEPTED, responseJson);
    }

}
