/*
 * Stand-in for the host's FeatureToggleClient: the host data's featureToggles first, then the default of the
 * FeatureToggleDefinition of that name, else off.
 */
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.standin.Host;

import java.util.List;

public class FeatureToggleClient {
    private final List<FeatureToggleDefinition> definitions;

    public FeatureToggleClient(List<FeatureToggleDefinition> definitions) {
        this.definitions = definitions;
    }

    public boolean isFeatureEnabled(String name) {
        Boolean value = Host.current().featureToggles.get(name);
        if (value != null) {
            return value;
        }
        return definitions.stream().filter(d -> d.getName().equals(name)).anyMatch(FeatureToggleDefinition::getDefaultValue);
    }
}
