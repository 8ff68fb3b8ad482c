/* Stand-in for the host's ValidatingServletFileUpload: parses a multipart request with commons-fileupload. */
package com.torneno.security.file.validator;

import com.torneno.security.auth.SecurityContextProvider;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ValidatingServletFileUpload extends ServletFileUpload {
    public ValidatingServletFileUpload(FileItemFactory fileItemFactory, ServletContext servletContext,
                                       SecurityContextProvider securityContextProvider, boolean validateFileTypes) {
        super(fileItemFactory);
    }

    public List<FileItem> parseRequest(HttpServletRequest request, HttpServletResponse response) throws FileUploadException {
        return parseRequest(request);
    }
}
