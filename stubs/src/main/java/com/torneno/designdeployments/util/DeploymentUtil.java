/* Stand-in for the host's DeploymentUtil. */
package com.torneno.designdeployments.util;

import java.util.UUID;

public final class DeploymentUtil {
    private DeploymentUtil() {
    }

    public static String generateRequestId() {
        return UUID.randomUUID().toString();
    }
}
