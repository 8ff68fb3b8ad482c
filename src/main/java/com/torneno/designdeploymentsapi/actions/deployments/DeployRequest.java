/*
 * Parses and validates the JSON part of a multipart deployment request into a bean of deployment
 * settings. extractAndReadFromJson reads the JSON file item with the given encoding, binds it with
 * the shared Gson parser, and hands the bean, the raw text and the remaining file items to
 * validateAndSanitize. That method checks the submitted keys against the bean's own property
 * names, passes the file names found in the JSON together with the remaining items to
 * validateJsonAgainstDeploymentFileItems, and writes sanitized name, description and package file
 * name back into the bean. It then runs the database-script, admin-console and plugin permission
 * checks in that order, so the first failing check decides the error.
 */
package com.torneno.designdeploymentsapi.actions.deployments;

import com.torneno.core.expr.portable.string.Strings;
import com.torneno.designdeployments.messaging.MessageContentTypes;
import com.torneno.designdeploymentsapi.DeploymentEndpointValidationException;
import com.torneno.designdeploymentsapi.utils.DeploymentFileExtractor;
import com.torneno.designdeploymentsapi.utils.EndpointValidationHelper;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.springframework.util.CollectionUtils;

public class DeployRequest {
    /**
     * Package-private so ExportRequest applies the same name limit, and MAX_DESCRIPTION_LENGTH the
     * same description limit, to export requests.
     */
    static final int MAX_NAME_LENGTH = 255;
    private static final int MAX_PACKAGE_FILE_NAME_LENGTH = 255;
    static final int MAX_DESCRIPTION_LENGTH = 2000;

    private String name;
    private String description;
    private String packageFileName;
    private String customizationFileName;
    private String dataSource;
    private Set<DeployDatabaseScriptRequest> databaseScripts;
    private String pluginsFileName;
    private String adminConsoleSettingsFileName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPackageFileName() {
        return packageFileName;
    }

    public void setPackageFileName(String packageFileName) {
        this.packageFileName = packageFileName;
    }

    public String getCustomizationFileName() {
        return customizationFileName;
    }

