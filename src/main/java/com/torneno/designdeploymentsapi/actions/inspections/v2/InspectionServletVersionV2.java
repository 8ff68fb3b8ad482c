package com.torneno.designdeploymentsapi.actions.inspections.v2;

import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;

public final class InspectionServletVersionV2 extends AbstractDeploymentServletVersion {
  private final static AbstractDeploymentServletVersion INSPECTION_VERSION_V2 = new InspectionServletVersionV2();

  private InspectionServletVersionV2() {
    super(2, "inspections");
  }

  public static AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return INSPECTION_VERSION_V2;
  }
}
