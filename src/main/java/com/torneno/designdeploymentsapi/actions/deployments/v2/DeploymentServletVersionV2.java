/*
 * Singleton descriptor for version 2 of the deployments endpoint, built from the number 2 and the
 * deployments property. The gateway, deploy and export actions all take their version from this
 * instance.
 */
package com.torneno.designdeploymentsapi.actions.deployments.v2;

import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.utils.HttpConstants;

public final class DeploymentServletVersionV2 extends AbstractDeploymentServletVersion {

  private static final AbstractDeploymentServletVersion DEPLOYMENT_VERSION_V2 = new DeploymentServletVersionV2();

  private DeploymentServletVersionV2() {
    super(2, HttpConstants.DEPLOYMENTS_PROPERTY);
  }

  public static AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return DEPLOYMENT_VERSION_V2;
  }
}
