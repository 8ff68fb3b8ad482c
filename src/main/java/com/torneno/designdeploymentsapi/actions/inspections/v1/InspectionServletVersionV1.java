package com.torneno.designdeploymentsapi.actions.inspections.v1;

import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;

public final class InspectionServletVersionV1 extends AbstractDeploymentServletVersion {
  private final static AbstractDeploymentServletVersion INSPECTION_VERSION_V1 = new InspectionServletVersionV1();

  private InspectionServletVersionV1() {
    super(1, "inspections");
  }

  public static AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return INSPECTION_VERSION_V1;
  }
}
