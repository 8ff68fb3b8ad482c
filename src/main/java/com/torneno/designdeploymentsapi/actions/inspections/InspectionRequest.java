/*
 * Holds the file names named in an inspection request's JSON body and builds one from a multipart
 * upload. extractAndReadFromJson runs the helper's single-JSON-body check, reads that part as text
 * and parses it with GSON into this class. It then passes the remaining parts to
 * validateAndSanitize. That method checks the JSON's keys against this class's properties as
 * adjusted by the admin console feature toggle. It validates the package and admin settings file
 * names, checks that admin console settings deployments are allowed, and matches the file names in
 * the JSON against the uploaded parts. Validation failures surface as
 * DeploymentEndpointValidationException.
 */
package com.torneno.designdeploymentsapi.actions.inspections;

import com.torneno.designdeployments.messaging.MessageContentTypes;
import com.torneno.designdeploymentsapi.DeploymentEndpointValidationException;
import com.torneno.designdeploymentsapi.utils.DeploymentFileExtractor;
import com.torneno.designdeploymentsapi.utils.EndpointValidationHelper;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

public class InspectionRequest {
  /**
   * This is the length limit passed to text validation for both the package and the admin console
   * settings file names.
   */
  private static final int MAX_ZIP_FILE_NAME_LENGTH = 255;

  private String packageFileName;
  private String customizationFileName;
  private String adminConsoleSettingsFileName;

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

  public String getAdminConsoleSettingsFileName() {
    return adminConsoleSettingsFileName;
  }

  public void setAdminConsoleSettingsFileName(String adminConsoleSettingsFileName) {
    this.adminConsoleSettingsFileName = adminConsoleSettingsFileName;
  }

  public static InspectionRequest extractAndReadFromJson(List<FileItem> fileItems,
                                                          String encoding,
                                                          String localEnvironmentName,
                                                          boolean allowAdminConsoleSettings,
                                                          boolean isAdminConsoleFtOn)
      throws DeploymentEndpointValidationException {
    EndpointValidationHelper.validateOneJsonBodyIsProvided(fileItems);
    // The JSON part is looked up under the JSON parameter name with the JSON content type.
    FileItem jsonFile = DeploymentFileExtractor.extractDeploymentFile(
        fileItems,
        null,
        ParameterConstants.JSON_PARAM,
        true,
        MessageContentTypes.JSON);
    String jsonText = DeploymentFileExtractor.readJsonRequest(jsonFile, encoding);
    InspectionRequest inspection = DeploymentFileExtractor.GSON_PARSER.fromJson(jsonText, InspectionRequest.class);

    // The copy leaves the caller's list untouched. Removing the JSON part means only the file
    // parts are matched against the names in the JSON.
    List<FileItem> fileItemsNoJson = new ArrayList<>(fileItems);
    fileItemsNoJson.remove(jsonFile);

    validateAndSanitize(fileItemsNoJson, jsonText, inspection, encoding, localEnvironmentName, allowAdminConsoleSettings, isAdminConsoleFtOn);

    return inspection;
  }

  private static void validateAndSanitize(List<FileItem> fileItems,
                                          String jsonText,
                                          InspectionRequest inspection,
                                          String encoding,
                                          String localEnvironmentName,
                                          boolean allowAdminConsoleSettings,
                                          boolean isAdminConsoleFtOn)
    throws DeploymentEndpointValidationException {

    // Jackson turns this bean into a map keyed by its property names, which form the set of
    // attributes the JSON may carry.
    final HashMap<String, Object> inspectionMap = new ObjectMapper().convertValue(
      inspection,
      new TypeReference<HashMap<String, Object>>() {
      });
    // The raw JSON is parsed again as a map so its actual top-level keys can be compared with the
    // allowed ones.
    final Map<String, Object> jsonMap = DeploymentFileExtractor.GSON_PARSER.fromJson(jsonText, Map.class);
    EndpointValidationHelper.removeDeploymentKeysByFt(inspectionMap.keySet(), false, isAdminConsoleFtOn);
    EndpointValidationHelper.validateJsonAttributes(inspectionMap.keySet(), jsonMap.keySet());
    EndpointValidationHelper.validateAndSanitizeText(inspection.getPackageFileName(), isAdminConsoleFtOn, MAX_ZIP_FILE_NAME_LENGTH, ParameterConstants.PACKAGE_FILE_NAME_PARAM);
    // The admin console settings permission is checked before that file name's text is validated.
    EndpointValidationHelper.validateAdminConsoleSettingsDeploymentsAreAllowed(inspection.getAdminConsoleSettingsFileName(), localEnvironmentName, allowAdminConsoleSettings);
    EndpointValidationHelper.validateAndSanitizeText(inspection.getAdminConsoleSettingsFileName(), true, MAX_ZIP_FILE_NAME_LENGTH, ParameterConstants.DEPLOYMENT_ADMIN_SETTINGS_FILE_NAME_PARAM);
    EndpointValidationHelper.validateJsonAgainstDeploymentFileItems(fileItems, retrieveInspectionEndpointFileNamesInJson(jsonText), encoding);
  }

  private static List<Object> retrieveInspectionEndpointFileNamesInJson(String jsonText) {
    // The names are read from the raw JSON rather than the parsed bean. The list always holds
    // three entries in the order package, customization, admin settings, and an absent key
    // contributes null.
    HashMap<String, Object> jsonMap = DeploymentFileExtractor.GSON_PARSER.fromJson(jsonText, HashMap.class);
    List<Object> files = new ArrayList<>();
    files.add(jsonMap.get(ParameterConstants.PACKAGE_FILE_NAME_PARAM));
    files.add(jsonMap.get(ParameterConstants.CUSTOMIZATION_FILE_NAME_PARAM));
    files.add(jsonMap.get(ParameterConstants.DEPLOYMENT_ADMIN_SETTINGS_FILE_NAME_PARAM));
    return files;
  }

  @Override
  public String toString() {
    return "InspectionV1{" +
        "packageFileName=" + packageFileName +
        ", customizationFileName=" + customizationFileName +
        ", adminConsoleSettingsFileName=" + adminConsoleSettingsFileName +
        "}";
  }
}
