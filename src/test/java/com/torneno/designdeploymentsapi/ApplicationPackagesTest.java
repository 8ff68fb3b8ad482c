/*
 * Tests the endpoint that lists one application's packages. They check that a service account and
 * a designer get identical listings, newest change first, with each package's counts and metadata.
 * They also check the 404 codes for an unknown application and for callers who may not see it, and
 * a 403 when the package-endpoint feature toggle is off. All run against the shared default server
 * except the toggle case, which starts a second one.
 */
package com.torneno.designdeploymentsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ApplicationPackagesTest extends ApiTest {
    /**
     * The trailing slash is part of the path the endpoint is reached at.
     */
    static final String PACKAGES_OF_CASE_MANAGEMENT = "/v2/applications/3f2a6c1e-0b7d-4c55-9a1e-5d2f8a9b0c01/packages/";

    @Test
    void listsTheApplicationsPackagesNewestChangeFirst() throws Exception {
        ApiServer.Response listed = api.get(PACKAGES_OF_CASE_MANAGEMENT, ApiServer.SERVICE_ACCOUNT);
        assertEquals(200, listed.status(), listed.text());
        // The host data holds three packages for this application, so indexes 0 to 2 cover the
        // whole list.
        assertEquals(3, listed.json().getInt("totalPackageCount"));
        JSONArray packages = listed.json().getJSONArray("packages");
        // By name, the hotfix sorts first and the next release last, which is the
        // newest-change-first order the test name expects.
        assertEquals("CM Hotfix 1.4.1", packages.getJSONObject(0).getString("name"));
        assertEquals("CM Next", packages.getJSONObject(2).getString("name"));
        JSONObject release = packages.getJSONObject(1);
        assertEquals("e5f60001-1a2b-4c3d-9e8f-0a1b2c3d4e01", release.getString("uuid"));
        assertEquals("Open-case limit and the case summary", release.getString("description"));
        assertEquals(2, release.getInt("objectCount"));
        assertEquals("https://tickets.example.com/browse/CM-142", release.getString("ticketLink"));
        assertEquals(2, release.getInt("databaseScriptCount"));
        assertEquals(1, release.getInt("pluginCount"));
        assertEquals(true, release.getBoolean("hasCustomizationFile"));
        // Timestamps are epoch milliseconds, compared as long values straight from the host data.
        assertEquals(1764547200000L, release.getLong("createdTimestamp"));
        assertEquals(1765152000000L, release.getLong("lastModifiedTimestamp"));
        assertEquals("jdbc/CaseManagementDS", release.getString("datasourceUuid"));
        assertFalse(packages.getJSONObject(0).getBoolean("hasCustomizationFile"));

        // Comparing the full text shows that the designer's answer matches the service account's
        // exactly, including order and every field.
        assertEquals(listed.text(), api.get(PACKAGES_OF_CASE_MANAGEMENT, ApiServer.DESIGNER).text());
    }

    @Test
    void answersNotFoundToThoseWhoMayNotSeeTheApplication() throws Exception {
        assertError(api.get("/v2/applications/no-such-app/packages/", ApiServer.SERVICE_ACCOUNT), 404,
            "EXTERNAL_DEPLOYMENT_INVALID_APPLICATION_UUID");
        // A business user gets a distinct code for regular accounts, even though the application
        // exists.
        assertError(api.get(PACKAGES_OF_CASE_MANAGEMENT, ApiServer.BUSINESS_USER), 404,
            "EXTERNAL_DEPLOYMENT_INVALID_APPLICATION_UUID_FOR_REGULAR_ACCOUNT");
        // Another service account gets the same code as for an unknown id, so its answer does not
        // reveal that the application exists.
        assertError(api.get(PACKAGES_OF_CASE_MANAGEMENT, ApiServer.OTHER_SERVICE_ACCOUNT), 404,
            "EXTERNAL_DEPLOYMENT_INVALID_APPLICATION_UUID");
    }

    @Test
    void isForbiddenWhileThePackageEndpointToggleIsOff() throws Exception {
        // The second server's close restores the shared server's host data, so the remaining tests
        // see the toggle on again.
        try (ApiServer toggledOff = ApiServer.withFeatureToggle("ae.streamlined-devops.packageEndpoint", false)) {
            assertError(toggledOff.get(PACKAGES_OF_CASE_MANAGEMENT, ApiServer.SERVICE_ACCOUNT), 403, "EXTERNAL_DEPLOYMENT_NOT_ENABLED");
        }
    }
}
