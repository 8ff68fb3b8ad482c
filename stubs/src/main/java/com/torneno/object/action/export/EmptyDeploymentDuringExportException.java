/* Stand-in for the host's export error for a package without objects. */
package com.torneno.object.action.export;

public class EmptyDeploymentDuringExportException extends RuntimeException {
    public EmptyDeploymentDuringExportException(String packageUuid) {
        super("The package " + packageUuid + " has no objects");
    }
}
