/* Stand-in for the host's Spring configuration of suite settings. */
package com.torneno.suite;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SuiteSpringConfig {
    @Bean
    public DesignDeploymentConfiguration designDeploymentConfiguration() {
        return ConfigurationFactory.getConfiguration(DesignDeploymentConfiguration.class);
    }
}
