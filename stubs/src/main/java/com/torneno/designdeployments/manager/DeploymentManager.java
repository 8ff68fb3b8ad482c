/* Stand-in for the host's DeploymentManager: its documents and deployments, and the limits of deployments in progress. */
package com.torneno.designdeployments.manager;

import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;

public class DeploymentManager {
    /** The version of the deployment format that this environment writes. */
    public static final Long CURRENT_DEPLOYMENT_VERSION_ID = 2L;

    private final DeploymentDocumentManager deploymentDocumentManager;
    private final DeploymentService deploymentService;
    private final DesignDeploymentConfiguration designDeploymentConfiguration;

    public DeploymentManager(DeploymentDocumentManager deploymentDocumentManager, DeploymentService deploymentService,
                             DesignDeploymentConfiguration designDeploymentConfiguration) {
        this.deploymentDocumentManager = deploymentDocumentManager;
        this.deploymentService = deploymentService;
        this.designDeploymentConfiguration = designDeploymentConfiguration;
    }

    public DeploymentDocumentManager getDeploymentDocumentManager() {
        return deploymentDocumentManager;
    }

    public DeploymentService getDeploymentService() {
        return deploymentService;
    }

    public boolean isLimitOfIncomingExternalDeploymentsReached() {
        return countInProgress(Deployment.Type.INCOMING_FROM_EXTERNAL_SYSTEM)
            >= designDeploymentConfiguration.getMaxIncomingExternalDeployments();
    }

    public boolean isLimitOfOutgoingExternalDeploymentsReached() {
        return countInProgress(Deployment.Type.OUTGOING_FROM_EXTERNAL_SYSTEM)
            >= designDeploymentConfiguration.getMaxOutgoingExternalDeployments();
    }

    public Long getCurrentDeploymentVersionId() {
        return CURRENT_DEPLOYMENT_VERSION_ID;
    }

    private long countInProgress(Deployment.Type type) {
        return deploymentService.getAll().stream()
            .filter(d -> d.getType() == type && d.getStatus() == Deployment.Status.IN_PROGRESS)
            .count();
    }
}
