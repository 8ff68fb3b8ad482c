/*
 * Tests the export action of the deployments endpoint, chosen by an Action-Type header on the same
 * multipart request used to deploy. The tests export a package or a set of applications, follow
 * the status URL to the package zip, customization files, plugins zip and database scripts, and
 * compare sorted entry names so zip order does not matter. They also check the error codes for
 * unknown, empty, malformed and too-large requests, and the 403 on a server whose outgoing
 * deployments are off.
 */
package com.torneno.designdeploymentsapi;

import static com.torneno.designdeploymentsapi.ApiServer.Part.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ExportTest extends ApiTest {
    static final String CM_RELEASE_PACKAGE = "e5f60001-1a2b-4c3d-9e8f-0a1b2c3d4e01";
    static final String CASE_MANAGEMENT = "3f2a6c1e-0b7d-4c55-9a1e-5d2f8a9b0c01";
    static final String VENDOR_PORTAL = "7b9e1d40-2c3f-4a8b-b6d2-9e0f1a2b3c02";
    /**
     * The header name and value pair that post passes to the request builder; ExportHistoryTest
     * reuses it.
     */
    static final String[] EXPORT = {"Action-Type", "export"};

    private static ApiServer.Response export(ApiServer server, String json) throws Exception {
        // An export request has only the json part and no files.
        return server.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, EXPORT, field("json", json));
    }

    private static List<String> entryNames(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // Sorting makes the comparison independent of the order entries were written in.
        return names.stream().sorted().toList();
    }

    @Test
    void exportsAPackageWithItsArtifacts() throws Exception {
        // The error counter must be unchanged after the query, so a completed export adds no
        // errors.
        double errorsBefore = errors("deployment_api_export_v2");
        ApiServer.Response exported = export(api, "{\"exportType\":\"package\",\"uuids\":[\"" + CM_RELEASE_PACKAGE
            + "\"],\"name\":\"CM export\",\"description\":\"for production\"}");
        assertEquals(202, exported.status(), exported.text());
        assertEquals("IN_PROGRESS", exported.json().getString("status"));
        String url = exported.json().getString("url");

        ApiServer.Response queried = api.get(url, ApiServer.SERVICE_ACCOUNT);
        assertEquals(200, queried.status(), queried.text());
        assertEquals(errorsBefore, errors("deployment_api_export_v2"));
        JSONObject status = queried.json();
        assertEquals("COMPLETED", status.getString("status"));
        assertEquals(url + "log/", status.getString("deploymentLogUrl"));
        // The status answer links each artifact by an absolute URL under the status URL.
        assertEquals(url + "customization-file/", status.getString("customizationFile"));
        assertEquals(url + "plugins-zip/", status.getString("pluginsZip"));
        assertEquals("jdbc/CaseManagementDS", status.getString("dataSource"));
        assertEquals(2, status.getJSONArray("databaseScripts").length());

        assertEquals(List.of("constant/c1a0e001-7e2b-4d3c-8f10-000000000001.xml",
                "interface/c1a0e001-7e2b-4d3c-8f10-000000000003.xml"),
            entryNames(api.get(status.getString("packageZip"), ApiServer.SERVICE_ACCOUNT).body()));
        // The template lists each key of the connected system with an empty value; the
        // customization file below carries the values.
        assertEquals("## Case Management connected system\nconnectedSystem.CM_Api.baseUrl=\nconnectedSystem.CM_Api.password=\n",
            api.get(status.getString("customizationFileTemplate"), ApiServer.SERVICE_ACCOUNT).text());
        assertTrue(api.get(status.getString("customizationFile"), ApiServer.SERVICE_ACCOUNT).text()
            .contains("connectedSystem.CM_Api.password=s3cr3t"));
        // The plugin jar is named by key and version.
        assertEquals(List.of("com.example.pdftools-2.1.0.jar"),
            entryNames(api.get(status.getString("pluginsZip"), ApiServer.SERVICE_ACCOUNT).body()));
        // The script array's order is not relied on: toList yields maps, and the test picks the
        // one whose orderId is 1.
        JSONObject firstScript = status.getJSONArray("databaseScripts").toList().stream()
            .map(s -> new JSONObject((java.util.Map<?, ?>) s)).filter(s -> s.getInt("orderId") == 1).findFirst().orElseThrow();
        assertEquals("001_create_case_table.sql", firstScript.getString("fileName"));
        assertTrue(api.get(firstScript.getString("url"), ApiServer.SERVICE_ACCOUNT).text().startsWith("CREATE TABLE cm_case"));
    }

    @Test
    void exportsApplicationsWithTheirObjects() throws Exception {
        ApiServer.Response exported = export(api, "{\"exportType\":\"application\",\"uuids\":[\"" + CASE_MANAGEMENT
            + "\",\"" + VENDOR_PORTAL + "\"]}");
        assertEquals(202, exported.status(), exported.text());
        byte[] zip = api.get(api.get(exported.json().getString("url"), ApiServer.SERVICE_ACCOUNT).json().getString("packageZip"),
            ApiServer.SERVICE_ACCOUNT).body();
        List<String> entries = entryNames(zip);
        // The two applications together export eight objects, including each application's own
        // XML.
        assertEquals(8, entries.size(), entries.toString());
        assertTrue(entries.contains("application/" + CASE_MANAGEMENT + ".xml"));
        assertTrue(entries.contains("interface/5e1c0002-3a4b-4c5d-8e6f-000000000002.xml"));
    }

    @Test
    void rejectsExportsOfWhatCannotBeExported() throws Exception {
        // A single unknown package is 404 with the singular code.
        assertError(export(api, "{\"exportType\":\"package\",\"uuids\":[\"no-such-package\"]}"), 404, "EXTERNAL_EXPORT_INVALID_UUID");
        ApiServer.Response unknownApps = export(api, "{\"exportType\":\"application\",\"uuids\":[\"app-x\",\"app-y\"]}");
        assertError(unknownApps, 404, "EXTERNAL_EXPORT_INVALID_UUIDS");
        // Unknown application uuids are all listed in the message, in the order they were sent.
        assertTrue(unknownApps.json().getString("message").contains("[app-x, app-y]"));
        // A package that exists but holds nothing to export is 400.
        assertError(export(api, "{\"exportType\":\"package\",\"uuids\":[\"e5f60001-1a2b-4c3d-9e8f-0a1b2c3d4e03\"]}"), 400,
            "EXTERNAL_EXPORT_EMPTY_PACKAGE");
    }

    @Test
    void rejectsMalformedExportRequests() throws Exception {
        // Only package and application are accepted types; site is not.
        assertError(export(api, "{\"exportType\":\"site\",\"uuids\":[\"a\"]}"), 400, "EXTERNAL_EXPORT_INVALID_TYPE");
        // A package export takes exactly one uuid.
        assertError(export(api, "{\"exportType\":\"package\",\"uuids\":[\"a\",\"b\"]}"), 400, "EXTERNAL_EXPORT_TOO_MANY_PACKAGE_UUIDS");
        // 26 uuids, app-0 through app-25, which the endpoint rejects as too many.
        String uuids = IntStream.range(0, 26).mapToObj(i -> "\"app-" + i + "\"").collect(Collectors.joining(","));
        assertError(export(api, "{\"exportType\":\"application\",\"uuids\":[" + uuids + "]}"), 400, "EXTERNAL_EXPORT_TOO_MANY_UUIDS");
        // uuids must be a JSON array, not a string.
        assertError(export(api, "{\"exportType\":\"application\",\"uuids\":\"a\"}"), 400, "EXTERNAL_EXPORT_ILLEGAL_NON_ARRAY_FOR_UUIDS");
        // An Action-Type other than export is a bad request.
        assertEquals(400, api.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, new String[] {"Action-Type", "publish"},
            field("json", "{}")).status());
    }

    @Test
    void exportsAreForbiddenWhenOutgoingDeploymentsAreOff() throws Exception {
        // Outgoing deployments off blocks exports with 403; the try block restores the shared
        // server's host data on close.
        try (ApiServer noOutgoing = ApiServer.withSetting("allowOutgoingExternalDeployments", false)) {
            assertError(export(noOutgoing, "{\"exportType\":\"package\",\"uuids\":[\"" + CM_RELEASE_PACKAGE + "\"]}"), 403,
                "EXTERNAL_EXPORT_NOT_ENABLED");
        }
    }
}
