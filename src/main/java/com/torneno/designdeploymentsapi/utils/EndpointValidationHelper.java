/*
 * Validates the parts of a multipart deployment request. It checks that exactly one JSON form
 * field is present, that every JSON key is allowed, that text values meet length and character
 * rules, that every uploaded item is named in the JSON, and that identifiers match a pattern. It
 * also narrows the allowed key set by flags, gates admin console settings deployments, and
 * inspects a package file's global id map for admin console setting types, which
 * DeploymentFileExtractor relies on. Each check throws DeploymentEndpointValidationException with
 * an HTTP status and ErrorCode on failure and returns normally otherwise.
 */
package com.torneno.designdeploymentsapi.utils;

import com.torneno.core.expr.portable.string.Strings;
import com.torneno.designdeploymentsapi.DeploymentEndpointValidationException;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.xml.IxPackageAccessor;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;

public final class EndpointValidationHelper {

    /**
     * Matches a single < or > character; cleanGenericTextParams replaces each match with an
     * underscore.
     */
    private static final Pattern HTML_TAGS_PATTERN = Pattern.compile("[<>]");

    /**
     * Counts only form fields named JSON_PARAM, so an uploaded file item with that field name does
     * not count; zero or more than one such field gives 400.
     */
    public static void validateOneJsonBodyIsProvided(List<FileItem> fileItems) throws DeploymentEndpointValidationException {
        long numJsonParams = fileItems.stream().filter(fieldItem -> fieldItem.isFormField() && fieldItem.getFieldName().equals(ParameterConstants.JSON_PARAM))
                .count();
        if (numJsonParams == 0) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST, ErrorCode.EXTERNAL_DEPLOYMENT_JSON_BODY_NOT_SPECIFIED);
        }
        if (numJsonParams > 1) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST, ErrorCode.EXTERNAL_DEPLOYMENT_MULTIPLE_JSON_BODIES_SPECIFIED);
        }
    }

    /**
     * Subtracts the allowed keys from a copy of the request keys, so neither argument is modified.
     * Example: allowed {name, description} and request {name, foo, bar} leaves {foo, bar},
     * reported as "foo, bar" in HashSet iteration order, which is not fixed.
     */
    public static void validateJsonAttributes(Set<String> deploymentEndpointKeys, Set<String> jsonTextKeys)
            throws DeploymentEndpointValidationException {
        Set<String> requestKeys = new HashSet<>(jsonTextKeys);
        requestKeys.removeAll(deploymentEndpointKeys);

        if (!requestKeys.isEmpty()) {
            String unsupportedJsonAttributes = String.join(", ", requestKeys);
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST, ErrorCode.EXTERNAL_DEPLOYMENT_UNSUPPORTED_PARAMETERS,
                    unsupportedJsonAttributes);
        }
    }

    /**
     * Blank text, as judged by Strings.isBlank, returns null when allowed and otherwise gives a
     * required-parameter error. Length is checked in chars before any character rule. Deployment
     * names and package file names are rejected if they hold forbidden characters and are
     * otherwise returned unchanged. Every other parameter has < and > replaced, e.g. "a<b>"
     * becomes "a_b_". The switch compares string values, so any parameter whose name is "name"
     * gets the deployment-name rule.
     */
    public static String validateAndSanitizeText(String text, boolean canBeBlank, int maxLength, String parameterName)
            throws DeploymentEndpointValidationException {
        if (Strings.isBlank(text)) {
            if (!canBeBlank) {
                throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST, ErrorCode.EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETER, parameterName);
            }
            return null;
        }

        if (text.length() > maxLength) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST, ErrorCode.EXTERNAL_DEPLOYMENT_PARAMETER_MAX_SIZE_EXCEEDED, parameterName,
                    maxLength, text.length());
        }

        switch (parameterName) {
            case ParameterConstants.DEPLOYMENT_NAME_PARAM:
                validateDeploymentNameParam(text);
                break;
            case ParameterConstants.PACKAGE_FILE_NAME_PARAM:
                validatePackageFileNameParam(text);
                break;
            default:
                text = cleanGenericTextParams(text);
                break;
        }
        return text;
    }

    private static void validateDeploymentNameParam(String text) throws DeploymentEndpointValidationException {
        // Rejects any of / \ ; : ? ' < > * or a newline anywhere in the name.
        if (StringUtils.containsAny(text, "/\\;:?'<>*\n")) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_CHARS_IN_NAME_PARAM);
        }
    }

    private static void validatePackageFileNameParam(String text) throws DeploymentEndpointValidationException {
        if (StringUtils.containsAny(text, "<>")) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_CHARS_IN_PACKAGE_FILE_NAME_PARAM);
        }
    }

    private static String cleanGenericTextParams(String text) {
        return HTML_TAGS_PATTERN.matcher(text).replaceAll("_");
    }

    /**
     * Builds one entry per item: the uploaded file name for files, or the field's whole text value
     * decoded with encoding for form fields. Every entry must appear in fileNamesInJsonRequest,
     * compared with equals. Example: items app.zip and settings.zip against a JSON list of
     * [app.zip] fail, naming "settings.zip" in the message.
     */
    public static void validateJsonAgainstDeploymentFileItems(List<FileItem> fileItems, List<Object> fileNamesInJsonRequest,
                                                             String encoding)
            throws DeploymentEndpointValidationException {
        List<String> fileItemNames = new ArrayList<>(fileItems.size());
        for (FileItem fileItem : fileItems) {
            if (!fileItem.isFormField()) {
                fileItemNames.add(fileItem.getName());
            } else {
                try {
                    fileItemNames.add(fileItem.getString(encoding));
                } catch (IOException error) {
                    throw new DeploymentEndpointValidationException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCode.EXTERNAL_DEPLOYMENT_GENERIC_ERROR, error);
                }
            }
        }

        if (!fileNamesInJsonRequest.containsAll(fileItemNames)) {
            List<String> requestKeysNotInJson = fileItemNames.stream().filter(key -> !fileNamesInJsonRequest.contains(key))
                    .collect(Collectors.toList());
            String multipleRequestKeysNotInJson = String.join(", ", requestKeysNotInJson);
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_REQUEST_PARAMETERS_NOT_IN_JSON, multipleRequestKeysNotInJson);
        }
    }

    /**
     * Passes only for a non-blank value whose whole string matches the pattern, since matches is
     * used rather than find; otherwise the result is 400 with the caller's error code.
     */
    public static void validateParamMatchesPattern(String uuid, Pattern uuidPattern, ErrorCode errorCode)
            throws DeploymentEndpointValidationException {
        if (!Strings.isBlank(uuid) && uuidPattern.matcher(uuid).matches()) {
            return;
        }
        throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST, errorCode);
    }

    /**
     * Mutates the given set in place, so it must be a modifiable set; removing a key that is
     * already absent has no effect.
     */
    public static void removeDeploymentKeysByFt(Set<String> deploymentKeySet,
                                                boolean isPluginFtOn,
                                                boolean isAdminConsoleFtOn) {
        if (!isPluginFtOn) {
            deploymentKeySet.remove(ParameterConstants.DEPLOYMENT_PLUGINS_FILE_NAME_PARAM);
        }
        if (!isAdminConsoleFtOn) {
            deploymentKeySet.remove(ParameterConstants.DEPLOYMENT_ADMIN_SETTINGS_FILE_NAME_PARAM);
        }
    }

    /**
     * A null file name means no admin console settings file was sent, so the check passes
     * regardless of the flag; otherwise a false flag gives 403 naming localEnvironmentName.
     */
    public static void validateAdminConsoleSettingsDeploymentsAreAllowed(String adminConsoleSettingsFileName,
                                                                         String localEnvironmentName,
                                                                         boolean allowAdminConsoleSettings)
            throws DeploymentEndpointValidationException {
        if (adminConsoleSettingsFileName == null) {
            return;
        }
        if (!allowAdminConsoleSettings) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_FORBIDDEN,
                    ErrorCode.EXTERNAL_DEPLOYMENT_ADMIN_CONSOLE_SETTINGS_DISABLED, localEnvironmentName);
        }
    }

    /**
     * Reads the package's global id map through IxPackageAccessor and checks its types.
     */
    public static boolean doesFileContainAdminConsoleSettings(File zipFile) {
        GlobalIdMap globalIdMap = getGlobalIdMapFromFile(zipFile);
        return doesGlobalIdMapContainAdminConsoleSettings(globalIdMap);
    }

    private static GlobalIdMap getGlobalIdMapFromFile(File file) {
        return IxPackageAccessor.INSTANCE.getGlobalIdMap(file);
    }

    /**
     * Walks the entries from iteratorOverNonEmptyCollections and returns true at the first key
     * whose type reports isAdminConsoleSetting; the entry values are never read, and false is
     * returned only after all entries are checked.
     */
    static boolean doesGlobalIdMapContainAdminConsoleSettings(GlobalIdMap globalIdMap) {
        Iterator<Map.Entry<Type<?, ?, ?>, Set<?>>> i = globalIdMap.iteratorOverNonEmptyCollections();

        while(i.hasNext()) {
            Map.Entry<Type<?, ?, ?>, Set<?>> e = i.next();
            Type<?, ?, ?> type = e.getKey();

            if(type.isAdminConsoleSetting()) {
                return true;
            }
        }

        return false;
    }

    private EndpointValidationHelper() {
    }
}
