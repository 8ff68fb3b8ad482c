/*
 * Provides a single shared version-2 descriptor for the export-history endpoint, built from
 * version number 2 and the export-history property, which the action uses for both its path
 * pattern and its reported version.
 */
package com.torneno.designdeploymentsapi.actions.exporthistory;

import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.utils.HttpConstants;

public class ExportToExcelServletVersionV2 extends AbstractDeploymentServletVersion {
    private static final AbstractDeploymentServletVersion EXPORT_TO_EXCEL_VERSION_V2 = new ExportToExcelServletVersionV2();

    protected ExportToExcelServletVersionV2() {
        super(2, HttpConstants.EXPORT_HISTORY_PROPERTY);
    }

    public static AbstractDeploymentServletVersion getDeploymentServletVersion() {
        return EXPORT_TO_EXCEL_VERSION_V2;
    }
}
