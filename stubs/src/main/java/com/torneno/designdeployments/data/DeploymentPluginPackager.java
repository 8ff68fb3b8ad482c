/* Stand-in for the host's DeploymentPluginPackager: how a deployed plugin version compares with the enabled one. */
package com.torneno.designdeployments.data;

import com.torneno.ix.Haul;

public final class DeploymentPluginPackager {
    private DeploymentPluginPackager() {
    }

    public static Haul.ImportChangeStatus calculateChangeStatus(String version, String targetVersion) {
        if (targetVersion == null) {
            return Haul.ImportChangeStatus.NEW;
        }
        return targetVersion.equals(version) ? Haul.ImportChangeStatus.NOT_CHANGED : Haul.ImportChangeStatus.CHANGED;
    }
}
