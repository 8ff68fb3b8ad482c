/*
 * Runs the inspection endpoint end to end through the api client inherited from ApiTest. inspect
 * posts a multipart request whose JSON part names three file parts built from DeploymentTest
 * fixtures. The 202 answer gives a results url, and a GET on that url returns the summary. The
 * main test also reads the errors value for deployment_api_inspect_v2 around the call, then runs a
 * real deployment of the same fixture to compare its counts with the predicted ones.
 */
package com.torneno.designdeploymentsapi;

import static com.torneno.designdeploymentsapi.ApiServer.Part.field;
import static com.torneno.designdeploymentsapi.ApiServer.Part.file;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class InspectionTest extends ApiTest {
    /**
     * Each file name in this JSON must match the name of a file part sent with it; the rejection
     * cases show the server judges a part by the role this JSON gives it.
     */
    static final String JSON = "{\"packageFileName\":\"package.zip\",\"customizationFileName\":\"custom.properties\","
        + "\"adminConsoleSettingsFileName\":\"admin.zip\"}";

    /**
     * The version becomes the first path segment, so v1 and v2 get the same three parts, and the
     * key picks the user, which is how the DESIGNER call is refused.
     */
    private static ApiServer.Response inspect(String version, String apiKey) throws Exception {
        return api.multipart("/" + version + "/inspections/", apiKey, field("json", JSON),
            file("package.zip", DeploymentTest.packageZip()), file("custom.properties", DeploymentTest.ICF),
            file("admin.zip", DeploymentTest.adminZip()));
    }

    @Test
    void inspectsAPackageWithoutDeployingIt() throws Exception {
        // Read before inspecting so the later comparison proves the inspection added no errors.
        double errorsBefore = errors("deployment_api_inspect_v2");
        ApiServer.Response inspected = inspect("v2", ApiServer.SERVICE_ACCOUNT);
        assertEquals(202, inspected.status(), inspected.text());
        String url = inspected.json().getString("url");
        assertEquals(api.base + "/v2/inspections/" + inspected.json().getString("uuid") + "/", url);

        // One GET with no polling must already see COMPLETED, so the inspection is finished by the
        // time its url is fetched.
        ApiServer.Response results = api.get(url, ApiServer.SERVICE_ACCOUNT);
        assertEquals(200, results.status());
        assertEquals(errorsBefore, errors("deployment_api_inspect_v2"));
        JSONObject summary = results.json().getJSONObject("summary");
        assertEquals("COMPLETED", results.json().getString("status"));
        // Of the 4 package objects, 3 would import and 1 fails; that failure is the single error
        // checked below, on the object ending 0002.
        assertEquals("{\"total\":4,\"imported\":3,\"failed\":1,\"skipped\":0}", summary.getJSONObject("objectsExpected").toString());
        assertEquals("{\"total\":1,\"imported\":1,\"failed\":0,\"skipped\":0}",
            summary.getJSONObject("adminConsoleSettingsExpected").toString());
        JSONObject problems = summary.getJSONObject("problems");
        assertEquals(1, problems.getInt("totalErrors"));
        assertEquals("11111111-0000-4000-8000-000000000002", problems.getJSONArray("errors").getJSONObject(0).getString("objectUuid"));
        // Two warnings are expected, and the first one listed must be the CM_MAX_OPEN_CASES
        // object.
        assertEquals(2, problems.getInt("totalWarnings"));
        JSONObject warning = problems.getJSONArray("warnings").getJSONObject(0);
        assertEquals("c1a0e001-7e2b-4d3c-8f10-000000000001", warning.getString("objectUuid"));
        assertEquals("CM_MAX_OPEN_CASES", warning.getString("objectName"));

        // Deploying the same fixture after the inspection must give exactly the counts the
        // inspection predicted, with nothing skipped.
        ApiServer.Response deployed = api.multipart("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, DeploymentTest.fullDeployment());
        assertEquals("{\"total\":4,\"imported\":3,\"failed\":1,\"skipped\":0}", api.get(deployed.json().getString("url"),
            ApiServer.SERVICE_ACCOUNT).json().getJSONObject("summary").getJSONObject("objects").toString());
    }

    @Test
    void theDeprecatedV1InspectsWithAWarning() throws Exception {
        ApiServer.Response inspected = inspect("v1", ApiServer.SERVICE_ACCOUNT);
        assertEquals(202, inspected.status(), inspected.text());
        // The warning header must be on both the 202 answer and the later results GET.
        assertNotNull(inspected.header("X-API-WARN"));
        ApiServer.Response results = api.get(inspected.json().getString("url"), ApiServer.SERVICE_ACCOUNT);
        assertEquals("COMPLETED", results.json().getString("status"));
        assertNotNull(results.header("X-API-WARN"));
    }

    @Test
    void rejectsWhatCannotBeInspected() throws Exception {
        // Each case sends one bad request: no file named, an admin zip as the package, a package
        // zip as admin settings, a text part that is not a zip (a 500 rather than a 400), an
        // unknown uuid, and a valid request under the DESIGNER key.
        assertError(api.multipart("/v2/inspections/", ApiServer.SERVICE_ACCOUNT, field("json", "{}")), 400,
            "EXTERNAL_INSPECT_REQUIRED_PARAMETERS_WITH_ADMIN_SETTINGS");
        assertError(api.multipart("/v2/inspections/", ApiServer.SERVICE_ACCOUNT, field("json", "{\"packageFileName\":\"admin.zip\"}"),
            file("admin.zip", DeploymentTest.adminZip())), 400, "EXTERNAL_DEPLOYMENT_ADMIN_SETTINGS_IN_PACKAGE_FILE");
        assertError(api.multipart("/v2/inspections/", ApiServer.SERVICE_ACCOUNT,
            field("json", "{\"adminConsoleSettingsFileName\":\"package.zip\"}"), file("package.zip", DeploymentTest.packageZip())),
            400, "EXTERNAL_DEPLOYMENT_NO_ADMIN_SETTINGS_IN_ADMIN_SETTINGS_FILE");
        assertError(api.multipart("/v2/inspections/", ApiServer.SERVICE_ACCOUNT, field("json", "{\"packageFileName\":\"bad.zip\"}"),
            file("bad.zip", "not a zip")), 500, "EXTERNAL_DEPLOYMENT_GENERIC_ERROR");
        assertError(api.get("/v2/inspections/no-such-inspection/", ApiServer.SERVICE_ACCOUNT), 404, "EXTERNAL_INSPECT_INVALID_UUID");
        assertError(inspect("v2", ApiServer.DESIGNER), 403, "EXTERNAL_DEPLOYMENT_AUTHENTICATE_AS_INVALID");
    }
}
