/*
 * Registers four feature toggle definitions as Spring beans and imports the shared feature toggle
 * configuration alongside them, so any context that imports this class gets both.
 */
package com.torneno.designdeploymentsapi.actions;

import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(EngFeatureTogglesSpringConfig.class)
public class DeploymentServletFeatureToggleSpringConfig {
    /**
     * Public so other code can refer to the package endpoint toggle by this name; the other three
     * toggle names appear only as literals inside their bean methods.
     */
    public static final String PACKAGES_ENDPOINT_TOGGLE = "ae.streamlined-devops.packageEndpoint";

    /**
     * Each method name becomes the bean name, so renaming one changes what a lookup by name finds,
     * while a lookup by type sees all four definitions.
     */
    @Bean
    public FeatureToggleDefinition externalExportFeatureToggle() {
        return new FeatureToggleDefinition("ae.streamlined-devops.externalExport", true);
    }

    @Bean
    public FeatureToggleDefinition packageEndpointFeatureToggle() {
        return new FeatureToggleDefinition(PACKAGES_ENDPOINT_TOGGLE, true);
    }

    @Bean
    public FeatureToggleDefinition apiPluginsFeatureToggle() {
        return new FeatureToggleDefinition("ae.streamlined-devops.api-plugins", true);
    }


    @Bean
    public FeatureToggleDefinition apiAdminSettingsFeatureToggle() {
        return new FeatureToggleDefinition("ae.streamlined-devops.api-admin-settings", true);
    }
}
