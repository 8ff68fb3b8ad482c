/*
 * Singleton descriptor for version 1 of the deployments endpoint, built from the number 1 and the
 * deployments property; the private constructor leaves the static instance as the only one.
 */
package com.torneno.designdeploymentsapi.actions.deployments.v1;

import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.utils.HttpConstants;

public final class DeploymentServletVersionV1 extends AbstractDeploymentServletVersion {

  private static final AbstractDeploymentServletVersion DEPLOYMENT_VERSION_V1 = new DeploymentServletVersionV1();

  private DeploymentServletVersionV1() {
    super(1, HttpConstants.DEPLOYMENTS_PROPERTY);
  }

  public static AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return DEPLOYMENT_VERSION_V1;
  }
}
