/* Stand-in for the host's ImportDeploymentHelper: admin console settings documents are kept for administrators only. */
package com.torneno.object.action;

import com.torneno.designdeployments.doc.DeploymentDocumentManager;

import java.util.List;

public class ImportDeploymentHelper {
    private final DeploymentDocumentManager deploymentDocumentManager;

    public ImportDeploymentHelper(DeploymentDocumentManager deploymentDocumentManager) {
        this.deploymentDocumentManager = deploymentDocumentManager;
    }

    public void setSecurityForAdminConsoleDocs(List<Long> documentIds) {
        documentIds.forEach(deploymentDocumentManager::restrictToAdministrators);
    }
}
