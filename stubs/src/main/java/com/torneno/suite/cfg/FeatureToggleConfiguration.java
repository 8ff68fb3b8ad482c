/* Stand-in for the host's FeatureToggleConfiguration, read from the host settings. */
package com.torneno.suite.cfg;

import com.torneno.standin.Host;

public class FeatureToggleConfiguration {
    public boolean isDeploymentEndpointEnabled() {
        return Host.current().settings.deploymentEndpointEnabled;
    }
}
