/*
 * Picks uploaded multipart items out of a request and turns them into stored documents or JSON
 * text. extractDeploymentFile filters the items through filterByKeyAndContentType and requires
 * exactly one match. extractAndValidateDocument builds on it: it checks the size limit, derives a
 * base file name, reads all bytes into memory, checks package and admin settings uploads for admin
 * console settings content, and then creates the document under an admin context. readJsonRequest
 * decodes either a plain form field or an uploaded file as text. Failures surface as
 * DeploymentEndpointValidationException carrying an HTTP status and an ErrorCode.
 */
package com.torneno.designdeploymentsapi.utils;

import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.messaging.MessageContentTypes;
import com.torneno.designdeploymentsapi.DeploymentEndpointValidationException;
import com.torneno.ix.ImportFacade;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.gson.Gson;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public final class DeploymentFileExtractor {

    /**
     * A single Gson instance shared through a static field; Gson instances can be reused across
     * threads.
     */
    public static final Gson GSON_PARSER = new Gson();

    private DeploymentFileExtractor() {}

    /**
     * Returns the one item matching fieldName and mediaType. Two or more matches give 400 with the
     * count, while zero matches give 415 naming the expected content type, so a missing file and a
     * file with an unsupported extension are reported the same way. fieldName is
     * JavaScript-escaped before it goes into either message. With a null fieldName every non-form
     * file with a supported extension matches, so two such files already trigger the too-many
     * error.
     */
    public static FileItem extractDeploymentFile(List<FileItem> fileItems, String parameterName, String fieldName, boolean isFormField,
                                                MessageContentTypes mediaType) throws DeploymentEndpointValidationException {
        List<FileItem> matchingFileItems = fileItems.stream()
                .filter(fileItem -> filterByKeyAndContentType(fieldName, isFormField, mediaType, fileItem))
                .collect(Collectors.toList());

        if (matchingFileItems.size() == 1) {
            return matchingFileItems.get(0);
        }
        if (matchingFileItems.size() > 1) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST, ErrorCode.EXTERNAL_DEPLOYMENT_TOO_MANY_FILES_WITH_THE_SAME_NAME,
                    parameterName, StringEscapeUtils.escapeJavaScript(fieldName), matchingFileItems.size());
        }
        throw new DeploymentEndpointValidationException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, ErrorCode.EXTERNAL_DEPLOYMENT_INCORRECT_MEDIA_TYPE,
                mediaType.getContentString(), StringEscapeUtils.escapeJavaScript(fieldName));
    }

    /**
     * Form fields match only when both key and field name equal JSON_PARAM, and then only if
     * canBePlainText is true; for example key "json" with a form field named "json" matches when
     * isFormField is true and is rejected when it is false. File items match when their name is
     * non-empty, its extension is supported by mediaType and, if a key is given, the full uploaded
     * name including the extension equals the key.
     */
    private static boolean filterByKeyAndContentType(String key, boolean canBePlainText, MessageContentTypes mediaType, FileItem fileItem) {
        if (fileItem.isFormField()) {
            //could be a plain JSON text
            if (key != null && key.equals(ParameterConstants.JSON_PARAM) && fileItem.getFieldName().equals(ParameterConstants.JSON_PARAM)) {
                return canBePlainText;
            }
            //will never have a fileItem with name = fieldName when dealing with plain JSON text
            return false;
        }
        //all fileItems that are not plain JSON have a non-empty name
        if (StringUtils.isEmpty(fileItem.getName())) {
            return false;
        }

        // getExtension takes the text after the last dot without the dot, so "app.v2.zip" gives
        // "zip" and a name with no dot gives an empty extension.
        String fileExtension = FilenameUtils.getExtension(fileItem.getName());
        if (mediaType.isSupportedExtension(fileExtension)) {
            if (key != null) {
                return key.equals(fileItem.getName());
            }
            return true;
        }
        return false;
    }

    /**
     * The item is located and size-checked before any bytes are read, so an oversized upload is
     * rejected without loading it; a maxBytes of zero or less skips that check. The whole content
     * is then held in one byte array, which serves both the admin console settings check and
     * document creation. The result is the Long returned by createDocumentFromByteArray, run under
     * an admin security context.
     */
    public static Long extractAndValidateDocument(List<FileItem> fileItems, String parameterName, String fieldName,
                                                  MessageContentTypes mimeType, DeploymentDocumentManager deploymentDocumentManager,
                                                  int maxBytes, boolean mustBeEncrypted) throws Exception {
        // Passing false means a plain JSON form field can never be chosen as the document.
        FileItem fileItem = extractDeploymentFile(fileItems, parameterName, fieldName, false, mimeType);
        validateMaxSizeForFile(maxBytes, fileItem, fieldName);
        String uploadedFileName = getBaseFileName(fileItem);

        try (InputStream inputStream = fileItem.getInputStream()){
            byte[] bytes = IOUtils.toByteArray(inputStream);
            // Runs before storage so a package or settings file with the wrong content is rejected
            // without creating a document.
            checkZipFileForAdminConsoleSettings(parameterName, bytes);
            return (Long) SpringSecurityContextHelper.runAsAdminWithException(() ->
                    deploymentDocumentManager.createDocumentFromByteArray(
                            uploadedFileName, bytes, mustBeEncrypted));
        }
    }

    /**
     * Only the admin console settings parameter and the package parameter are inspected; for any
     * other parameter name the bytes are ignored. The settings file must contain admin console
     * settings and the package must not; for example a package zip holding an admin console
     * setting type fails with the ADMIN_SETTINGS_IN_PACKAGE_FILE code. parameterName must be
     * non-null because equals is called on it.
     */
    public static void checkZipFileForAdminConsoleSettings(String parameterName, byte[] bytes)
            throws IOException, DeploymentEndpointValidationException {
        boolean isAdminConsoleSettingsParameter = parameterName.equals(ParameterConstants.DEPLOYMENT_ADMIN_SETTINGS_FILE_NAME_PARAM);
        boolean isPackageParameter = parameterName.equals(ParameterConstants.PACKAGE_FILE_NAME_PARAM);

        if (isAdminConsoleSettingsParameter || isPackageParameter) {
            File tempFile = null;
            try (InputStream inMemInputStream = new ByteArrayInputStream(bytes)) {
                // The bytes are written to a temp file because doesFileContainAdminConsoleSettings
                // reads from a File.
                tempFile = ImportFacade.createTempFile(inMemInputStream);
                boolean includesAdminConsoleSettings = EndpointValidationHelper.doesFileContainAdminConsoleSettings(tempFile);
                if (isAdminConsoleSettingsParameter && !includesAdminConsoleSettings) {
                    throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                            ErrorCode.EXTERNAL_DEPLOYMENT_NO_ADMIN_SETTINGS_IN_ADMIN_SETTINGS_FILE, parameterName);
                } else if (isPackageParameter && includesAdminConsoleSettings) {
                    throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST,
                            ErrorCode.EXTERNAL_DEPLOYMENT_ADMIN_SETTINGS_IN_PACKAGE_FILE, parameterName);
                }
            } finally {
                // In finally so the temp file is removed whether the check passes or throws;
                // tempFile is still null here if createTempFile itself threw.
                ImportFacade.cleanupTempFile(tempFile);
            }
        }
    }

    /**
     * A maxBytes of zero or less means no limit, and the comparison is strict. Example: with
     * maxBytes 1048576, an item of 1048577 bytes fails and the message shows the limit as "1 MB"
     * via byteCountToDisplaySize, while an item of exactly 1048576 bytes passes.
     */
    public static void validateMaxSizeForFile(int maxBytes, FileItem fileItem, String fieldName) throws DeploymentEndpointValidationException {
        if (maxBytes > 0 && fileItem.getSize() > maxBytes) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST, ErrorCode.EXTERNAL_DEPLOYMENT_FILE_MAX_SIZE_EXCEEDED,
                    StringEscapeUtils.escapeJavaScript(fieldName), FileUtils.byteCountToDisplaySize(maxBytes));
        }
    }

    /**
     * Rebuilds the client-supplied name as base name plus extension, dropping any directory part,
     * e.g. "dir/app.zip" gives "app.zip". normalize returns null for paths that climb above their
     * root such as "../x.zip", and getBaseName of null is null, so such names end in the
     * invalid-name error, as do empty names and names like ".zip" whose base part is empty. A name
     * with no extension such as "app" yields "app." because the format always adds the dot.
     */
    @SuppressFBWarnings("FILE_UPLOAD_FILENAME")
    public static String getBaseFileName(FileItem fileItem) throws DeploymentEndpointValidationException {
        String itemName = fileItem.getName();
        if (!StringUtils.isEmpty(itemName)) {
            String fileExtension = FilenameUtils.getExtension(itemName);
            String baseFileName = FilenameUtils.getBaseName(FilenameUtils.normalize(itemName));
            if (StringUtils.isEmpty(baseFileName)) {
                throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST, ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_FILE_NAME,
                        StringEscapeUtils.escapeJavaScript(itemName));
            }
            return String.format("%s.%s", baseFileName, fileExtension);
        }
        throw new DeploymentEndpointValidationException(HttpServletResponse.SC_BAD_REQUEST, ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_FILE_NAME,
                StringEscapeUtils.escapeJavaScript(itemName));
    }

    /**
     * Form fields are decoded by FileItem.getString with the given encoding. Uploaded files are
     * read fully into bytes and decoded with new String, which throws
     * UnsupportedEncodingException, an IOException, for an unknown encoding name. Any IOException
     * from either path becomes a 500 generic error wrapping the cause.
     */
    public static String readJsonRequest(FileItem jsonFile, String encoding) throws DeploymentEndpointValidationException {
        try {
            String jsonText;
            if(jsonFile.isFormField()){
                jsonText = jsonFile.getString(encoding);
            }else{
                byte[] bytes;
                try(InputStream is = jsonFile.getInputStream()){
                    bytes = IOUtils.toByteArray(is);
                }
                jsonText = new String(bytes, encoding);
            }
            return jsonText;
        } catch (IOException error) {
            throw new DeploymentEndpointValidationException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCode.EXTERNAL_DEPLOYMENT_GENERIC_ERROR, error);
        }
    }
}
