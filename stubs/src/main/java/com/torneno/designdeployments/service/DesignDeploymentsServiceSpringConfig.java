/* Stand-in for the host's Spring configuration of deployment services. */
package com.torneno.designdeployments.service;

import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsServiceSpringConfig {
    @Bean
    public DeploymentService deploymentService(DeploymentDocumentManager deploymentDocumentManager,
                                               IsUserDeploymentReviewer isUserDeploymentReviewer) {
        return new DeploymentService(deploymentDocumentManager, isUserDeploymentReviewer);
    }

    @Bean
    public DeploymentHistoryService deploymentHistoryService(DeploymentService deploymentService) {
        return new DeploymentHistoryService(deploymentService);
    }
}
