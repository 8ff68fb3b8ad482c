/*
 * Holds the single version-2 descriptor for the inspections endpoint: version number 2 with the
 * same inspections property that V1 uses.
 */
package com.torneno.designdeploymentsapi.actions.inspections.v2;

import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.utils.HttpConstants;

public final class InspectionServletVersionV2 extends AbstractDeploymentServletVersion {
  /**
   * Built eagerly once. The private constructor keeps this the only instance
   * getDeploymentServletVersion returns.
   */
  private final static AbstractDeploymentServletVersion INSPECTION_VERSION_V2 = new InspectionServletVersionV2();

  private InspectionServletVersionV2() {
    super(2, HttpConstants.INSPECTIONS_PROPERTY);
  }

  public static AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return INSPECTION_VERSION_V2;
  }
}
