/*
 * Tests the deploy endpoint and the status, log and artifact endpoints it links to. The tests
 * build a package zip, an admin-settings zip, a nested plugins zip, a customization file and a SQL
 * script, send them as multipart parts with a json part naming each file, and then follow the
 * returned status URL. They also cover the deprecated v1 route and its warning header, the error
 * codes for malformed requests and wrong callers, and the host settings that block deployments,
 * each on a server started with that setting. One test restarts the shared server to get
 * first-deployment counts.
 */
package com.torneno.designdeploymentsapi;

import static com.torneno.designdeploymentsapi.ApiServer.Part.field;
import static com.torneno.designdeploymentsapi.ApiServer.Part.file;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DeploymentTest extends ApiTest {
    /**
     * Customization file whose password value a designer's download returns emptied.
     */
    static final String ICF = "cs.baseUrl=https://cm.example.com\ncs.password=hunter2\n";
    static final String SQL = "CREATE TABLE t (id INT);\n";
    /**
     * Every file name in this JSON must match a multipart file part, and every file part must be
     * named here; the malformed-request test breaks each side of this rule.
     */
    static final String FULL_JSON = "{\"name\":\"CM 1.5\",\"description\":\"release\",\"packageFileName\":\"package.zip\","
        + "\"customizationFileName\":\"custom.properties\",\"dataSource\":\"jdbc/CM\","
        + "\"databaseScripts\":[{\"fileName\":\"001_t.sql\",\"orderId\":1}],"
        + "\"pluginsFileName\":\"plugins.zip\",\"adminConsoleSettingsFileName\":\"admin.zip\"}";

    /** Three well formed objects (one of them already on the host with other bytes) and one malformed. */
    static byte[] packageZip() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("constant/c1a0e001-7e2b-4d3c-8f10-000000000001.xml",
            ApiServer.object("constant", "c1a0e001-7e2b-4d3c-8f10-000000000001", "CM_MAX_OPEN_CASES"));
        entries.put("interface/11111111-0000-4000-8000-000000000001.xml",
            ApiServer.object("interface", "11111111-0000-4000-8000-000000000001", "CM_Dashboard"));
        // Unclosed XML, which makes this the object the import counts as failed; it has no uuid
        // attribute, so the log line carries only the uuid from its path.
        entries.put("interface/11111111-0000-4000-8000-000000000002.xml",
            "<interface name=\"CM_Broken\"".getBytes(StandardCharsets.UTF_8));
        // With the application entry the zip holds four objects, the total every objects summary
        // reports.
        entries.put("application/3f2a6c1e-0b7d-4c55-9a1e-5d2f8a9b0c01.xml",
            ApiServer.object("application", "3f2a6c1e-0b7d-4c55-9a1e-5d2f8a9b0c01", "Case Management"));
        return ApiServer.zip(entries);
    }

    static byte[] adminZip() throws Exception {
        return ApiServer.zip(Map.of("adminSetting/aaaa0001-0000-4000-8000-000000000001.xml",
            ApiServer.object("adminSetting", "aaaa0001-0000-4000-8000-000000000001", "Password Policy")));
    }

    static byte[] pluginsZip(String pluginXml) throws Exception {
        // The outer zip holds a jar that is itself a zip with the plugin descriptor; the
        // descriptor's key and version appear in the log.
        return ApiServer.zip(Map.of("pdftools.jar",
            ApiServer.zip(Map.of("appian-plugin.xml", pluginXml.getBytes(StandardCharsets.UTF_8)))));
    }

    static final String PLUGIN_XML = "<appian-plugin name=\"PDF Tools\" key=\"com.example.pdftools\">"
        + "<plugin-info><version>2.2.0</version></plugin-info></appian-plugin>";

    /**
     * The json part comes first, and the file order is fixed: the deploy test reads sent[1] as the
     * package zip and sent[4] as the plugins zip.
     */
    static ApiServer.Part[] fullDeployment() throws Exception {
        return new ApiServer.Part[] {field("json", FULL_JSON), file("package.zip", packageZip()),
            file("custom.properties", ICF), file("001_t.sql", SQL), file("plugins.zip", pluginsZip(PLUGIN_XML)),
            file("admin.zip", adminZip())};
    }

    private static JSONObject summary(ApiServer.Response status, String part) {
        return status.json().getJSONObject("summary").getJSONObject(part);
    }

    @Test
    void deploysAPackageAndServesItsStatusLogAndArtifacts() throws Exception {
        stopApi(); // the counts below are those of a first deployment: a fresh host, whatever ran before
        startApi();
        ApiServer.Part[] sent = fullDeployment();
        // The error counter must not move, so an import that only has object failures is not
        // counted as an API error.
        double errorsBefore = errors("deployment_api_deploy_v2");
        ApiServer.Response deployed = api.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, sent);
        // The answer is 202 with IN_PROGRESS, yet the query right after expects the finished
        // result, so the deployment has run by the time the GET is answered.
        assertEquals(202, deployed.status(), deployed.text());
        assertEquals("IN_PROGRESS", deployed.json().getString("status"));
        String url = deployed.json().getString("url");
        // The status URL is base, the route, the returned uuid and a trailing slash, with the same
        // absolute form the status and log URLs use below.
        assertEquals(api.base + "/v2/deployments/" + deployed.json().getString("uuid") + "/", url);

        ApiServer.Response status = api.get(url, ApiServer.SERVICE_ACCOUNT);
        assertEquals(200, status.status());
        assertEquals(errorsBefore, errors("deployment_api_deploy_v2"));
        assertEquals("COMPLETED_WITH_IMPORT_ERRORS", status.json().getString("status"));
        // Four objects: the three well formed ones imported and the truncated one failed, with
        // none skipped on a fresh host.
        assertEquals("{\"total\":4,\"imported\":3,\"failed\":1,\"skipped\":0}", summary(status, "objects").toString());
        assertEquals("{\"total\":1,\"imported\":1,\"failed\":0,\"skipped\":0}", summary(status, "adminConsoleSettings").toString());
        assertEquals("{\"total\":1,\"imported\":1,\"skipped\":0}", summary(status, "plugins").toString());
        // databaseScripts is a plain count of scripts, not a breakdown.
        assertEquals(1, status.json().getJSONObject("summary").getInt("databaseScripts"));
        assertEquals(url + "log/", status.json().getString("deploymentLogUrl"));

        String log = api.get(url + "log/", ApiServer.SERVICE_ACCOUNT).text();
        assertTrue(log.contains("CM_Dashboard (interface 11111111-0000-4000-8000-000000000001): IMPORTED"), log);
        assertTrue(log.contains("(interface 11111111-0000-4000-8000-000000000002): FAILED"), log);
        assertTrue(log.contains("Plugin com.example.pdftools 2.2.0 (pdftools.jar): DEPLOYED"), log);
        // The stored package and plugins zips come back byte for byte as sent.
        assertArrayEquals(sent[1].content(), api.get(url + "package-zip/", ApiServer.SERVICE_ACCOUNT).body());
        assertArrayEquals(sent[4].content(), api.get(url + "plugins-zip/", ApiServer.SERVICE_ACCOUNT).body());
        assertEquals(SQL, api.get(url + "db-scripts/1/", ApiServer.SERVICE_ACCOUNT).text());
        // Scripts are addressed from 1, and only one was sent, so 2 is not found.
        assertEquals(404, api.get(url + "db-scripts/2/", ApiServer.SERVICE_ACCOUNT).status());
        assertEquals(ICF, api.get(url + "customization-file/", ApiServer.SERVICE_ACCOUNT).text());
        // The service account gets the file as sent; a designer gets the same lines with the
        // password value removed.
        assertEquals("cs.baseUrl=https://cm.example.com\ncs.password=\n", api.get(url + "customization-file/", ApiServer.DESIGNER).text());

        // An identical second deployment finds the three good objects and the plugin version
        // already in place, so they are skipped, and the truncated object fails again.
        ApiServer.Response again = api.get(api.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, fullDeployment())
            .json().getString("url"), ApiServer.SERVICE_ACCOUNT);
        assertEquals("{\"total\":4,\"imported\":0,\"failed\":1,\"skipped\":3}", summary(again, "objects").toString());
        assertEquals("{\"total\":1,\"imported\":0,\"skipped\":1}", summary(again, "plugins").toString());
    }

    @Test
    void theDeprecatedV1DeploysAndCountsSkippedObjectsAsImported() throws Exception {
        // The shared server is not restarted here, so the counts below rely only on the repeat
        // within this test.
        ApiServer.Response deployed = api.multipart("/v1/deployments/", ApiServer.SERVICE_ACCOUNT, fullDeployment());
        assertEquals(202, deployed.status(), deployed.text());
        // v1 marks each answer, including deploy, status and not found, with a warning header.
        assertNotNull(deployed.header("X-API-WARN"));
        String url = deployed.json().getString("url");
        assertTrue(url.startsWith(api.base + "/v1/deployments/"));

        String againUrl = api.multipart("/v1/deployments/", ApiServer.SERVICE_ACCOUNT, fullDeployment()).json().getString("url");
        ApiServer.Response status = api.get(againUrl, ApiServer.SERVICE_ACCOUNT);
        assertEquals(200, status.status());
        assertNotNull(status.header("X-API-WARN"));
        // On the repeat the three objects are skipped, yet v1 still reports them as imported:
        // imported 3 plus failed 1 gives the total of 4, and skipped 3 counts them a second time.
        assertEquals("{\"total\":4,\"imported\":3,\"failed\":1,\"skipped\":3}", summary(status, "objects").toString());
        // v1 nests the log URL inside summary, while v2 puts it at the top level.
        assertEquals(againUrl + "log/", status.json().getJSONObject("summary").getString("deploymentLogUrl"));
        assertNotNull(api.get("/v1/deployments/no-such-deployment/", ApiServer.SERVICE_ACCOUNT).header("X-API-WARN"));
    }

    private static ApiServer.Response deploy(ApiServer server, String apiKey, String json, ApiServer.Part... files) throws Exception {
        List<ApiServer.Part> parts = new ArrayList<>(List.of(files));
        // Inserted at index 0 so the json part always comes before the files.
        parts.add(0, field("json", json));
        return server.multipart("/v2/deployments/", apiKey, parts.toArray(ApiServer.Part[]::new));
    }

    @Test
    void rejectsMalformedDeployRequests() throws Exception {
        ApiServer.Part pkg = file("package.zip", packageZip());
        // No json part at all.
        assertError(api.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, pkg), 400,
            "EXTERNAL_DEPLOYMENT_JSON_BODY_NOT_SPECIFIED");
        // The JSON lacks a name.
        assertError(deploy(api, ApiServer.SERVICE_ACCOUNT, "{\"packageFileName\":\"package.zip\"}", pkg), 400,
            "EXTERNAL_DEPLOYMENT_REQUIRED_PARAMETER");
        // color is not a known parameter.
        assertError(deploy(api, ApiServer.SERVICE_ACCOUNT, "{\"name\":\"x\",\"packageFileName\":\"package.zip\",\"color\":\"red\"}", pkg),
            400, "EXTERNAL_DEPLOYMENT_UNSUPPORTED_PARAMETERS");
        // A file part the JSON does not name.
        assertError(deploy(api, ApiServer.SERVICE_ACCOUNT, "{\"name\":\"x\",\"packageFileName\":\"package.zip\"}", pkg,
            file("extra.sql", SQL)), 400, "EXTERNAL_DEPLOYMENT_REQUEST_PARAMETERS_NOT_IN_JSON");
        // No file parts at all is answered 415, not 400.
        assertError(deploy(api, ApiServer.SERVICE_ACCOUNT, "{\"name\":\"x\",\"packageFileName\":\"package.zip\"}"), 415,
            "EXTERNAL_DEPLOYMENT_INCORRECT_MEDIA_TYPE");
        // The only script has orderId 2, which the endpoint rejects as a sequence.
        assertError(deploy(api, ApiServer.SERVICE_ACCOUNT, "{\"name\":\"x\",\"dataSource\":\"jdbc/CM\","
            + "\"databaseScripts\":[{\"fileName\":\"001_t.sql\",\"orderId\":2}]}", file("001_t.sql", SQL)), 400,
            "EXTERNAL_DEPLOYMENT_INVALID_DDL_SEQUENCE");
        // A plugin descriptor without a key is rejected with 403, not 400.
        assertError(deploy(api, ApiServer.SERVICE_ACCOUNT, "{\"name\":\"x\",\"pluginsFileName\":\"plugins.zip\"}",
            file("plugins.zip", pluginsZip("<appian-plugin name=\"No Key\"><plugin-info><version>1</version></plugin-info></appian-plugin>"))),
            403, "EXTERNAL_DEPLOYMENT_PLUGIN_KEY_NOT_FOUND");
        // A zip of admin settings sent as the package file.
        assertError(deploy(api, ApiServer.SERVICE_ACCOUNT, "{\"name\":\"x\",\"packageFileName\":\"admin.zip\"}",
            file("admin.zip", adminZip())), 400, "EXTERNAL_DEPLOYMENT_ADMIN_SETTINGS_IN_PACKAGE_FILE");
    }

    @Test
    void onlyTheAuthenticateAsUserDeploysAndOnlyViewersQuery() throws Exception {
        // Only the service account may deploy; a designer is refused before anything is imported.
        assertError(api.multipart("/v2/deployments/", ApiServer.DESIGNER, fullDeployment()), 403,
            "EXTERNAL_DEPLOYMENT_AUTHENTICATE_AS_INVALID");
        String url = api.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, fullDeployment()).json().getString("url");
        assertEquals(200, api.get(url, ApiServer.DESIGNER).status());
        // A business user gets 403 even for a deployment that exists.
        assertError(api.get(url, ApiServer.BUSINESS_USER), 403, "EXTERNAL_DEPLOYMENT_INVALID_UUID");
        // For an unknown deployment a service account gets 404, while a designer gets 403 with the
        // same code.
        assertError(api.get("/v2/deployments/no-such-deployment/", ApiServer.SERVICE_ACCOUNT), 404,
            "EXTERNAL_DEPLOYMENT_INVALID_UUID");
        assertError(api.get("/v2/deployments/no-such-deployment/", ApiServer.DESIGNER), 403, "EXTERNAL_DEPLOYMENT_INVALID_UUID");
    }

    @Test
    void theEnvironmentSettingsLimitDeployments() throws Exception {
        // Each setting runs on its own server that the try block closes, so the shared server's
        // host data is untouched.
        try (ApiServer noScripts = ApiServer.withSetting("executeDatabaseScripts", false)) {
            assertError(noScripts.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, fullDeployment()), 403,
                "EXTERNAL_DEPLOYMENT_DDL_DISABLED");
        }
        try (ApiServer noIncoming = ApiServer.withSetting("allowIncomingExternalDeployments", false)) {
            assertError(noIncoming.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, fullDeployment()), 403,
                "EXTERNAL_DEPLOYMENT_NOT_ENABLED");
        }
        // A limit of 0 leaves no room, which is answered 503 rather than 403.
        try (ApiServer noRoom = ApiServer.withSetting("maxIncomingExternalDeployments", 0)) {
            assertError(noRoom.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, fullDeployment()), 503,
                "EXTERNAL_DEPLOYMENT_SERVICE_UNAVAILABLE");
        }
    }
}
