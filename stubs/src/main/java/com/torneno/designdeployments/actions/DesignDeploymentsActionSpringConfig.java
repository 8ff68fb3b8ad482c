/* Stand-in for the host's Spring configuration of deployment actions. */
package com.torneno.designdeployments.actions;

import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.object.action.ImportDeploymentHelper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsActionSpringConfig {
    @Bean
    public ImportDeploymentHelper importDeploymentHelper(DeploymentDocumentManager deploymentDocumentManager) {
        return new ImportDeploymentHelper(deploymentDocumentManager);
    }
}
