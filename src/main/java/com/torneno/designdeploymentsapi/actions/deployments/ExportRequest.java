/*
 * Reads the JSON part of a multipart export request into a bean naming either one package or a
 * list of applications to export, with an optional name and description. extractAndReadFromJson
 * locates the JSON part, parses it into an untyped map with the shared Gson parser, and checks its
 * keys against the four export parameters before getValidatedExportRequest builds the bean. That
 * method requires exportType and uuids and turns the uuids value into a de-duplicated list through
 * convertJsonUuidsToStrings. It fills packageUuid or applicationUuids depending on the type, so
 * exactly one of them is set on a returned bean.
 */
package com.torneno.designdeploymentsapi.actions.deployments;

import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.designdeployments.messaging.MessageContentTypes;
import com.torneno.designdeploymentsapi.DeploymentEndpointValidationException;
import com.torneno.designdeploymentsapi.utils.DeploymentFileExtractor;
import com.torneno.designdeploymentsapi.utils.EndpointValidationHelper;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class ExportRequest {
    /**
     * Per-id length limit. MAX_UUIDS caps the number of distinct ids once repeats are removed.
     */
    static final int MAX_UUID_LENGTH = 100;
    static final int MAX_UUIDS = 25;
    /**
     * The text String.valueOf gives for a null element in the uuids array. A literal "null" string
     * matches it too, and both are rejected as invalid syntax.
     */
    private static final String NULL_VALUE = "null";

    private String packageUuid;
    private String[] applicationUuids;
    private String name;
    private String description;

    public String getPackageUuid() {
        return packageUuid;
    }

    public void setPackageUuid(String packageUuid) {
        this.packageUuid = packageUuid;
    }

    /**
     * Both array accessors copy, so a caller holding the array it passed in or got back cannot
     * change the stored ids.
     */
    public String[] getApplicationUuids() {
        return applicationUuids != null ? applicationUuids.clone() : null;
    }

    public void setApplicationUuids(String[] applicationUuids) {
        this.applicationUuids = applicationUuids != null ? applicationUuids.clone() : null;
    }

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

    public static ExportRequest extractAndReadFromJson(List<FileItem> fileItems, String encoding)
            throws DeploymentEndpointValidationException {
        EndpointValidationHelper.validateOneJsonBodyIsProvided(fileItems);
        FileItem jsonFile = DeploymentFileExtractor.extractDeploymentFile(fileItems, null, ParameterConstants.JSON_PARAM, true,
                MessageContentTypes.JSON);
        String userSubmittedExportRequestJson = DeploymentFileExtractor.readJsonRequest(jsonFile, encoding);
        // Parsed into an untyped map rather than bound to this class, so missing keys and
        // non-array uuids values can be detected and reported with their own errors.
        Map<String, Object> userSubmittedParamMap = DeploymentFileExtractor.GSON_PARSER.fromJson(userSubmittedExportRequestJson, Map.class);

        EndpointValidationHelper.validateJsonAttributes(
                ImmutableSet.ofArray(new String[]{ParameterConstants.EXPORT_EXPORT_TYPE_PARAM, ParameterConstants.EXPORT_UUIDS_PARAM, ParameterConstants.EXPORT_NAME_PARAM, ParameterConstants.EXPORT_DESC_PARAM}),
                userSubmittedParamMap.keySet());

        return getValidatedExportRequest(userSubmittedParamMap);
    }

    private static ExportRequest getValidatedExportRequest(Map<String, Object> userSubmittedParamMap)
            throws DeploymentEndpointValidationException {
        // exportType parameter
        if (!userSubmittedParamMap.containsKey(ParameterConstants.EXPORT_EXPORT_TYPE_PARAM)) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETER, ParameterConstants.EXPORT_EXPORT_TYPE_PARAM);
        }

        // uuids parameter
        if (!userSubmittedParamMap.containsKey(ParameterConstants.EXPORT_UUIDS_PARAM)) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETER, ParameterConstants.EXPORT_UUIDS_PARAM);
        }
        // String.valueOf turns any non-string value into its text, so only an exact match with one
        // of the two type constants passes isPackageExport.
        boolean isPackageExport = isPackageExport(String.valueOf(userSubmittedParamMap.get(ParameterConstants.EXPORT_EXPORT_TYPE_PARAM)));
        List<String> uuids = convertJsonUuidsToStrings(userSubmittedParamMap.get(ParameterConstants.EXPORT_UUIDS_PARAM));
        // An empty array passes convertJsonUuidsToStrings but is reported here as a missing
        // parameter. A null element has become the NULL_VALUE text and is reported as invalid
        // syntax.
        if (uuids.isEmpty()) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETER, ParameterConstants.EXPORT_UUIDS_PARAM);
        } else if (uuids.contains(NULL_VALUE)) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_SYNTAX_FOR_UUIDS);
        }

        ExportRequest exportRequest = new ExportRequest();
        if (isPackageExport) {
            // A package export takes exactly one id. Two distinct ids fail here, but the same id
            // sent twice was already collapsed to one and passes.
            if (uuids.size() > 1) {
                throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                        ErrorCode.EXTERNAL_EXPORT_TOO_MANY_PACKAGE_UUIDS);
            }
            String packageUuid = uuids.get(0);
            EndpointValidationHelper.validateAndSanitizeText(packageUuid, false, MAX_UUID_LENGTH, ParameterConstants.EXPORT_UUIDS_PARAM);
            exportRequest.setPackageUuid(packageUuid);
        } else {
            for (String uuid : uuids) {
                EndpointValidationHelper.validateAndSanitizeText(uuid, true, MAX_UUID_LENGTH, ParameterConstants.EXPORT_UUIDS_PARAM);
            }
            exportRequest.setApplicationUuids(uuids.toArray(new String[0]));
        }

        // name parameter
        Object name = userSubmittedParamMap.get(ParameterConstants.EXPORT_NAME_PARAM);
        if (name != null) {
            exportRequest.setName(EndpointValidationHelper.validateAndSanitizeText(String.valueOf(name), false,
                    DeployRequest.MAX_NAME_LENGTH, ParameterConstants.EXPORT_NAME_PARAM));
        }

        // description parameter
        Object description = userSubmittedParamMap.get(ParameterConstants.EXPORT_DESC_PARAM);
        if (description != null) {
            exportRequest.setDescription(EndpointValidationHelper.validateAndSanitizeText(
                    String.valueOf(description), true, DeployRequest.MAX_DESCRIPTION_LENGTH, ParameterConstants.EXPORT_DESC_PARAM));
        }

        return exportRequest;
    }

    private static boolean isPackageExport(String exportTypeParamVal) throws DeploymentEndpointValidationException {
        if (ParameterConstants.EXPORT_PACKAGE_VALUE.equals(exportTypeParamVal)) {
            return true;
        } else if (ParameterConstants.EXPORT_APPLICATION_VALUE.equals(exportTypeParamVal)) {
            return false;
        } else {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                    ErrorCode.EXTERNAL_EXPORT_INVALID_TYPE, exportTypeParamVal, ParameterConstants.EXPORT_PACKAGE_VALUE, ParameterConstants.EXPORT_APPLICATION_VALUE);
        }
    }

    /**
     * Accepts only a JSON array. Each element is turned into its text and put in a LinkedHashSet,
     * which drops repeats but keeps first-seen order; for example, [a, b, a] yields [a, b]. The
     * 25-id cap is applied after de-duplication, so 30 entries made of 20 distinct ids pass.
     */
    private static List<String> convertJsonUuidsToStrings(Object uuidsElement) throws DeploymentEndpointValidationException {
        if (uuidsElement instanceof List) {
            Set<String> uuids = new LinkedHashSet<>();

            for (Object uuidElement : (List<?>) uuidsElement) {
                uuids.add(String.valueOf(uuidElement));
            }

            if (uuids.size() > MAX_UUIDS) {
                throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                        ErrorCode.EXTERNAL_EXPORT_TOO_MANY_UUIDS, ParameterConstants.EXPORT_UUIDS_PARAM, MAX_UUIDS, uuids.size());
            }

            return new ArrayList<>(uuids);
        }
        throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                ErrorCode.EXTERNAL_EXPORT_ILLEGAL_NON_ARRAY_FOR_UUIDS, ParameterConstants.EXPORT_UUIDS_PARAM);
    }

    /**
     * Prints the array contents through Arrays.toString instead of the array's identity hash.
     */
    @Override
    public String toString() {
        return "ExportV1{" +
                "packageUuid=" + packageUuid +
                ", applicationUuids=" + Arrays.toString(applicationUuids) +
                ", name=" + name +
                ", description=" + description +
                '}';
    }
}
