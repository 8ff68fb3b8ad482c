/* Stand-in for the host's deployment roles. */
package com.torneno.designdeployments.service;

public final class DeploymentServiceSecurity {
    public enum Role {
        VIEWER
    }

    private DeploymentServiceSecurity() {
    }
}
