/* Stand-in for the host's Spring configuration of deployment packages. */
package com.torneno.deploymentpackages;

import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeploymentPackagesServiceSpringConfig {
    @Bean
    public PackageService packageService(DeploymentDocumentManager deploymentDocumentManager) {
        return new PackageService(deploymentDocumentManager);
    }
}
