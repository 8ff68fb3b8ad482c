/* Stand-in for the host's Spring configuration of deployment data. */
package com.torneno.designdeployments.data;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsDataSpringConfig {
    @Bean
    public IsUserDeploymentReviewer isUserDeploymentReviewer() {
        return new IsUserDeploymentReviewer();
    }

    @Bean
    public DeploymentUserRetriever deploymentUserRetriever() {
        return new DeploymentUserRetriever();
    }
}
