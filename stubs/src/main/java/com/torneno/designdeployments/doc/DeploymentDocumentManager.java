/* Stand-in for the host's DeploymentDocumentManager: keeps deployment documents in memory. */
package com.torneno.designdeployments.doc;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.standin.Host;
import com.torneno.suiteapi.knowledge.Document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FilenameUtils;

public class DeploymentDocumentManager {
    private final Map<Long, Document> documents = new ConcurrentHashMap<>();
    private final Set<Long> administratorsOnly = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextId = new AtomicLong(1);

    public Long createDocumentFromByteArray(String fileName, byte[] bytes, boolean encrypt) {
        return createDocument(FilenameUtils.getBaseName(fileName), FilenameUtils.getExtension(fileName), bytes).getId();
    }

    public Document createPluginDocument(String baseName, String extension, InputStream inputStream) throws IOException {
        return createDocument(baseName, extension, inputStream.readAllBytes());
    }

    public Document createDocument(String baseName, String extension, byte[] bytes) {
        Document document = new Document(nextId.getAndIncrement(), baseName, extension, bytes);
        documents.put(document.getId(), document);
        return document;
    }

    /** The document, or null when there is none with that id or it is kept for administrators and the user is not one. */
    public Document resolveDocument(Long id) {
        SecurityContext context = SecurityContextProvider.current();
        if (id == null || administratorsOnly.contains(id) && (context == null || !context.isAdmin())) {
            return null;
        }
        return documents.get(id);
    }

    public void restrictToAdministrators(Long id) {
        administratorsOnly.add(id);
    }

    public String getLocalEnvironmentName() {
        return Host.current().settings.localEnvironmentName;
    }
}
