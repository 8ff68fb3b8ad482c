/*
 * Stand-in for the host's ErrorCode: the codes the project uses, each with an English title and a message pattern
 * whose {0}, {1}, ... are the arguments its callers pass.
 */
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
    DEPLOYMENT_HISTORY_EXPORT_ACCESS_DENIED("Access Denied", "You do not have permission to export the deployment history."),
    EXTERNAL_DEPLOYMENT_ADMIN_CONSOLE_SETTINGS_DISABLED("Admin Console Settings Disabled", "Deploying admin console settings is not allowed on {0}."),
    EXTERNAL_DEPLOYMENT_ADMIN_SETTINGS_IN_PACKAGE_FILE("Invalid Package", "The file in {0} contains admin console settings. Send them in adminConsoleSettingsFileName."),
    EXTERNAL_DEPLOYMENT_AUTHENTICATE_AS_INVALID("Forbidden", "Only the service account set to deploy to this environment can make this request."),
    EXTERNAL_DEPLOYMENT_DDL_DISABLED("Database Scripts Disabled", "Database scripts are not allowed on {0}."),
    EXTERNAL_DEPLOYMENT_DDL_DUPLICATE_KEY("Duplicate Database Script", "The request lists {0} database scripts but only these file names: {1}."),
    EXTERNAL_DEPLOYMENT_FILE_MAX_SIZE_EXCEEDED("File Too Large", "The file {0} is larger than the maximum size of {1}."),
    EXTERNAL_DEPLOYMENT_GENERIC_ERROR("Internal Error", "The request could not be processed. See the server log for details."),
    EXTERNAL_DEPLOYMENT_INCORRECT_MEDIA_TYPE("Unsupported Media Type", "No file of type {0} named {1} was sent."),
    EXTERNAL_DEPLOYMENT_INVALID_APPLICATION_UUID("Application Not Found", "The application was not found."),
    EXTERNAL_DEPLOYMENT_INVALID_APPLICATION_UUID_FOR_REGULAR_ACCOUNT("Application Not Found", "The application was not found, or you do not have permission to view it."),
    EXTERNAL_DEPLOYMENT_INVALID_CHARS_IN_NAME_PARAM("Invalid Name", "The name cannot contain / \\ ; : ? '' < > * or line breaks."),
    EXTERNAL_DEPLOYMENT_INVALID_CHARS_IN_PACKAGE_FILE_NAME_PARAM("Invalid File Name", "The package file name cannot contain < or >."),
    EXTERNAL_DEPLOYMENT_INVALID_DDL_ORDER_ID("Invalid Order", "Each database script needs its own orderId. The orderIds found: {0}."),
    EXTERNAL_DEPLOYMENT_INVALID_DDL_SEQUENCE("Invalid Order", "The orderIds of the database scripts must run from 1 without gaps."),
    EXTERNAL_DEPLOYMENT_INVALID_FILE_NAME("Invalid File Name", "The file name {0} is not valid."),
    EXTERNAL_DEPLOYMENT_INVALID_PLUGIN_EXTENSION("Invalid Plugin", "The plugin {0} in {1} must be a .jar or .zip file."),
    EXTERNAL_DEPLOYMENT_INVALID_PLUGIN_NAME("Invalid Plugin", "The plugin {0} must be at the top level of the plugins zip."),
    EXTERNAL_DEPLOYMENT_INVALID_SYNTAX_FOR_UUIDS("Invalid UUIDs", "The uuids cannot contain null."),
    EXTERNAL_DEPLOYMENT_INVALID_UUID("Deployment Not Found", "The deployment {0} was not found, or you do not have permission to view it."),
    EXTERNAL_DEPLOYMENT_JSON_BODY_NOT_SPECIFIED("Missing JSON", "The request must contain a json part."),
    EXTERNAL_DEPLOYMENT_MULTIPLE_JSON_BODIES_SPECIFIED("Too Many JSON Parts", "The request must contain only one json part."),
    EXTERNAL_DEPLOYMENT_NOT_ENABLED("Deployments Disabled", "External deployments are not enabled on {0}."),
    EXTERNAL_DEPLOYMENT_NO_ADMIN_SETTINGS_IN_ADMIN_SETTINGS_FILE("Invalid Admin Console Settings", "The file in {0} contains no admin console settings."),
    EXTERNAL_DEPLOYMENT_PARAMETER_MAX_SIZE_EXCEEDED("Value Too Long", "{0} can be at most {1} characters long, but is {2}."),
    EXTERNAL_DEPLOYMENT_PLUGIN_DISABLED("Plugins Disabled", "Deploying plugins is not allowed on {0}."),
    EXTERNAL_DEPLOYMENT_PLUGIN_KEY_NOT_FOUND("Invalid Plugin", "No plugin key was found in {0}."),
    EXTERNAL_DEPLOYMENT_REQUEST_PARAMETERS_NOT_IN_JSON("Unexpected Files", "These files were sent but are not named in the json: {0}."),
    EXTERNAL_DEPLOYMENT_REQUIRED_DATASOURCE("Missing Data Source", "Database scripts need a dataSource."),
    EXTERNAL_DEPLOYMENT_REQUIRED_DDL("Missing Database Scripts", "A dataSource was given without databaseScripts."),
    EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETER("Missing Parameter", "{0} is required."),
    EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETERS("Nothing To Deploy", "Send a package, a customization file, database scripts, plugins or admin console settings."),
    EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETERS_WITH_ADMIN_SETTINGS("Nothing To Deploy", "Send a package, a customization file, database scripts or admin console settings."),
    EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETERS_WITH_PLUGINS("Nothing To Deploy", "Send a package, a customization file, database scripts or plugins."),
    EXTERNAL_DEPLOYMENT_SERVICE_UNAVAILABLE("Service Unavailable", "Too many deployments are in progress. Try again later."),
    EXTERNAL_DEPLOYMENT_TOO_MANY_FILES_WITH_THE_SAME_NAME("Duplicate Files", "{2} files named {1} were sent for {0}."),
    EXTERNAL_DEPLOYMENT_TOTAL_FILE_MAX_SIZE_EXCEEDED("Files Too Large", "The database scripts together can be at most {0}, but are {1}."),
    EXTERNAL_DEPLOYMENT_UNSUPPORTED_PARAMETERS("Unsupported Parameters", "These json keys are not supported: {0}."),
    EXTERNAL_EXPORT_EMPTY_PACKAGE("Empty Package", "The package has no objects to export."),
    EXTERNAL_EXPORT_ILLEGAL_NON_ARRAY_FOR_UUIDS("Invalid UUIDs", "{0} must be an array."),
    EXTERNAL_EXPORT_INVALID_CONTENT_TYPE("Unsupported Content Type", "The request must be sent as {0}."),
    EXTERNAL_EXPORT_INVALID_TYPE("Invalid Export Type", "The exportType {0} is not supported. Use {1} or {2}."),
    EXTERNAL_EXPORT_INVALID_UUID("Not Found", "The {0} {1} was not found."),
    EXTERNAL_EXPORT_INVALID_UUIDS("Not Found", "These {0} uuids were not found: {1}."),
    EXTERNAL_EXPORT_NOT_ENABLED("Exports Disabled", "External exports are not enabled on {0}."),
    EXTERNAL_EXPORT_SERVICE_UNAVAILABLE("Service Unavailable", "Too many exports are in progress. Try again later."),
    EXTERNAL_EXPORT_TOO_MANY_PACKAGE_UUIDS("Too Many Packages", "Only one package can be exported at a time."),
    EXTERNAL_EXPORT_TOO_MANY_UUIDS("Too Many UUIDs", "{0} can hold at most {1} uuids, but holds {2}."),
    EXTERNAL_INSPECT_INVALID_SUMMARY("Internal Error", "The inspection results could not be read."),
    EXTERNAL_INSPECT_INVALID_UUID("Inspection Not Found", "The inspection {0} was not found."),
    EXTERNAL_INSPECT_REQUIRED_PARAMETERS_WITH_ADMIN_SETTINGS("Nothing To Inspect", "Send a package or admin console settings to inspect."),
    EXTERNAL_INSPECT_UNAVAILABLE("Service Unavailable", "Too many inspections are in progress. Try again later."),
    APPLICATION_NOT_FOUND("Application Not Found", "The application {0} was not found."),
    GROUP_NOT_FOUND("Group Not Found", "The group {0} was not found."),
    PRIVILEGE_DENIED("Forbidden", "You do not have permission to do this.");

    private final String title;
    private final String messagePattern;

    ErrorCode(String title, String messagePattern) {
        this.title = title;
        this.messagePattern = messagePattern;
    }

    public String getMessage(LocaleFormatter localeFormatter, Object... args) {
        return localeFormatter.format(messagePattern, args);
    }

    public String getTitle(LocaleFormatter localeFormatter) {
        return title;
    }
}
