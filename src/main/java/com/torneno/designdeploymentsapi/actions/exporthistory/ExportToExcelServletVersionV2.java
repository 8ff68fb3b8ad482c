package com.torneno.designdeploymentsapi.actions.exporthistory;

import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;

public class ExportToExcelServletVersionV2 extends AbstractDeploymentServletVersion {
    private static final AbstractDeploymentServletVersion EXPORT_TO_EXCEL_VERSION_V2 = new ExportToExcelServletVersionV2();

    protected ExportToExcelServletVersionV2() {
        super(2, "exportHistory");
    }

    public static AbstractDeploymentServletVersion getDeploymentServletVersion() {
        return EXPORT_TO_EXCEL_VERSION_V2;
    }
}
