/* Stand-in for the host's CollaborationConfiguration, read from the host settings. */
package com.torneno.ac;

import com.torneno.standin.Host;

public class CollaborationConfiguration {
    public int getMaxUploadFileSize() {
        return Host.current().settings.maxUploadFileSize;
    }
}
