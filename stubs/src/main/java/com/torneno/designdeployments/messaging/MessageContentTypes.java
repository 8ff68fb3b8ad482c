/* Stand-in for the host's MessageContentTypes: content types and their file extensions. */
package com.torneno.designdeployments.messaging;

import java.util.Locale;
import java.util.Set;

public enum MessageContentTypes {
    PROPERTIES("text/plain", "properties"),
    ZIP("application/zip", "zip"),
    SQL("application/sql", "sql"),
    JSON("application/json", "json");

    private final String contentString;
    private final Set<String> extensions;

    MessageContentTypes(String contentString, String... extensions) {
        this.contentString = contentString;
        this.extensions = Set.of(extensions);
    }

    public String getContentString() {
        return contentString;
    }

    public boolean isSupportedExtension(String extension) {
        return extension != null && extensions.contains(extension.toLowerCase(Locale.ROOT));
    }
}
