/* Stand-in for the host's knowledge Document: a file kept in memory by the DeploymentDocumentManager. */
package com.torneno.suiteapi.knowledge;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Document {
    private final Long id;
    private final String name;
    private final String extension;
    private final byte[] content;

    public Document(Long id, String name, String extension, byte[] content) {
        this.id = id;
        this.name = name;
        this.extension = extension;
        this.content = content;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public String getDisplayName() {
        return name + "." + extension;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    public byte[] getContent() {
        return content;
    }
}
