/* Stand-in for the host's Spring configuration of plugin deployment. */
package com.torneno.plugins;

import com.torneno.plugins.cfg.PluginConfigurationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeployPluginSpringConfig {
    @Bean
    public PluginConfigurationService pluginConfigurationService() {
        return new PluginConfigurationService();
    }
}
