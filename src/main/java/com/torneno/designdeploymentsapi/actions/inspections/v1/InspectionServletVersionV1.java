/*
 * Holds the single version-1 descriptor for the inspections endpoint, pairing version number 1
 * with the inspections property name.
 */
package com.torneno.designdeploymentsapi.actions.inspections.v1;

import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.utils.HttpConstants;

public final class InspectionServletVersionV1 extends AbstractDeploymentServletVersion {
  /**
   * Built eagerly once. The private constructor means getDeploymentServletVersion always hands out
   * this same object.
   */
  private final static AbstractDeploymentServletVersion INSPECTION_VERSION_V1 = new InspectionServletVersionV1();

  private InspectionServletVersionV1() {
    super(1, HttpConstants.INSPECTIONS_PROPERTY);
  }

  public static AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return INSPECTION_VERSION_V1;
  }
}
