/*
 * Checks the order in which the server resolves a request. An unknown path gives 404 quoting the
 * path, a known path with the wrong method gives 405, and a non-multipart body gives 400 with a
 * content-type key. With deploymentEndpointEnabled false, every path answers 404.
 */
package com.torneno.designdeploymentsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RoutingTest extends ApiTest {
    @Test
    void routesByPathThenMethodThenContentType() throws Exception {
        ApiServer.Response unknown = api.get("/v2/nothing/", ApiServer.SERVICE_ACCOUNT);
        assertEquals(404, unknown.status());
        assertEquals("The request '/v2/nothing/' is not supported.", unknown.json().getString("error"));

        // Deployments accept only POST, so this GET matches the path and fails on the method
        // instead.
        ApiServer.Response wrongMethod = api.get("/v2/deployments/", ApiServer.SERVICE_ACCOUNT);
        assertEquals(405, wrongMethod.status());
        assertTrue(wrongMethod.json().getString("error").contains("'GET' is not supported"));

        ApiServer.Response notMultipart = api.post("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, "application/json",
            "{}".getBytes(StandardCharsets.UTF_8));
        assertEquals(400, notMultipart.status());
        assertEquals("EXTERNAL_EXPORT_INVALID_CONTENT_TYPE", notMultipart.json().getString("error"));
    }

    @Test
    void everyPathIsNotFoundWhileTheEndpointIsDisabled() throws Exception {
        try (ApiServer disabled = ApiServer.withSetting("deploymentEndpointEnabled", false)) {
            // With the endpoint enabled these same requests give 405 and 400, so the disabled
            // check runs before method and content-type routing.
            assertEquals(404, disabled.get("/v2/deployments/", ApiServer.SERVICE_ACCOUNT).status());
            assertEquals(404, disabled.post("/v2/deployments/", ApiServer.SERVICE_ACCOUNT, "application/json",
                "{}".getBytes(StandardCharsets.UTF_8)).status());
        }
    }
}
