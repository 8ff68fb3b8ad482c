/* Stand-in for the host's Spring configuration of the deployment engine. */
package com.torneno.designdeployments.core.observer;

import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.security.auth.SecurityEscalator;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsObserverSpringConfig {
    @Bean
    public ObjectStore objectStore() {
        return new ObjectStore();
    }

    @Bean
    public AsyncTaskAgent asyncTaskAgent(DeploymentManager deploymentManager, ObjectStore objectStore,
                                         PluginConfigurationService pluginConfigurationService,
                                         PackageService packageService, SecurityEscalator securityEscalator) {
        return new AsyncTaskAgent(List.of(
            new ImportEngine(deploymentManager, objectStore, pluginConfigurationService, securityEscalator),
            new ExportEngine(deploymentManager, objectStore, packageService),
            new ApplicationPackagesObserver(packageService)));
    }
}
