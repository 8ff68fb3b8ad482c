/* Stand-in for the host's Spring configuration of the deployment manager. */
package com.torneno.designdeployments.manager;

import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsManagerSpringConfig {
    @Bean
    public DeploymentManager deploymentManager(DeploymentDocumentManager deploymentDocumentManager,
                                               DeploymentService deploymentService,
                                               DesignDeploymentConfiguration designDeploymentConfiguration) {
        return new DeploymentManager(deploymentDocumentManager, deploymentService, designDeploymentConfiguration);
    }
}
