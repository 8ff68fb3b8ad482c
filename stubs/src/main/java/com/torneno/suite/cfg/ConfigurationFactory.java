/* Stand-in for the host's ConfigurationFactory: the one instance of each configuration, reading the host settings. */
package com.torneno.suite.cfg;

import com.torneno.ac.CollaborationConfiguration;

import java.util.Map;

public final class ConfigurationFactory {
    private static final Map<Class<?>, Object> CONFIGURATIONS = Map.of(
        FeatureToggleConfiguration.class, new FeatureToggleConfiguration(),
        CollaborationConfiguration.class, new CollaborationConfiguration(),
        DesignDeploymentConfiguration.class, new DesignDeploymentConfiguration());

    private ConfigurationFactory() {
    }

    public static <T> T getConfiguration(Class<T> configurationClass) {
        return configurationClass.cast(CONFIGURATIONS.get(configurationClass));
    }
}
