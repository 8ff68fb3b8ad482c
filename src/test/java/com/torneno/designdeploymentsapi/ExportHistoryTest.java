/*
 * Tests the export of deployment history as an xlsx workbook. The tests post a Base64 url-encoded
 * JSON state as a form field, naming direction, filters, visible applications, sort and a count,
 * and then read the workbook with Apache POI. The incoming and outgoing tests first create a
 * deployment or export through the API, so the sheet holds that row next to rows seeded in the
 * host data. The last test covers the answers for a non-designer, an application the designer may
 * not see, and a server with the audit toggle off.
 */
package com.torneno.designdeploymentsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExportHistoryTest extends ApiTest {
    static final String VISIBLE_APPS = "[\"3f2a6c1e-0b7d-4c55-9a1e-5d2f8a9b0c01\",\"7b9e1d40-2c3f-4a8b-b6d2-9e0f1a2b3c02\"]";

    /**
     * For example, state(true, ...) yields a filter on incoming set to true, with deploymentCount
     * 10; the JSON is returned Base64 url-encoded with padding.
     */
    static String state(boolean incoming, String visibleAppUuids, String sort) {
        String json = "{\"isIncoming\":" + incoming + ",\"query\":{\"filters\":[{\"field\":\"incoming\",\"value\":" + incoming
            + "}]},\"visibleAppUuids\":" + visibleAppUuids + ",\"sort\":" + sort + ",\"deploymentCount\":10}";
        return Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static List<List<String>> rows(Sheet sheet) {
        DataFormatter formatter = new DataFormatter();
        List<List<String>> rows = new ArrayList<>();
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            // getLastCellNum is one past the last cell index, or -1 for a row without cells, which
            // then yields an empty list; missing cells format as empty strings.
            for (int i = 0; i < row.getLastCellNum(); i++) {
                cells.add(formatter.formatCellValue(row.getCell(i)));
            }
            rows.add(cells);
        }
        return rows;
    }

    @Test
    void exportsTheIncomingHistoryThatTheDesignerMaySee() throws Exception {
        // The deployment made here is the newest, so with createdTs descending it becomes the
        // first data row.
        String deploymentUuid = api.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, DeploymentTest.fullDeployment())
            .json().getString("uuid");

        ApiServer.Response exported = api.form("/v2/exportHistory/", ApiServer.DESIGNER, "encryptedAppianBindings",
            state(true, VISIBLE_APPS, "[{\"field\":\"createdTs\",\"ascending\":false}]"));
        assertEquals(200, exported.status(), exported.text());
        // The name is the direction plus a timestamp of eight digits, an underscore and six
        // digits.
        assertTrue(exported.header("Content-Disposition").matches("attachment; filename=IncomingDeployments-\\d{8}_\\d{6}\\.xlsx"));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(exported.body()))) {
            Sheet sheet = workbook.getSheetAt(0);
            List<List<String>> rows = rows(sheet);
            assertEquals(List.of("Deployment UUID", "Audit UUID", "Status", "Name", "Type", "Source", "Applications",
                "Requested By (Username)", "Requested By (Display Name)", "Requested By (Email)", "Requested On",
                "Reviewed By (Username)", "Reviewed By (Display Name)", "Reviewed By (Email)", "Reviewed On"), rows.get(0));
            // The header plus three rows: the new deployment and two seeded ones.
            assertEquals(4, rows.size(), rows.toString());
            // An external deployment shows its own uuid in both UUID columns and External System
            // as source and requester.
            assertEquals(List.of(deploymentUuid, deploymentUuid, "Completed with Import Errors", "CM 1.5", "External",
                "External System", "Case Management", "External System", "External System", "External System"),
                rows.get(1).subList(0, 10));
            // A manual import has no audit uuid, shown as Not Available, and Not Applicable as its
            // source.
            assertEquals(List.of("d0000001-aaaa-4bbb-8ccc-000000000002", "Not Available", "Completed with Import Errors",
                "Vendor Portal hand import", "Manual", "Not Applicable", "Vendor Portal", "jane.designer", "Jane Designer",
                "jane.designer@example.com"), rows.get(2).subList(0, 10));
            assertEquals(List.of("d0000001-aaaa-4bbb-8ccc-000000000001", "a0000001-aaaa-4bbb-8ccc-000000000001", "Completed",
                "Case Management 1.3", "Direct", "Staging", "Case Management", "sam.staging", "Sam Staging",
                "sam.staging@example.com"), rows.get(3).subList(0, 10));
            // Index 10 is Requested On, so the reviewer columns start at 11.
            assertEquals(List.of("rita.reviewer", "Rita Reviewer", "rita.reviewer@example.com"), rows.get(3).subList(11, 14));
            Row seeded = sheet.getRow(3);
            // The expected values convert the stored instants in this zone, so the workbook holds
            // that zone's local times rather than UTC.
            ZoneId zone = ZoneId.of("America/New_York");
            assertEquals(LocalDateTime.ofInstant(Instant.ofEpochMilli(1762934400000L), zone), seeded.getCell(10).getLocalDateTimeCellValue());
            assertEquals(LocalDateTime.ofInstant(Instant.ofEpochMilli(1762938000000L), zone), seeded.getCell(14).getLocalDateTimeCellValue());
        }
    }

    @Test
    void exportsTheOutgoingHistoryWithATargetAndNoReviewers() throws Exception {
        // The queued export gives the outgoing history an external row; its answer is not checked
        // here.
        api.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, ExportTest.EXPORT, ApiServer.Part.field("json",
            "{\"exportType\":\"package\",\"uuids\":[\"" + ExportTest.CM_RELEASE_PACKAGE + "\"],\"name\":\"CM export\"}"));

        ApiServer.Response exported = api.form("/v2/exportHistory/", ApiServer.DESIGNER, "encryptedAppianBindings",
            state(false, "[\"3f2a6c1e-0b7d-4c55-9a1e-5d2f8a9b0c01\"]", "[{\"field\":\"name\",\"ascending\":true}]"));
        assertEquals(200, exported.status(), exported.text());
        assertTrue(exported.header("Content-Disposition").startsWith("attachment; filename=OutgoingDeployments-"));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(exported.body()))) {
            List<List<String>> rows = rows(workbook.getSheetAt(0));
            assertEquals(List.of("Deployment UUID", "Audit UUID", "Status", "Name", "Type", "Target", "Applications",
                "Submitted By (Username)", "Submitted By (Display Name)", "Submitted By (Email)", "Submitted On"), rows.get(0));
            // Sorted by name ascending, "CM export" comes before "Case Management..." because
            // uppercase M orders before lowercase a.
            assertEquals(3, rows.size(), rows.toString());
            assertEquals(List.of("CM export", "External", "External System", "Case Management", "External System"),
                rows.get(1).subList(3, 8));
            assertEquals(List.of("Case Management 1.3 to Production", "Direct", "Production", "Case Management", "jane.designer"),
                rows.get(2).subList(3, 8));
            // Outgoing rows have 11 cells: a target instead of a source, and no reviewer columns.
            assertEquals(11, rows.get(2).size());
        }
    }

    @Test
    void onlyDesignersExportTheApplicationsTheyMaySee() throws Exception {
        String incoming = state(true, VISIBLE_APPS, "[{\"field\":\"createdTs\",\"ascending\":false}]");
        ApiServer.Response notDesigner = api.form("/v2/exportHistory/", ApiServer.BUSINESS_USER, "encryptedAppianBindings", incoming);
        // A non-designer is refused with a JSON error body.
        assertEquals(403, notDesigner.status());
        assertEquals("DEPLOYMENT_HISTORY_EXPORT_ACCESS_DENIED", notDesigner.json().getString("error"));

        // This application is not in the designer's visible set, so the export is refused.
        assertEquals(403, api.form("/v2/exportHistory/", ApiServer.DESIGNER, "encryptedAppianBindings",
            state(true, "[\"9d4f2b70-6e1a-4f3c-a8b9-0c1d2e3f4a03\"]", "[{\"field\":\"name\",\"ascending\":true}]")).status());

        try (ApiServer auditOff = ApiServer.withFeatureToggle("ae.mining-acceleration.deployment-audit.enabled", false)) {
            // With the audit toggle off, the same request as above is answered 400.
            assertEquals(400, auditOff.form("/v2/exportHistory/", ApiServer.DESIGNER, "encryptedAppianBindings", incoming).status());
        }
    }
}
