/* Stand-in for the host's DesignDeploymentConfiguration, read from the host settings. */
package com.torneno.suite.cfg;

import com.torneno.standin.Host;

public class DesignDeploymentConfiguration {
    private static Host.Settings settings() {
        return Host.current().settings;
    }

    public String getAuthenticateAsUserUuid() {
        return settings().authenticateAsUserUuid;
    }

    public boolean isAllowIncomingExternalDeployments() {
        return settings().allowIncomingExternalDeployments;
    }

    public boolean isAllowOutgoingExternalDeployments() {
        return settings().allowOutgoingExternalDeployments;
    }

    public boolean isAllowAdminConsoleSettings() {
        return settings().allowAdminConsoleSettings;
    }

    public boolean shouldExecuteDatabaseScripts() {
        return settings().executeDatabaseScripts;
    }

    public boolean shouldAllowPluginDeployments() {
        return settings().allowPluginDeployments;
    }

    public int getMaxIncomingExternalDeployments() {
        return settings().maxIncomingExternalDeployments;
    }

    public int getMaxOutgoingExternalDeployments() {
        return settings().maxOutgoingExternalDeployments;
    }
}