    public void setCustomizationFileName(String customizationFileName) {
        this.customizationFileName = customizationFileName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Never returns null: an absent script list yields an empty set. Jackson's conversion in
     * getDeployDeploymentKeySet then sees an empty list rather than null.
     */
    public Set<DeployDatabaseScriptRequest> getDatabaseScripts() {
        return databaseScripts == null ? Collections.emptySet() : databaseScripts;
    }

    public void setDatabaseScripts(Set<DeployDatabaseScriptRequest> databaseScripts) {
        this.databaseScripts = databaseScripts;
    }

    public String getPluginsFileName() {
        return pluginsFileName;
    }

    public void setPluginsFileName(String pluginsFileName) {
        this.pluginsFileName = pluginsFileName;
    }

    public String getAdminConsoleSettingsFileName() {
        return adminConsoleSettingsFileName;
    }

    public void setAdminConsoleSettingsFileName(String adminConsoleSettingsFileName) {
        this.adminConsoleSettingsFileName = adminConsoleSettingsFileName;
    }

    /**
     * fileItems must hold the JSON part plus any uploaded files the JSON refers to by name. The
     * allow flags say what the target environment permits, while the two Ft flags say which
     * optional features exist at all. localEnvironmentName is passed into the forbidden errors
     * raised here.
     */
    public static DeployRequest extractAndReadFromJson(List<FileItem> fileItems, String encoding,
                String localEnvironmentName, boolean allowDatabaseScripts, boolean allowAdminConsoleSettings,
                boolean allowPlugins, boolean isPluginFtOn, boolean isAdminConsoleFtOn)
                throws DeploymentEndpointValidationException {
        EndpointValidationHelper.validateOneJsonBodyIsProvided(fileItems);
        FileItem jsonFile = DeploymentFileExtractor.extractDeploymentFile(fileItems, null, ParameterConstants.JSON_PARAM, true,
                MessageContentTypes.JSON);
        String jsonText = DeploymentFileExtractor.readJsonRequest(jsonFile, encoding);

        DeployRequest deployDeployment = DeploymentFileExtractor.GSON_PARSER.fromJson(jsonText, DeployRequest.class);
        // Copied before removing so the caller's list keeps the JSON part; what remains is the set
        // of uploads that the file names in the JSON are checked against.
        List<FileItem> fileItemsNoJson = new ArrayList<>(fileItems);
        fileItemsNoJson.remove(jsonFile);
        validateAndSanitize(deployDeployment, localEnvironmentName, allowDatabaseScripts, allowAdminConsoleSettings,
            allowPlugins, jsonText, fileItemsNoJson, encoding, isPluginFtOn, isAdminConsoleFtOn);
        return deployDeployment;
    }

    private static void validateAndSanitize(DeployRequest deployDeployment, String localEnvironmentName,
                boolean allowDatabaseScripts, boolean allowAdminConsoleSettings, boolean allowPlugins,
                String jsonText, List<FileItem> fileItems, String encoding, boolean isPluginFtOn, boolean isAdminConsoleFtOn)
            throws DeploymentEndpointValidationException {
        //this is the set of valid keys on the POJO, disregarding feature toggles
        Set<String> deployDeploymentKeySet = getDeployDeploymentKeySet(deployDeployment);
        //this removes the keys of the POJO which correspond to features which are toggled off
        EndpointValidationHelper.removeDeploymentKeysByFt(deployDeploymentKeySet, isPluginFtOn, isAdminConsoleFtOn);
        // Keys actually submitted, including every key used in any database-script object, so a
        // nested key is checked as well as a top-level one.
        Set<String> jsonTextKeySet = getDeployDeploymentJsonTextKeySet(jsonText);

        // Runs before any field is sanitized, so key checking sees the request exactly as it was
        // sent.
        EndpointValidationHelper.validateJsonAttributes(deployDeploymentKeySet,  jsonTextKeySet);
        // The file-name list holds the plugins and admin-settings names only when their toggles
        // are on, so with a toggle off those names are not matched against the uploaded items.
        EndpointValidationHelper.validateJsonAgainstDeploymentFileItems(
                    fileItems, retrieveDeploymentEndpointFileNamesInJson(jsonText, isPluginFtOn, isAdminConsoleFtOn), encoding);
        // The setters store the sanitized values, so callers of extractAndReadFromJson get the
        // cleaned text. The boolean argument is false for the name and true for the description;
        // for the package file name it is true only when either toggle is on.
        deployDeployment.setName(EndpointValidationHelper.validateAndSanitizeText(deployDeployment.getName(), false,
                MAX_NAME_LENGTH, ParameterConstants.DEPLOYMENT_NAME_PARAM));
        deployDeployment.setDescription(EndpointValidationHelper.validateAndSanitizeText(
                deployDeployment.getDescription(), true, MAX_DESCRIPTION_LENGTH, ParameterConstants.DEPLOYMENT_DESCRIPTION_PARAM));
        deployDeployment.setPackageFileName(EndpointValidationHelper.validateAndSanitizeText(
                deployDeployment.getPackageFileName(), isPluginFtOn || isAdminConsoleFtOn,
                        MAX_PACKAGE_FILE_NAME_LENGTH, ParameterConstants.PACKAGE_FILE_NAME_PARAM));

        // Permission checks run after sanitizing. Their order decides which error a request
        // breaking several rules gets: database scripts first, then admin-console settings, then
        // plugins.
        validateDatabaseScripts(deployDeployment, localEnvironmentName, allowDatabaseScripts);

        EndpointValidationHelper.validateAdminConsoleSettingsDeploymentsAreAllowed(
                deployDeployment.getAdminConsoleSettingsFileName(), localEnvironmentName, allowAdminConsoleSettings);
        validatePlugins(deployDeployment, allowPlugins, localEnvironmentName);
    }

    /**
     * Gson binds an untyped map here, so a JSON array arrives as an ArrayList of maps, which is
     * the shape that the instanceof test in getKeySetHelper expects.
     */
    private static Set<String> getDeployDeploymentJsonTextKeySet(String jsonText) {
        HashMap<String, Object> jsonTextMap = DeploymentFileExtractor.GSON_PARSER.fromJson(jsonText, HashMap.class);
        return getKeySetHelper(jsonTextMap, true);
    }

    /**
     * Jackson turns the bean into a map keyed by its getter property names. Because
     * getDatabaseScripts never returns null, the scripts entry is always a list, and each script
     * in it becomes a nested map of its own property names.
     */
    private static Set<String> getDeployDeploymentKeySet(DeployRequest deployDeployment) {
        HashMap<String, Object> deploymentMap = new ObjectMapper().convertValue(deployDeployment,
                new TypeReference<HashMap<String, Object>>(){});
        return getKeySetHelper(deploymentMap, false);
    }

    /**
     * Returns the map's top-level keys plus the keys of the script objects stored under
     * DATABASE_SQL_KEY. multipleDbScripts chooses between the union over every script, used for
     * submitted JSON where each object may carry different keys, and the first script's keys
     * alone, used for the bean, whose scripts all share one type.
     */
    private static Set<String> getKeySetHelper(Map<String, Object> map, boolean multipleDbScripts) {
        // Copied into a new set because a map's key-set view does not accept additions, and addAll
        // below adds to it.
        Set<String> deployDeploymentEndpointKeys = new HashSet<>(map.keySet());
        // we grab the databaseScripts values and add them to valid keys set to check nested DDLs
        Object dbScripts = map.get(DeployDatabaseScriptRequest.DATABASE_SQL_KEY);
        // A missing, non-list or empty value adds nothing. Example on the JSON side: scripts with
        // keys {a, b} and {a, c} add {a, b, c}.
        if (dbScripts instanceof ArrayList && !((ArrayList<?>) dbScripts).isEmpty()) {
            ArrayList<Map<String, String>> databaseScripts = (ArrayList<Map<String, String>>) dbScripts;
            Set<String> databaseScriptKeys;
            if (multipleDbScripts) {
                databaseScriptKeys = databaseScripts
                    .stream()
                    .map(Map::keySet)
                    .flatMap(Set::stream)
                    .collect(Collectors.toSet());
            } else {
                // there is only one databaseScript in the request
                databaseScriptKeys = databaseScripts.get(0).keySet();
            }
            deployDeploymentEndpointKeys.addAll(databaseScriptKeys);
        }
        return deployDeploymentEndpointKeys;
    }

    /**
     * Collects, in a fixed order, the file-name values the JSON refers to: package, customization,
     * then plugins and admin settings only under their toggles, then one entry per database
     * script. Absent keys give null entries instead of being skipped, and values stay as Gson
     * parsed them.
     */
    public static List<Object> retrieveDeploymentEndpointFileNamesInJson(String jsonText, boolean isPluginFtOn, boolean isAdminConsoleFtOn) {
        HashMap<String, Object> jsonMap = DeploymentFileExtractor.GSON_PARSER.fromJson(jsonText, HashMap.class);

        List<Object> files = new ArrayList<>();
        files.add(jsonMap.get(ParameterConstants.PACKAGE_FILE_NAME_PARAM));
        files.add(jsonMap.get(ParameterConstants.CUSTOMIZATION_FILE_NAME_PARAM));
        if (isPluginFtOn) {
            files.add(jsonMap.get(ParameterConstants.DEPLOYMENT_PLUGINS_FILE_NAME_PARAM));
        }
        if (isAdminConsoleFtOn) {
            files.add(jsonMap.get(ParameterConstants.DEPLOYMENT_ADMIN_SETTINGS_FILE_NAME_PARAM));
        }

        // Treats the value as a list of objects. Each script's file-name entry is taken as it is,
        // and is null when that script lacks one.
        if (jsonMap.get(DeployDatabaseScriptRequest.DATABASE_SQL_KEY) != null) {
            List<Object> ddls = ((List<Map<String, Object>>) jsonMap.get(DeployDatabaseScriptRequest.DATABASE_SQL_KEY)).stream()
                    .map(f -> f.get(DeployDatabaseScriptRequest.FILE_NAME_KEY))
                    .collect(Collectors.toList());
            files.addAll(ddls);
        }
        return files;
    }

    /**
     * Cases: no scripts and no data source passes. A data source without scripts is forbidden when
     * scripts are disallowed and is a bad request otherwise. Scripts are forbidden when
     * disallowed, rejected without a data source, and otherwise have their order checked.
     */
    private static void validateDatabaseScripts(DeployRequest deployDeployment, String localEnvironmentName,
                                                boolean allowDatabaseScripts)
            throws DeploymentEndpointValidationException {
        Set<DeployDatabaseScriptRequest> ddlHolders = deployDeployment.getDatabaseScripts();
        String databaseUuid = deployDeployment.getDataSource();
        if (CollectionUtils.isEmpty(ddlHolders)) {
            // Check for malformatted request (has data source but no DDL)
            if (!Strings.isNullOrEmpty(databaseUuid)) {
                if (!allowDatabaseScripts) {
                    throw new DeploymentEndpointValidationException(HttpServletResponse.SC_FORBIDDEN,
                            ErrorCode.EXTERNAL_DEPLOYMENT_DDL_DISABLED, localEnvironmentName);
                }
                throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                        ErrorCode.EXTERNAL_DEPLOYMENT_REQUIRED_DDL);
            }
        } else {
            // Has DDL(s), first check to make sure we are allowed to execute DDLs
            if (!allowDatabaseScripts) {
                throw new DeploymentEndpointValidationException(HttpServletResponse.SC_FORBIDDEN,
                        ErrorCode.EXTERNAL_DEPLOYMENT_DDL_DISABLED, localEnvironmentName);
            }
            if (Strings.isNullOrEmpty(databaseUuid)) {
                throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                        ErrorCode.EXTERNAL_DEPLOYMENT_REQUIRED_DATASOURCE);
            }
            int ddlHoldersSize = ddlHolders.size();
            validateDatabaseScriptOrder(ddlHolders, ddlHoldersSize);
        }
    }

    /**
     * helper to validate a given set of database scripts have a valid order and sequence
     * @throws DeploymentEndpointValidationException
     */
    private static void validateDatabaseScriptOrder(Set<DeployDatabaseScriptRequest> ddlHolders, int ddlHoldersSize)
                throws DeploymentEndpointValidationException {
        // Only non-null order ids and file names are collected, and the sets drop repeats, so a
        // null or repeated value leaves a set smaller than the script count and trips the matching
        // check below.
        Set<Long> ddlOrders = new HashSet<>();
        Set<String> ddlFileKeys = new HashSet<>();
        for (DeployDatabaseScriptRequest dbScript : ddlHolders) {
            if (dbScript.getOrderId() != null) {
                ddlOrders.add(dbScript.getOrderId());
            }
            if (dbScript.getFileName() != null) {
                ddlFileKeys.add(dbScript.getFileName());
            }
        }
        // Example: three scripts named x, y and x give the set {x, y}. Its size is 2, not 3, so
        // the duplicate-key error is raised and lists the distinct names.
        if (ddlFileKeys.size() != ddlHoldersSize) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_DDL_DUPLICATE_KEY, ddlHoldersSize, ddlFileKeys.toString());
        }
        if (ddlOrders.size() != ddlHoldersSize) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_DDL_ORDER_ID, ddlOrders.toString());
        }
        // The n distinct ids must add up to 1 + 2 + ... + n and each must lie in 1..n. Example
        // with n = 3: {1, 2, 3} sums to 6 and passes, and {1, 2, 4} sums to 7 and fails. {0, 2, 4}
        // also sums to 6 but fails the range test because of 0 and 4.
        int orderSum = 0;
        int requestedSum = 0;
        int index = 1;
        for (Long ddlOrder : ddlOrders) {
            orderSum += ddlOrder;
            requestedSum += index;
            index++;
        }
        if (orderSum !=  requestedSum || !ddlOrders.stream().allMatch(order -> order >= 1 && order <= ddlHoldersSize)) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_DDL_SEQUENCE);
        }
    }

    private static void validatePlugins(DeployRequest deployDeployment, boolean allowPlugins, String localEnvironmentName)
            throws DeploymentEndpointValidationException {
        // Only checks whether a plugins file was named against the environment permission; the
        // plugin toggle is not consulted here.
        if (deployDeployment.getPluginsFileName() != null && !allowPlugins) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_FORBIDDEN, ErrorCode.EXTERNAL_DEPLOYMENT_PLUGIN_DISABLED,
                    localEnvironmentName);
        }
    }
}
