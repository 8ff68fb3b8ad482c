/* Stand-in for the host's Spring configuration of deployment documents. */
package com.torneno.designdeployments.doc;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsDocSpringConfig {
    @Bean
    public DeploymentDocumentManager deploymentDocumentManager() {
        return new DeploymentDocumentManager();
    }
}
