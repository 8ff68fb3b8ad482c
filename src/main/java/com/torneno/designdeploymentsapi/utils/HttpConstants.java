/*
 * Holds HTTP header names and values and response property names; ATTACHMENT_PROPERTY ends in
 * "filename=" so callers append a file name.
 */
package com.torneno.designdeploymentsapi.utils;

public final class HttpConstants {
    public static final String CONTENT_PROPERTY = "Content-disposition";
    public static final String ATTACHMENT_PROPERTY = "attachment; filename=";
    public static final String DEPLOYMENTS_PROPERTY = "deployments";
    public static final String INSPECTIONS_PROPERTY = "inspections";
    public static final String EXPORT_HISTORY_PROPERTY = "exportHistory";

    private HttpConstants() {}
}
